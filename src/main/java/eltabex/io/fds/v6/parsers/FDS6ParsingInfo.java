package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * The state shared by the parsers while an FDS 6 file is read: besides that of
 * {@link FDSParsingInfo}, the quantity names, and the RAMP and MULT records of the file, which
 * the records of other types refer to by ID. A RAMP or MULT record that no parser uses stays in
 * the model's additional records.
 */
public class FDS6ParsingInfo extends FDSParsingInfo {
	/**
	 * The records of one ramp (one per point, all with the same ID), in file order.
	 */
	public static class RampInfo {
		/** The first record. */
		public final FDSParseRecord rec;
		/** All the records. */
		public final List<FDSParseRecord> recs;

		/**
		 * Set only when getRamp builds a ramp from these records.
		 */
		private boolean d_used;

		RampInfo(FDSParseRecord first) {
			rec = first;
			recs = new ArrayList<FDSParseRecord>();
			recs.add(first);
		}
	}

	private final QuantityMap d_quantityMap = new QuantityMap();
	private final Map<String, RampInfo> d_ramps = new LinkedHashMap<String, RampInfo>();
	private final Map<String, FDSParseRecord> d_mults = new LinkedHashMap<String, FDSParseRecord>();
	private final Map<String, Multiplier> d_multipliers = new LinkedHashMap<String, Multiplier>();
	private final Set<String> d_usedMults = new HashSet<String>();

	public FDS6ParsingInfo(String parsingFile, PyroMod wContainer, PyroMod rContainer) {
		super(parsingFile, wContainer, rContainer);
	}

	public QuantityMap getQuantityMap() {
		return d_quantityMap;
	}

	/** Adds a RAMP record of the file. */
	void addRampRecord(FDSParseRecord rec) {
		String id = rec.getString("ID");
		// A RAMP without an ID is not registered. No parser can use it, so it is kept as text.
		if (id == null) {
			return;
		}
		RampInfo info = d_ramps.get(id);
		if (info == null) {
			d_ramps.put(id, new RampInfo(rec));
		} else {
			// Each RAMP record with the ID adds one point, in file order.
			info.recs.add(rec);
		}
	}

	/** Adds a MULT record of the file (a later one of the same ID replaces it). */
	void addMultRecord(FDSParseRecord rec) {
		String id = rec.getString("ID");
		if (id != null) {
			// The records an earlier MULT of the same ID replaced are still in the file's records.
			// Only the last one is applied.
			d_mults.put(id, rec);
		}
	}

	/** Whether a parser made a ramp of the RAMP records of the ID. */
	boolean isRampUsed(String id) {
		RampInfo info = d_ramps.get(id);
		return info != null && info.d_used;
	}

	/** Whether a parser applied the MULT record of the ID. */
	boolean isMultUsed(String id) {
		return d_usedMults.contains(id);
	}

	/** The RAMP records of the ID, or null when the file has none. */
	public RampInfo getRampInfo(String name) {
		return name == null ? null : d_ramps.get(name);
	}

	/**
	 * The ramp of the RAMP records of the ID: a point for each record, its input read from the
	 * record's T, or X for an x-position input, Z for a height input; its value from F. The ramp
	 * is a new object each time.
	 *
	 * @param input the input of the property the ramp is for (its unit is that of the input)
	 * @param fUnitType the unit type of the function values (see {@link SIUS})
	 * @param strict when true, every record must give the input of the property; otherwise the
	 *        records may give their input in any of T, X and Z
	 * @return the ramp, or null when the file has no such ramp or its records don't give the
	 *         input and values
	 */
	public Ramp getRamp(String name, IRampInput input, int fUnitType, boolean strict) {
		RampInfo info = getRampInfo(name);
		if (info == null) {
			return null;
		}
		// The input column follows the property's input: X for x-position, Z for height, T for all
		// others.
		String column = input == RampInputs.XPOS ? "X" : input == RampInputs.ZPOS ? "Z" : "T";
		if (!allGive(info.recs, column)) {
			if (strict) {
				return null;
			}
			column = null;
			// Not strict: the first of T, X and Z that every record gives is used, whatever the
			// input.
			for (String c : new String[] { "T", "X", "Z" }) {
				if (allGive(info.recs, c)) {
					column = c;
					break;
				}
			}
			if (column == null) {
				return null;
			}
		}
		if (!allGive(info.recs, "F")) {
			return null;
		}
		Unit tUnit = inputUnit(input);
		Unit fUnit = functionUnit(fUnitType);
		List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(info.recs.size());
		for (FDSParseRecord rec : info.recs) {
			// getDouble cannot return null here: allGive checked that every record gives the
			// column and F.
			entries.add(new Ramp.Entry(new UnitDouble(rec.getDouble(column, false), tUnit),
					new UnitDouble(rec.getDouble("F", false), fUnit)));
		}
		// Only a ramp that is built marks its records used. A null return leaves them to be kept
		// as text.
		info.d_used = true;
		return new Ramp(entries, input, fUnitType);
	}

	private static boolean allGive(List<FDSParseRecord> recs, String param) {
		for (FDSParseRecord rec : recs) {
			if (!rec.contains(param)) {
				return false;
			}
		}
		return true;
	}

	/** The unit FDS gives values of the input in. */
	private static Unit inputUnit(IRampInput input) {
		if (input == RampInputs.TIME) {
			return Unit.valueOf("s");
		}
		if (input == RampInputs.HEAT) {
			// Ramps over temperature give their inputs in °C.
			return SI.CELSIUS;
		}
		if (input == RampInputs.PRESSURE) {
			return Unit.valueOf("Pa");
		}
		if (input == RampInputs.XPOS || input == RampInputs.ZPOS) {
			return SI.METER;
		}
		if (input == RampInputs.MASS) {
			return SI.KILOGRAM;
		}
		if (input == RampInputs.FLOW) {
			return SI.METER.pow(3).divide(Unit.valueOf("s"));
		}
		return Unit.ONE; // a device's or control's output
	}

	private static Unit functionUnit(int unitType) {
		try {
			// An unknown unit type gives dimensionless values.
			return SIUS.newud(0, unitType).getUnit();
		} catch (IllegalArgumentException e) {
			return Unit.ONE;
		}
	}

	/**
	 * The multiplier of the MULT record of the ID, or null when the file has none. The record is
	 * then used: it is not kept in the additional records.
	 */
	public Multiplier getMultiplier(String id) {
		FDSParseRecord rec = id == null ? null : d_mults.get(id);
		if (rec == null) {
			return null;
		}
		Multiplier mult = d_multipliers.get(id);
		// One Multiplier is made per ID, and every record that names the ID gets the same one.
		if (mult == null) {
			mult = new Multiplier(rec);
			d_multipliers.put(id, mult);
		}
		// Marked used at each lookup, which takes the MULT record out of the additional records.
		d_usedMults.add(id);
		return mult;
	}
}
