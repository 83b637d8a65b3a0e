package eltabex.io.fds.v6.renderers;

import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Writes the vents as VENT records: ID, place (XB, or PBX/PBY/PBZ, or MB, as
 * the vent was given), surface, orientation, colour, point XYZ with the circle
 * (RADIUS) and fire spread (SPREAD_RATE) it centres, louver direction (UVW),
 * outside conditions of an open vent (TMP_EXTERIOR, DYNAMIC_PRESSURE),
 * texture origin, evacuation role, custom parameters and the devices or
 * controls that switch it. A vent of the HVAC surface gets an ID of its own among the VENT records,
 * which the HVAC renderer (it runs later) finds in the map it shares with this
 * renderer.
 */
public class VentRenderer extends AFDS6Renderer {
	/**
	 * Indexed by the vent's plane axis: 0 is x, 1 is y, 2 is z.
	 */
	private static final String[] s_planes = { "PBX", "PBY", "PBZ" };

	private final PinConnectionRenderer d_pinConns;
	private final FDSNameMap d_nameMap;
	/** The ID written for each vent, for the HVAC renderer. */
	private final Map<Vent, String> d_ventNames;
	/** The index of each vent's record among the VENT records written. */
	private final Map<Vent, Integer> d_ventIxes = new LinkedIdentityHashMap<Vent, Integer>();

	/**
	 * @param exspecRdr the species renderer (vents refer to no species)
	 * @param ventHvacMap where the ID written for each vent goes, shared with the HVAC renderer
	 */
	public VentRenderer(PinConnectionRenderer pinConns, FDSNameMap nameMap, ExSpecRenderer exspecRdr,
			Map<Vent, String> ventHvacMap) {
		d_pinConns = pinConns;
		d_nameMap = nameMap;
		d_ventNames = ventHvacMap;
	}

	/** The index (from 0) of each vent's record among the VENT records written. */
	public Map<Vent, Integer> getVentIxes() {
		return d_ventIxes;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Vent.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		Vent vent = (Vent) pyroObj;
		Surface surf = vent.getSurface();
		FDSRenderRecord rec = FDS6Const.newRenderRecord("VENT");

		String id = vent.getName();
		if (surf != null && surf.isPredefined(PredefSurf.HVAC)) {
			// Only a vent of the HVAC surface gets a generated ID. The others keep the vent's
			// name.
			id = d_nameMap.generateName("VENT", id); // the HVAC nodes refer to it: it must be unique
		}
		rec.setValue("ID", id);
		// Every vent goes in the shared map, not only those of the HVAC surface.
		d_ventNames.put(vent, id);
		rec.setComment(vent.getDesc());

		AABox bounds = vent.getBounds();
		// The mesh boundary wins over a plane, and a plane wins over the box.
		if (vent.getMeshBoundary() != null) {
			rec.setValue("MB", vent.getMeshBoundary());
		} else if (vent.getPlaneAxis() >= 0) {
			int axis = vent.getPlaneAxis();
			// A plane vent's position is the minimum of its bounds on that axis.
			double val = axis == 0 ? bounds.getMinX() : axis == 1 ? bounds.getMinY() : bounds.getMinZ();
			rec.setValue(s_planes[axis], new UnitDouble(val, Geometry.LU));
		} else {
			renderAABox(rec, "XB", bounds);
		}

		if (surf != null) {
			rec.setValue("SURF_ID", surf.getName());
		}
		// An orientation of 0 means none is given, so IOR is left out.
		if (vent.getOrientation() != 0) {
			rec.setValue("IOR", Integer.valueOf(vent.getOrientation()));
		}
		renderColor(rec, vent.isVisible(), vent.getColors()[0], "RGB", "COLOR", "TRANSPARENCY");
		if (vent.getCenter() != null) {
			renderLoc(rec, "XYZ", vent.getCenter());
		}
		rec.setValue("RADIUS", vent.getRadius());
		rec.setValue("SPREAD_RATE", vent.getFireSpreadRate());
		Vector3d louver = vent.getLouver();
		if (louver != null) {
			rec.setValue("UVW", new FDSArray<Double>(louver.x, louver.y, louver.z));
		}
		Vent.OpenProps open = vent.getOpenProps();
		if (open != null) {
			rec.setValue("TMP_EXTERIOR", open.temp);
			rec.setValue("DYNAMIC_PRESSURE", open.pressure);
		}
		renderTextureOrigin(rec, "TEXTURE_ORIGIN", vent, vent.getTextureOrigin());
		renderEvac(rec, "EVACUATION", "MESH_ID", vent.getEvac());
		renderCustomFDSProps(rec, vent);

		// The count before the put gives indexes from 0 in the order the vents are rendered.
		d_ventIxes.put(vent, d_ventIxes.size());

		// The input pin's CTRL_ID or DEVC_ID is marked on the record before the connections are
		// rendered.
		d_pinConns.markForInputRetrieval(vent.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConns.renderConnections(recRend, vent);
		return true;
	}
}
