package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.geom.Hole;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Reads the HOLE records into holes: a block (XB) cut out of the obstructions,
 * its colour, evacuation role, and the devices or controls that fill it in
 * (DEVC_ID, CTRL_ID). Holes with the same ID (or comment) are grouped.
 */
public class HoleParser extends AFDSObjParser {
	/**
	 * Used to find the devices and controls named by DEVC_ID and CTRL_ID.
	 */
	private final PinConnParser d_pinConns;

	public HoleParser(FDS6ParsingInfo info, PinConnParser pinConns) {
		super(info);
		d_pinConns = pinConns;
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("HOLE");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String name = generateName(rec, "ID", Intl.intl("Hole"));
		Hole hole = new Hole(name, GeomNodeUtil.newNode(parseBlock(rec, "HOLE")));
		hole.setDesc(rec.getComment());

		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		// The invisible colour is matched by identity: the hole is hidden and stores no colour.
		if (color == INVISIBLE_COLOR) {
			hole.setVisible(false);
			color = null;
		}
		hole.setColors(new Color[] { color });
		hole.setEvac(parseEvac(rec, "ID", "MESH_ID"));

		CustomFDSProps custom = getCustomVals(rec);
		hole.setCustomFDSProps("HOLE", custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		Pair<String, List<Hole>> copies = applyMult(rec, "MULT_ID", hole);
		for (Hole copy : copies.v2) {
			if (copy != hole) {
				// A MULT copy gets a block made from its own bounds.
				copy.setGeom(GeomNodeUtil.newNode(toBlock(CopyBounds.of(copy))));
			}
			// Every hole of the list, the original included, is marked for lookup of its device or
			// control.
			markSingleInputForRetrieval(rec, copy, d_pinConns, "DEVC_ID", "CTRL_ID");
		}
		addObjects(copies.v1, copies.v2);
		return true;
	}

	/**
	 * The block of the record's XB (its bounds in either order), as OBST and
	 * HOLE records give it.
	 *
	 * @throws FDSRecordFormatException when the record has no XB
	 */
	static BlockGeom parseBlock(FDSParseRecord rec, String recName) throws FDSRecordFormatException {
		UnitPoint3D[] corners = parseXB(rec, recName, "XB", true);
		// Adding both corners to the box sorts the bounds. For example, XB 3,1 on an axis gives
		// min 1 and max 3.
		AABox box = new AABox();
		box.add(corners[0].getPoint3dValue(Geometry.LU));
		box.add(corners[1].getPoint3dValue(Geometry.LU));
		return toBlock(box);
	}

	/** The block of the box. */
	static BlockGeom toBlock(AABox box) {
		return new BlockGeom(box.getMin(), box.getMax(), (short) 0);
	}
}
