package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitPoint3D;

/**
 * Reads the ZONE records into the model's pressure zones, in file order (FDS
 * numbers them so): a point inside the zone (XYZ; for an old-style ZONE given
 * by a box, XB, its centre). The other parameters (LEAK_AREA, PERIODIC, the
 * XB of a zone that gives XYZ too, ...) are kept as the zone's custom
 * parameters.
 */
public class ZoneParser extends AFDS6Parser {

	public ZoneParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("ZONE");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// The parameters handled here, left out of the custom ones; XB joins them only when it
		// gives the location, so a zone with XYZ keeps its XB as custom.
		List<String> read = new ArrayList<String>(Arrays.asList("ID", "XYZ"));
		UnitPoint3D location = parseLoc(rec, "ZONE", "XYZ", false, false);
		// XYZ is preferred; XB is read only when there is no XYZ.
		if (location == null) {
			read.add("XB");
			UnitPoint3D[] box = parseXB(rec, "ZONE", "XB", false);
			if (box == null) {
				addWarning(rec, String.format(Intl.intl("%s is missing a location."), "ZONE"),
						Intl.intl("Adding ZONE to additional records section."));
				return false;
			}
			Point3d c = new Point3d();
			// The centre is the midpoint of the corners: XB=0,4,0,2,0,3 gives (2,1,1.5).
			c.interpolate(box[0].getPoint3dValue(Geometry.LU), box[1].getPoint3dValue(Geometry.LU), 0.5);
			location = new UnitPoint3D(c, Geometry.LU);
			addWarning(rec, Intl.intl("ZONE given by a box (XB)."), Intl.intl("Using the centre of the box as the zone's point (XYZ)."));
		}

		Zone zone = new Zone(parseName(rec, "ID", Zone.class), location);
		CustomFDSProps custom = CustomParams.collect(rec, read);
		zone.setCustomFDSProps("ZONE", custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		// Zones are added in file order, the order FDS numbers them by.
		getContainer().getZoneMgr().add(zone);
		flagObjectAdded(zone);
		return true;
	}
}
