package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;
import thunderheadeng.util.Events;

/**
 * The labels of the model view: the name of each object the label filter
 * accepts (devices, HVAC nodes and ducts), at the middle of its geometry,
 * shown while labels are shown and the object itself is (by one of the
 * managers of the objects' geometry).
 */
public class LabelMgr extends ADisplayMgr<IPyroGeomSrc> {
	private static final Color LABEL_COLOR = Color.BLACK;

	private final GeomDisplayMgr[] d_objMgrs;

	public LabelMgr(PyroMod domain, ModelView mv, ModelScene scene, DisplayFilter filter,
			ObjFilter<IPyroGeomSrc> labelFilter, GeomDisplayMgr... objMgrs) {
		super(domain, mv, filter, labelFilter, newSceneMap(scene));
		// The array is copied, so later changes to the caller's array don't change which managers
		// are asked.
		d_objMgrs = objMgrs.clone();
	}

	@Override
	protected Collection<?> getSources() {
		List<Object> ret = new ArrayList<Object>();
		// Only root members that are composites are searched; a root that is not one has no
		// labels.
		for (IPyroObject root : d_domain.getMembers())
			if (root instanceof Composite)
				ret.addAll(((Composite<?>) root).flatten(IPyroGeomSrc.class));
		return ret;
	}

	/** The text of the object's label: its name. */
	public static String getLabel(Object obj) {
		return obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj);
	}

	/** Shown while labels are, and the object is. */
	@Override
	protected boolean isShown(IPyroGeomSrc obj) {
		if (!d_filter.areLabelsShown())
			return false;
		// Shown when any one of the object managers has a shown display of it. An object none of
		// them displays has no label.
		for (GeomDisplayMgr mgr : d_objMgrs) {
			IPyroDisplay disp = mgr.getDisplay(obj);
			if (disp != null && disp.isShown())
				return true;
		}
		return false;
	}

	@Override
	protected void makeParts(IPyroGeomSrc obj, RenderTarget target, List<IDisplayable> out) {
		if (target != RenderTarget.NORMAL || obj.getGeom() == null)
			return;
		AABox bounds = obj.getBounds();
		// Min above max is the empty box: an object with no extent gets no label.
		if (bounds.getMinX() > bounds.getMaxX())
			return;
		StringRenderer label = new StringRenderer();
		label.setString(getLabel(obj));
		label.setLocation(bounds.getCenter(), null);
		label.setColor(LABEL_COLOR);
		out.add(label);
	}

	/** Whether the objects' own displays were shown or hidden is known only once their managers are done. */
	@Override
	public void processEvents(Events events, EventResult result) {
		super.processEvents(events, result);
		for (Object obj : getDisplayed())
			refresh(obj);
	}
}
