package eltabex.io.fds.v6.parsers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the REAC record into the model's active reaction ({@link Reaction}, in
 * {@link eltabex.PyroMod#getReactions()}).
 * <p>
 * FDS burns one simple-chemistry reaction: the first REAC record of the file becomes the
 * model's active reaction (the reactions the model had are made inactive); each further REAC
 * record (e.g. the reactions of a complex chemistry, or reactions copied as FDS text) becomes an
 * inactive reaction that is written all the same. The fuel (FUEL) is a species of the model (a
 * SPEC record), else FDS's predefined species of the name, else a species FDS defines itself from
 * the atoms C, H, O and N; without FUEL, the reaction has no fuel species, only its atoms. The
 * parameters the reaction doesn't hold (HCN_YIELD, the stoichiometry of complex reactions, ...)
 * are kept as custom parameters.
 */
public class ReactionParser extends AFDS6Parser {
	/**
	 * Only these parameters are taken into the reaction; every other parameter of the record is
	 * kept as a custom parameter and written back. A name added here but not read below would be
	 * lost on write.
	 */
	private static final Set<String> READ = new HashSet<String>(Arrays.asList("ID", "FYI", "FUEL", "C", "H", "O",
			"N", "SOOT_YIELD", "CO_YIELD", "SOOT_H_FRACTION", "HEAT_OF_COMBUSTION", "EPUMO2", "RADIATIVE_FRACTION",
			"AUTO_IGNITION_TEMPERATURE", "CRITICAL_FLAME_TEMPERATURE", "SUPPRESSION", "IDEAL"));

	private Reaction d_reaction;

	public ReactionParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("REAC");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String fuelName = rec.getString("FUEL");
		String name = parseName(rec, "ID", Reaction.class);
		Reaction reac = new Reaction(name);
		reac.setFYI(rec.getString("FYI"));
		// A blank or missing FUEL leaves the reaction without a fuel species, described only by
		// its atoms.
		reac.setFuel(fuelName == null || fuelName.trim().isEmpty() ? null : findFuel(fuelName));
		reac.setFuelComp(value(rec, "H"), value(rec, "C"), value(rec, "O"), value(rec, "N"));
		reac.setYields(rec.getDouble("CO_YIELD", true), rec.getDouble("SOOT_YIELD", true));
		reac.setSootHFraction(rec.getDouble("SOOT_H_FRACTION", true));

		reac.setEpumo2(rec.getUnitDouble("EPUMO2", true));
		// The energy is taken from HEAT_OF_COMBUSTION when it is given; otherwise EPUMO2 applies,
		// even if EPUMO2 is absent and holds its default.
		if (rec.contains("HEAT_OF_COMBUSTION")) {
			reac.setHeatOfCombustion(rec.getUnitDouble("HEAT_OF_COMBUSTION"));
			reac.setEnergyType(Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
		} else {
			reac.setEnergyType(Reaction.EnergyRelease.EPUMO2);
		}
		if (rec.contains("RADIATIVE_FRACTION")) {
			reac.setRadiativeFraction(new UnitDouble(rec.getDouble("RADIATIVE_FRACTION", false), Unit.ONE));
		}
		if (rec.contains("AUTO_IGNITION_TEMPERATURE")) {
			reac.setAutoIgnitionTemp(rec.getUnitDouble("AUTO_IGNITION_TEMPERATURE"));
		}
		reac.setCritFlameTemp(rec.getUnitDouble("CRITICAL_FLAME_TEMPERATURE", true));
		reac.setSuppression(rec.getBoolean("SUPPRESSION", true));
		reac.setIdeal(rec.getBoolean("IDEAL", true));

		CustomFDSProps custom = CustomParams.collect(rec, READ);
		reac.setCustomFDSProps("REAC", custom);
		if (!custom.isEmpty()) {
			getResult().extractedUnsupportedRecs.add(rec);
		}

		// d_reaction is null only until the first REAC record of this file is processed. So only
		// that record deactivates the reactions the model already had.
		if (d_reaction == null) {
			// the file's (first) reaction is the one FDS burns
			for (Reaction r : getContainer().getReactions().flatten()) {
				if (r.isActive()) {
					r.setActive(false);
				}
			}
			reac.setActive(true);
			d_reaction = reac;
		} else {
			// Later records stay inactive but must still be written, or they would drop out of the
			// file.
			reac.setForceWrite(true);
		}
		getContainer().getReactions().add(reac);
		flagObjectAdded(reac);
		return true;
	}

	/** The number of atoms of the element in the fuel (0 when not given). */
	private static double value(FDSParseRecord rec, String param) {
		// A missing atom count reads as null and counts as 0.
		Double d = rec.getDouble(param, false);
		return d == null ? 0 : d.doubleValue();
	}

	/**
	 * The fuel species: one of the model, else FDS's predefined species, else one FDS defines
	 * itself from the fuel's atoms.
	 */
	private ExSpec findFuel(String name) {
		ExSpec fuel = findObject(ExSpec.class, name);
		if (fuel == null && ExSpecList.PREDEFINED.containsKey(name)) {
			// A new species is built from the predefined entry of that name.
			fuel = new ExSpec(ExSpecList.PREDEFINED.get(name));
		}
		if (fuel == null) {
			// This is a species FDS defines itself from the C, H, O and N of the reaction.
			fuel = new ExSpec(name, ExSpec.TYPE_IMPLICIT);
		}
		return fuel;
	}
}
