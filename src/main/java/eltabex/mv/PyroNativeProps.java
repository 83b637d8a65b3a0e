package eltabex.mv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * The renderer's materials of the model view: one native material for each
 * material of the model (surfaces, appearances) that is drawn, made when
 * first asked for, taking the material's colours again when it changes and
 * dropped when it leaves the model.
 */
public class PyroNativeProps {
	/**
	 * Keyed by identity, so two materials that are equal but distinct each get their own native
	 * material.
	 */
	private final Map<IMaterial, NativeMaterial> d_mats = new LinkedIdentityHashMap<IMaterial, NativeMaterial>();

	/** The native material that shows the material. */
	public NativeMaterial getNativeMat(IMaterial mat) {
		// Made on first request and kept until the material is removed or removeAllMats runs;
		// repeated calls return the same native material.
		NativeMaterial nmat = d_mats.get(mat);
		if (nmat == null) {
			nmat = new NativeMaterial(mat);
			d_mats.put(mat, nmat);
		}
		return nmat;
	}

	/** The model's materials: its surfaces and appearances. */
	private static List<IMaterial> getMats(PyroMod domain) {
		List<IMaterial> mats = new ArrayList<IMaterial>();
		mats.addAll(domain.getSurfaceMgr().flatten());
		mats.addAll(domain.getAppearances().flatten());
		return mats;
	}

	/** Makes the native materials of all the model's materials. */
	public void addAllMats(PyroMod domain) {
		for (IMaterial mat : getMats(domain))
			getNativeMat(mat);
	}

	/** Drops the native materials of the model's materials. */
	public void removeAllMats(PyroMod domain) {
		for (IMaterial mat : getMats(domain))
			d_mats.remove(mat);
	}

	/** Follows the changes of the materials: removed ones are dropped, changed ones take their colours again. */
	public void update(Events events) {
		events.forEachChange((src, codes) -> {
			if (codes.contains(EventChannel.EVT_REMOVED)) {
				// A removed group also drops the native materials of every member, recursively.
				drop(src);
			} else {
				// Only materials that already have a native material are refreshed; others are
				// made fresh, with current colours, on first request.
				NativeMaterial nmat = d_mats.get(src);
				if (nmat != null)
					nmat.update();
			}
		});
	}

	/** Drops the native material of the object, or of the materials the removed group held. */
	private void drop(Object obj) {
		d_mats.remove(obj);
		if (obj instanceof IPyroObject)
			for (IPyroObject m : ((IPyroObject) obj).getMembers())
				drop(m);
	}
}
