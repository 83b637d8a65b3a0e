package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the SPEC records into the model's species ({@link ExSpec}, in
 * {@link eltabex.PyroMod#getExSpecList()}).
 * <p>
 * A species made of others (SPEC_ID with MASS_FRACTION or VOLUME_FRACTION) is a lumped species;
 * one whose weight (FORMULA, MW) or properties are given is a primitive species the user
 * defines; a species of FDS's database given by its ID alone (and MASS_FRACTION_0) is a
 * predefined species. The species a lumped species is made of are found once all SPEC records
 * are read; a predefined species of FDS's database that the file uses without defining it is
 * added. LUMPED_COMPONENT_ONLY is not kept: it is written for the species that lumped species
 * are made of. The other parameters are kept as custom parameters.
 */
public class ExSpecParser extends AFDS6Parser {
	/** The parameters of the properties of a primitive species. */
	private static final List<String> PRIMITIVE_PARAMS = Arrays.asList("FORMULA", "MW", "DIFFUSIVITY", "RAMP_D",
			"VISCOSITY", "RAMP_MU", "SPECIFIC_HEAT", "RAMP_CP", "SIGMALJ", "EPSILONKLJ", "RADCAL_ID", "AEROSOL",
			"DENSITY_SOLID", "CONDUCTIVITY_SOLID", "MEAN_DIAMETER", "REFERENCE_TEMPERATURE", "REFERENCE_ENTHALPY",
			"DENSITY_LIQUID", "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", "VAPORIZATION_TEMPERATURE", "MELTING_TEMPERATURE",
			"HEAT_OF_VAPORIZATION", "ENTHALPY_OF_FORMATION", "H_V_REFERENCE_TEMPERATURE");

	/** The unit type of the values of ramps of quantities that have none (diffusivity). */
	private static final int UT_NONE = 28;
	private static final int UT_VISCOSITY = 10;
	private static final int UT_SPECIFIC_HEAT = 11;

	/** The species read, by name: they are added to the model at the end. */
	private final Map<String, ExSpec> d_read = new LinkedHashMap<String, ExSpec>();
	/** The lumped species read, with their records: their composition is read at the end. */
	private final Map<ExSpec, FDSParseRecord> d_mixtures = new LinkedHashMap<ExSpec, FDSParseRecord>();

	public ExSpecParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("SPEC");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		if (!checkName(rec, rec.getString("ID"))) {
			return false;
		}
		String name = parseName(rec, "ID", ExSpec.class);
		// These parameters are never kept as custom parameters. BACKGROUND is not among them.
		Set<String> read = new HashSet<String>(Arrays.asList("ID", "FYI", "MASS_FRACTION_0", "LUMPED_COMPONENT_ONLY"));

		ExSpec x;
		if (rec.contains("SPEC_ID")) {
			// With both VOLUME_FRACTION and MASS_FRACTION given, mass fractions are read and
			// VOLUME_FRACTION is kept as a custom parameter.
			boolean byVolume = rec.contains("VOLUME_FRACTION") && !rec.contains("MASS_FRACTION");
			x = new ExSpec(name, byVolume ? ExSpec.TYPE_VOLUME_MIXTURE : ExSpec.TYPE_MASS_MIXTURE);
			read.add("SPEC_ID");
			read.add(byVolume ? "VOLUME_FRACTION" : "MASS_FRACTION");
			// The components are looked up in done(), once every SPEC record is read. A component
			// may be defined after the species it is part of.
			d_mixtures.put(x, rec);
		} else if (isPrimitive(rec, name)) {
			x = new ExSpec(name, ExSpec.TYPE_PRIMITIVE);
			read.addAll(PRIMITIVE_PARAMS);
			parsePrimitive(rec, x, read);
		} else {
			// isPrimitive returned false, so FDS's database has a species of this name.
			x = new ExSpec(ExSpecList.PREDEFINED.get(name));
		}

		x.setFYI(rec.getString("FYI"));
		double massFrac0 = rec.getDouble("MASS_FRACTION_0", true);
		// Written as !(in range) so that NaN is rejected as well.
		if (!(massFrac0 >= 0 && massFrac0 <= 1)) {
			throw new FDSRecordFormatException(rec, String.format(
					Intl.intl("MASS_FRACTION_0 of %1$s must be between 0 and 1: %2$s"), name, massFrac0));
		}
		x.setMassFrac0(massFrac0);

		// A record kept in extractedUnsupportedRecs has its strings scanned for IDs. The RAMP and
		// MULT records its custom parameters name then stay in the additional records.
		CustomFDSProps custom = CustomParams.collect(rec, read);
		if (!custom.isEmpty()) {
			x.setCustomFDSProps("SPEC", custom);
			getResult().extractedUnsupportedRecs.add(rec);
		}
		// the background species is written though nothing uses it
		if (rec.getBoolean("BACKGROUND", true)) {
			x.setForceWrite(true);
		}

		d_read.put(name, x);
		flagObjectAdded(x);
		return true;
	}

	/**
	 * Whether the record defines a species of its own: its weight or a property is given, or
	 * FDS's database has no species of its ID.
	 */
	private static boolean isPrimitive(FDSParseRecord rec, String name) {
		// An ID unknown to FDS's database is a primitive species even when no property is given.
		if (!ExSpecList.PREDEFINED.containsKey(name)) {
			return true;
		}
		for (String p : PRIMITIVE_PARAMS) {
			if (rec.contains(p)) {
				return true;
			}
		}
		return false;
	}

	/** Reads the weight and properties of a primitive species; a ramp not found is kept as written. */
	private void parsePrimitive(FDSParseRecord rec, ExSpec x, Set<String> read) throws FDSRecordFormatException {
		try {
			// FORMULA takes precedence. MW given along with it is not kept, since MW is among the
			// parameters read.
			if (rec.contains("FORMULA")) {
				x.setChemFormula(rec.getString("FORMULA"));
			} else if (rec.contains("MW")) {
				x.setMolecularWeight(rec.getUnitDouble("MW", false));
			}
		} catch (IllegalArgumentException e) {
			throw new FDSRecordFormatException(rec, e.getMessage());
		}

		ExSpec.PrimitiveParams pp = new ExSpec.PrimitiveParams();
		pp.setDiffusivity(parseVariant(rec, "DIFFUSIVITY", "RAMP_D", UT_NONE, read));
		pp.setViscosity(parseVariant(rec, "VISCOSITY", "RAMP_MU", UT_VISCOSITY, read));
		pp.setSpecHeat(parseVariant(rec, "SPECIFIC_HEAT", "RAMP_CP", UT_SPECIFIC_HEAT, read));
		pp.setSpecHeatLiquid(parseVariant(rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", UT_SPECIFIC_HEAT, read));
		Double sigma = rec.getDouble("SIGMALJ", false);
		// An absent SIGMALJ is stored as 0 with the flag false, so that it is told apart from a
		// given 0. EPSILONKLJ works the same way.
		pp.setSigmaLJ(sigma == null ? 0 : sigma, sigma != null);
		Double epsilon = rec.getDouble("EPSILONKLJ", false);
		pp.setEpsilonKLJ(epsilon == null ? 0 : epsilon, epsilon != null);
		pp.setRadCalSurrogate(rec.getString("RADCAL_ID"));
		pp.setAerosol(rec.getBoolean("AEROSOL", true), rec.getUnitDouble("DENSITY_SOLID"),
				rec.getUnitDouble("CONDUCTIVITY_SOLID"), rec.getUnitDouble("MEAN_DIAMETER"));
		UnitDouble refTemp = rec.getUnitDouble("REFERENCE_TEMPERATURE");
		pp.setRefTemp(refTemp, refTemp != null);
		pp.setRefEnthalpy(rec.getUnitDouble("REFERENCE_ENTHALPY"));
		pp.setDensityLiquid(rec.getUnitDouble("DENSITY_LIQUID"));
		pp.setVapTemp(rec.getUnitDouble("VAPORIZATION_TEMPERATURE"));
		pp.setMeltingTemp(rec.getUnitDouble("MELTING_TEMPERATURE"));
		pp.setHoVaporization(rec.getUnitDouble("HEAT_OF_VAPORIZATION"));
		pp.setEoFormation(rec.getUnitDouble("ENTHALPY_OF_FORMATION"));
		pp.setHVRefTemp(rec.getUnitDouble("H_V_REFERENCE_TEMPERATURE"));
		x.setPrimParams(pp);
	}

	/**
	 * A property given as a constant or as a ramp over temperature; null when neither is given.
	 * When the ramp is not in the file, it is warned of and its parameter is kept as written
	 * (taken out of those read).
	 */
	private Variant parseVariant(FDSParseRecord rec, String constParam, String rampParam, int fUnitType,
			Set<String> read) {
		String rampName = rec.getString(rampParam);
		if (rampName != null) {
			// Strict: every RAMP record of the ID must give T, which is read as a temperature in
			// °C. Otherwise no ramp is made.
			Ramp ramp = getParsingInfo().getRamp(rampName, RampInputs.HEAT, fUnitType, true);
			if (ramp != null) {
				return Variant.ramp(ramp);
			}
			// Taken out of the read parameters so that CustomParams keeps the ramp's name as
			// written. It also keeps the RAMP records, through the ID scan of
			// extractedUnsupportedRecs.
			read.remove(rampParam);
			addWarning(rec, String.format(Intl.intl("Ramp %s could not be found."), rampName),
					String.format(Intl.intl("Keeping %s as written."), rampParam));
		}
		// A ramp that is not found falls back to the constant, if the record gives one.
		UnitDouble val = rec.getUnitDouble(constParam);
		return val == null ? null : Variant.constant(val);
	}

	/**
	 * Reads the compositions of the lumped species, now that all species are read, and adds the
	 * species to the model, in the order FDS needs them defined (see {@link ExSpec#compareTo}):
	 * the order they are written in.
	 */
	@Override
	protected void done() throws FDSRecordFormatException {
		for (Map.Entry<ExSpec, FDSParseRecord> e : d_mixtures.entrySet()) {
			ExSpec x = e.getKey();
			FDSParseRecord rec = e.getValue();
			// The same choice process() made: mass fractions unless only VOLUME_FRACTION is given.
			String fracParam = x.getType() == ExSpec.TYPE_VOLUME_MIXTURE ? "VOLUME_FRACTION" : "MASS_FRACTION";
			FDSArray<String> ids = rec.getArray("SPEC_ID", false);
			FDSArray<Double> fracs = rec.getArray(fracParam, false);

			Map<ExSpec, Double> comp = new LinkedHashMap<ExSpec, Double>();
			List<String> ignored = new ArrayList<String>();
			for (int i = 0; i < ids.size(); i++) {
				String id = ids.get(i);
				Double frac = fracs.get(i);
				if (id == null) {
					continue;
				}
				// findSpecies may add a predefined species to d_read. This loop iterates
				// d_mixtures, not d_read, so that does not disturb it.
				ExSpec c = findSpecies(id);
				// A component is ignored when it is undefined, is the species itself, or has a
				// missing, zero, negative or NaN fraction.
				if (c == null || c == x || frac == null || !(frac > 0)) {
					ignored.add(id);
					continue;
				}
				// A component listed twice gets the sum of its fractions, e.g. 0.2 and 0.3 give
				// 0.5.
				comp.merge(c, frac, Double::sum);
			}
			if (!ignored.isEmpty()) {
				addWarning(rec, String.format(Intl.intl("Invalid components of lumped species %1$s: %2$s"),
						x.getName(), String.join(", ", ignored)),
						Intl.intl("Ignoring the components that are not defined or have no fraction."));
			}
			x.setComposition(comp);
		}

		// This runs after the compositions are read, so the predefined components they added are
		// sorted and added too.
		List<ExSpec> all = new ArrayList<ExSpec>(d_read.values());
		Collections.sort(all);
		getContainer().getExSpecList().addAll(all);
	}

	@Override
	public void postProcess() {
		ModelRefs.keepReferenced(this, d_read.values());
	}

	/**
	 * The species of the ID: one read, else one of the model, else FDS's predefined species of
	 * the ID (added); null when there is none.
	 */
	private ExSpec findSpecies(String id) {
		// Lookup order: species read from this file, then the model's, then FDS's database, in
		// which case a new species is added.
		ExSpec c = d_read.get(id);
		if (c == null) {
			c = findObject(ExSpec.class, id);
		}
		if (c == null && ExSpecList.PREDEFINED.containsKey(id)) {
			c = new ExSpec(ExSpecList.PREDEFINED.get(id));
			d_read.put(id, c);
			flagObjectAdded(c);
		}
		return c;
	}
}
