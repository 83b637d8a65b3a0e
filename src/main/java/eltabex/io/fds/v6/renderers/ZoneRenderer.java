package eltabex.io.fds.v6.renderers;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the pressure zones as ZONE records: ID, a point inside (XYZ) and the
 * zone's custom parameters. FDS numbers the zones in the order of their
 * records; the surface renderer, which runs later, refers to them by those
 * numbers (leakage paths).
 */
public class ZoneRenderer extends AFDS6Renderer {
	/** The number FDS gives each zone written. */
	private final Map<Zone, Integer> d_indices = new IdentityHashMap<Zone, Integer>();

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Zone.class);
	}

	@Override
	protected boolean render(IFDSRecordRenderer recRend, IPyroObject pyroObj) {
		Zone zone = (Zone) pyroObj;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("ZONE");
		rec.setValue("ID", zone.getName());
		renderLoc(rec, "XYZ", zone.getLocation());
		renderCustomFDSProps(rec, zone);
		recRend.render(rec, zone);
		// Put after the record is written, with the count before this zone plus 1: the first zone
		// gets 1, the second 2.
		d_indices.put(zone, d_indices.size() + 1);
		return true;
	}

	/**
	 * The number FDS gives the zone: its place among the ZONE records written
	 * (1 for the first); 0 (FDS's ambient, outside all zones) for null or a
	 * zone not written.
	 */
	public int getZoneIndex(Zone zone) {
		Integer ix = zone == null ? null : d_indices.get(zone);
		// 0 is returned for null or a zone never written, which FDS reads as the ambient.
		return ix == null ? 0 : ix;
	}
}
