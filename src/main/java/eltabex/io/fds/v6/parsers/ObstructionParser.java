package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Pair;

/**
 * Reads the OBST records into obstructions: a block (XB) with its surfaces
 * (SURF_ID, or SURF_IDS for top, sides and bottom, or SURF_ID6 for each face),
 * colour, options, bulk density, texture origin, evacuation role, and the
 * devices or controls that remove or create it (DEVC_ID, CTRL_ID). Where an
 * OBST doesn't give THICKEN or BNDF_OBST, the defaults of the MISC record
 * (THICKEN_OBSTRUCTIONS, BNDF_DEFAULT) apply. Obstructions with the same ID
 * (or comment) are grouped.
 */
public class ObstructionParser extends AFDSObjParser {
	private final PinConnParser d_pinConns;
	private final SimParamsParser d_simParams;

	/**
	 * @param simParams the parser of the MISC record, which processes its
	 *        records before this one
	 */
	public ObstructionParser(FDS6ParsingInfo info, PinConnParser pinConns, SimParamsParser simParams) {
		super(info);
		d_pinConns = pinConns;
		d_simParams = simParams;
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("OBST");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// The block is parsed first: its lower corner is the default texture origin.
		BlockGeom block = HoleParser.parseBlock(rec, "OBST");
		Surface[] surfs = parseSurfaces(rec);

		String name = generateName(rec, "ID", Intl.intl("Obstruction"));
		Obstruction obst = new Obstruction(name, GeomNodeUtil.newNode(block), surfs);
		obst.setDesc(rec.getComment());

		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		// The invisible colour is a marker compared by identity. It hides the obstruction and
		// leaves it with no colour of its own.
		if (color == INVISIBLE_COLOR) {
			obst.setVisible(false);
			color = null;
		}
		obst.setColors(new Color[] { color });

		// every option is set, so that the obstruction doesn't depend on the defaults of the time
		int defaults = d_simParams.getObstDefaults();
		// The MISC defaults count only where the OBST doesn't give the option itself.
		setOption(obst, rec, "THICKEN", IObstruction.OPTION_THICKEN, (defaults & IObstruction.OPTION_THICKEN) != 0);
		setOption(obst, rec, "BNDF_OBST", IObstruction.OPTION_BNDF_OBST, (defaults & IObstruction.OPTION_BNDF_OBST) != 0);
		// These options fall back on the record's own default for the parameter.
		setOption(obst, rec, "PERMIT_HOLE", IObstruction.OPTION_PERMIT_HOLE, rec.getBoolean("PERMIT_HOLE", true));
		setOption(obst, rec, "ALLOW_VENT", IObstruction.OPTION_ALLOW_VENT, rec.getBoolean("ALLOW_VENT", true));
		setOption(obst, rec, "OUTLINE", IObstruction.OPTION_OUTLINE, rec.getBoolean("OUTLINE", true));
		setOption(obst, rec, "REMOVABLE", IObstruction.OPTION_REMOVABLE, rec.getBoolean("REMOVABLE", true));

		obst.setBulkDensity(rec.getUnitDouble("BULK_DENSITY"));
		obst.setTextureOrigin(parseTexLoc(rec, block.min, "OBST", "TEXTURE_ORIGIN"));
		obst.setEvac(parseEvac(rec, "ID", "MESH_ID"));

		CustomFDSProps custom = getCustomVals(rec);
		obst.setCustomFDSProps("OBST", custom);
		if (!custom.isEmpty()) {
			// A record with custom parameters is also listed among the extracted unsupported
			// records.
			getResult().extractedUnsupportedRecs.add(rec);
		}

		Pair<String, List<Obstruction>> copies = applyMult(rec, "MULT_ID", obst);
		for (Obstruction copy : copies.v2) {
			// The original keeps the block it was made with. Each copy's geometry is rebuilt as a
			// block from its bounds after the MULT moved it.
			if (copy != obst) {
				copy.setGeom(GeomNodeUtil.newNode(HoleParser.toBlock(CopyBounds.of(copy))));
			}
			// Every copy gets its own input marked, so each one is connected to the DEVC_ID or
			// CTRL_ID.
			markSingleInputForRetrieval(rec, copy, d_pinConns, "DEVC_ID", "CTRL_ID");
		}
		addObjects(copies.v1, copies.v2);
		return true;
	}

	private static void setOption(IObstruction obst, FDSParseRecord rec, String param, int option, boolean def) {
		Boolean given = rec.getBoolean(param);
		// A value the record gives always wins over the default.
		obst.setOptions(option, given != null ? given : def);
	}

	/**
	 * The surfaces of the faces, in the block's face order (-x, +x, -y, +y,
	 * -z, +z), or one for all; a face not given one has the default surface.
	 */
	private Surface[] parseSurfaces(FDSParseRecord rec) throws FDSRecordFormatException {
		Predicate<Surface> filter = Obstruction.getSurfaceFilter();
		if (rec.contains("SURF_ID6")) {
			FDSArray<String> ids = rec.getArray("SURF_ID6", false);
			Surface[] surfs = new Surface[6];
			for (int i = 0; i < 6; i++) {
				surfs[i] = getSurfaceSafe(rec, ids.get(i), filter);
			}
			return GeomUtil.optimize(surfs);
		}
		if (rec.contains("SURF_IDS")) {
			FDSArray<String> ids = rec.getArray("SURF_IDS", false);
			Surface top = getSurfaceSafe(rec, ids.get(0), filter);
			Surface sides = getSurfaceSafe(rec, ids.get(1), filter);
			Surface bottom = getSurfaceSafe(rec, ids.get(2), filter);
			// SURF_IDS are given as top, sides, bottom; in face order the four sides come first,
			// then the bottom (-z) and the top (+z).
			return GeomUtil.optimize(new Surface[] { sides, sides, sides, sides, bottom, top });
		}
		// With neither SURF_ID6 nor SURF_IDS, one surface covers all faces.
		return new Surface[] { getSurfaceSafe(rec, rec.getString("SURF_ID"), filter) };
	}
}
