package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.util.Pair;

/**
 * Reads the INIT records that start a box of gas in another state into initial
 * regions: the box (XB), temperature, density and species mass fractions
 * (SPEC_ID, MASS_FRACTION; a species FDS predefines is added to the model).
 * Regions with the same ID (or comment) are grouped. The INIT records that
 * insert particles (PART_ID) are left to the particle parser, and those of
 * other shapes (SHAPE, XYZ) or given by volume fractions are kept as text.
 * Their records are claimed back from the additional records once all
 * parsers have run, whatever parser ran later.
 */
public class InitParser extends AFDSObjParser {
	/** The records made into regions. */
	private final List<FDSParseRecord> d_parsed = new ArrayList<FDSParseRecord>();

	public InitParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("INIT");
	}

	/** The parameters of a region's record that EltaBex doesn't edit: kept as custom parameters. */
	@Override
	public void getUnsupportedFields(String recordType, Map<String, String> unsupportedFields) {
		// These parameters are kept as custom parameters of the region, not edited.
		for (String param : new String[] { "HRRPUV", "RADIUS", "HEIGHT", "N_PARTICLES", "N_PARTICLES_PER_CELL",
				"MASS_PER_VOLUME", "MASS_PER_TIME", "DT_INSERT", "CELL_CENTERED", "CTRL_ID", "DEVC_ID" }) {
			unsupportedFields.put(param, "UNSUPPORTED");
		}
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// Returns without a warning, so the record is left for the particle parser.
		if (rec.contains("PART_ID")) {
			return false; // particles: the particle parser's
		}
		// SHAPE is read with its default, so a record that omits SHAPE is judged by the default
		// shape. Anything but a block given by XB is kept as text.
		if (!rec.contains("XB") || rec.contains("XYZ") || !"BLOCK".equals(rec.getString("SHAPE", true))) {
			addWarning(rec, Intl.intl("INIT region is not a block (XB)."),
					Intl.intl("Adding INIT to additional records section."));
			return false;
		}
		if (rec.contains("VOLUME_FRACTION")) {
			addWarning(rec, Intl.intl("INIT gives volume fractions: only mass fractions are supported."),
					Intl.intl("Adding INIT to additional records section."));
			return false;
		}

		// Species keep the file's order. A species named twice gets the sum of its fractions, for
		// example 0.1 and 0.2 give 0.3.
		Map<ExSpec, Double> fractions = new LinkedHashMap<ExSpec, Double>();
		FDSArray<String> ids = rec.getArray("SPEC_ID", false);
		FDSArray<Double> fracs = rec.getArray("MASS_FRACTION", false);
		// A pair with a missing ID or fraction is skipped.
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			Double frac = fracs.get(i);
			if (id == null || frac == null) {
				continue;
			}
			ExSpec x = ModelRefs.findSpecies(this, id);
			// One species that cannot be found sends the whole record to the additional records,
			// not just that pair.
			if (x == null) {
				addWarning(rec, String.format(Intl.intl("Could not find %s."), id),
						Intl.intl("Adding INIT to additional records section."));
				return false;
			}
			fractions.merge(x, frac, Double::sum);
		}

		AABoxGeom box = parseXBGeom(rec, "INIT", "XB", true);
		String name = generateName(rec, "ID", Intl.intl("Init Region"));
		// the box with its bounds in order
		InitRegion region = new InitRegion(name, new AABoxGeom(box.getBoundingBox(new AABox())));
		region.setTemperature(rec.getUnitDouble("TEMPERATURE"));
		region.setDensity(rec.getUnitDouble("DENSITY"));
		region.setMassFractions(fractions);

		CustomFDSProps custom = getCustomVals(rec);
		region.setCustomFDSProps("INIT", custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		Pair<String, List<InitRegion>> copies = applyMult(rec, "MULT_ID", region);
		for (InitRegion copy : copies.v2) {
			if (copy != region) {
				// A MULT copy gets a box made from its own bounds.
				copy.setBox(new AABoxGeom(CopyBounds.of(copy)));
			}
		}
		addObjects(copies.v1, copies.v2);
		// Only records made into regions are listed here, so postProcess does not take back
		// records that went to the additional records.
		d_parsed.add(rec);
		return true;
	}

	/** Takes the records made into regions back from the additional records, where a later parser may have put them. */
	@Override
	public void postProcess() {
		getResult().unparsedRecords.removeAll(d_parsed);
	}
}
