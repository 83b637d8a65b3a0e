package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the MATL records into the model's materials ({@link Material}, in
 * {@link eltabex.PyroMod#getMaterialMgr()}).
 * <p>
 * A material with a BOILING_TEMPERATURE is a liquid that evaporates: its heat of vaporization
 * is HEAT_OF_REACTION(1), its vapor SPEC_ID(1,1) with NU_SPEC(1,1). Otherwise it is a solid
 * with N_REACTIONS reactions (when not given, as many as the reactions whose rate is given),
 * each of a rate given by A and E or by REFERENCE_TEMPERATURE (PYROLYSIS_RANGE, HEATING_RATE),
 * N_S, N_T, THRESHOLD_TEMPERATURE, and yielding the species SPEC_ID(:,j) (NU_SPEC) and the
 * residue materials MATL_ID(:,j) (NU_MATL). A reaction's HEAT_OF_COMBUSTION is read for its
 * first species. The species and residues are found once all materials are read. The other
 * parameters are kept as custom parameters.
 */
public class MaterialParser extends AFDS6Parser {
	/** The parameters read for every material. */
	private static final List<String> READ = Arrays.asList("ID", "FYI", "DENSITY", "CONDUCTIVITY", "SPECIFIC_HEAT",
			"EMISSIVITY", "ABSORPTION_COEFFICIENT");
	/** The parameters of the reactions. */
	private static final List<String> REACTION_PARAMS = Arrays.asList("N_REACTIONS", "A", "E", "N_S", "N_T",
			"THRESHOLD_TEMPERATURE", "REFERENCE_TEMPERATURE", "PYROLYSIS_RANGE", "HEATING_RATE", "HEAT_OF_REACTION",
			"HEAT_OF_COMBUSTION", "SPEC_ID", "NU_SPEC", "MATL_ID", "NU_MATL", "BOILING_TEMPERATURE");

	private static final int UT_CONDUCTIVITY = 9;
	private static final int UT_SPECIFIC_HEAT = 11;

	/** How a material reacts, as read: the reactions are made once all materials are read. */
	private static class PyrolysisInfo {
		final FDSParseRecord rec;
		final boolean liquid;
		final List<SolidReaction.Rate> rates;

		PyrolysisInfo(FDSParseRecord rec, boolean liquid, List<SolidReaction.Rate> rates) {
			this.rec = rec;
			this.liquid = liquid;
			this.rates = rates;
		}
	}

	/**
	 * Keeps the order of the file, so reactions are made in that order in done.
	 */
	private final Map<Material, PyrolysisInfo> d_pyrolysis = new LinkedHashMap<Material, PyrolysisInfo>();
	/**
	 * Every material this parser added, handed to ModelRefs.keepReferenced in postProcess.
	 */
	private final List<Material> d_read = new ArrayList<Material>();

	public MaterialParser(FDS6ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("MATL");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// A record whose ID fails the name check is kept as text.
		if (!checkName(rec, rec.getString("ID"))) {
			return false;
		}
		// Each record gets its own set, because the reaction branches and parseVariant add to it.
		// Parameters not in the set become custom parameters.
		Set<String> read = new HashSet<String>(READ);

		// how it reacts
		PyrolysisInfo pyro = null;
		// Every reaction parameter is marked read for a liquid, including ones it does not use.
		if (rec.contains("BOILING_TEMPERATURE")) {
			pyro = new PyrolysisInfo(rec, true, null);
			read.addAll(REACTION_PARAMS);
		} else {
			int n = countReactions(rec);
			if (n > 0) {
				List<SolidReaction.Rate> rates = new ArrayList<SolidReaction.Rate>();
				for (int j = 0; j < n; j++) {
					SolidReaction.Rate rate = parseRate(rec, j);
					// One reaction without a rate sends the whole material to the additional
					// records.
					if (rate == null) {
						addWarning(rec, String.format(Intl.intl("Reaction %d of MATL has neither A and E nor a REFERENCE_TEMPERATURE."), j + 1),
								Intl.intl("Adding MATL to additional records section."));
						return false;
					}
					rates.add(rate);
				}
				pyro = new PyrolysisInfo(rec, false, rates);
				read.addAll(REACTION_PARAMS);
			} else if (rec.contains("N_REACTIONS")) {
				read.add("N_REACTIONS");
			}
		}

		String name = parseName(rec, "ID", Material.class);
		Material mat = new Material(name);
		mat.setFYI(rec.getString("FYI"));
		// Values the material's setters reject become a format error on this record.
		try {
			if (rec.contains("DENSITY")) {
				mat.setDensity(rec.getUnitDouble("DENSITY"));
			}
			Variant k = parseVariant(rec, "CONDUCTIVITY", "CONDUCTIVITY_RAMP", UT_CONDUCTIVITY, read);
			if (k != null) {
				mat.setConductivity(k);
			}
			Variant cp = parseVariant(rec, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", UT_SPECIFIC_HEAT, read);
			if (cp != null) {
				mat.setSpecificHeat(cp);
			}
			mat.setEmissivity(rec.getDouble("EMISSIVITY", true));
			mat.setAbsorptionCoef(rec.getUnitDouble("ABSORPTION_COEFFICIENT", true));
		} catch (IllegalArgumentException e) {
			throw new FDSRecordFormatException(rec, e.getMessage());
		}

		CustomFDSProps custom = CustomParams.collect(rec, read);
		if (!custom.isEmpty()) {
			mat.setCustomFDSProps("MATL", custom);
			getResult().extractedUnsupportedRecs.add(rec);
		}
		// Pyrolysis is made in done, because residue materials may be defined later in the file.
		if (pyro != null) {
			d_pyrolysis.put(mat, pyro);
		}

		getContainer().getMaterialMgr().add(mat);
		flagObjectAdded(mat);
		d_read.add(mat);
		return true;
	}

	/**
	 * The number of reactions: N_REACTIONS, or when not given, as many as the reactions whose
	 * rate is given (A, E or REFERENCE_TEMPERATURE).
	 */
	private static int countReactions(FDSParseRecord rec) {
		if (rec.contains("N_REACTIONS")) {
			// A negative N_REACTIONS counts as 0.
			return Math.max(0, rec.getInteger("N_REACTIONS", false));
		}
		int n = 0;
		for (String p : new String[] { "A", "E", "REFERENCE_TEMPERATURE" }) {
			// The longest of the three arrays sets the count. For example, A for 2 reactions and
			// REFERENCE_TEMPERATURE for 3 give 3.
			n = Math.max(n, rec.getArray(p, false).size());
		}
		return n;
	}

	/** The rate of reaction j (0-based), or null when neither A and E nor its reference temperature are given. */
	private static SolidReaction.Rate parseRate(FDSParseRecord rec, int j) {
		SolidReaction.Rate.ISpecification spec;
		UnitDouble a = element(rec, "A", j, false);
		UnitDouble e = element(rec, "E", j, false);
		UnitDouble refTemp = element(rec, "REFERENCE_TEMPERATURE", j, false);
		// When both forms are given, A and E take precedence over the reference temperature.
		if (a != null && e != null) {
			spec = new SolidReaction.Rate.AESpec(a, e);
		} else if (refTemp != null) {
			// PYROLYSIS_RANGE and HEATING_RATE fall back to their defaults.
			spec = new SolidReaction.Rate.RefSpec(refTemp, element(rec, "PYROLYSIS_RANGE", j, true),
					element(rec, "HEATING_RATE", j, true));
		} else {
			return null;
		}
		Double ns = element(rec, "N_S", j, true);
		Double nt = element(rec, "N_T", j, true);
		return new SolidReaction.Rate(ns, nt, element(rec, "THRESHOLD_TEMPERATURE", j, false), spec);
	}

	/** The element j of the array parameter, or its default (or null when it has none). */
	private static <T> T element(FDSParseRecord rec, String param, int j, boolean returnDefault) {
		FDSArray<T> arr = rec.getArray(param, returnDefault);
		// The array is null when the parameter is absent and has no default to return.
		return arr == null ? null : arr.get(j);
	}

	/**
	 * A property given as a constant or as a ramp over temperature; null when neither is given.
	 * The ramp parameter is read when its ramp is in the file (it is otherwise warned of and
	 * kept as written).
	 */
	private Variant parseVariant(FDSParseRecord rec, String constParam, String rampParam, int fUnitType,
			Set<String> read) {
		String rampName = rec.getString(rampParam);
		if (rampName != null) {
			// A found ramp is used in place of the constant, and the ramp parameter is marked
			// read.
			Ramp ramp = getParsingInfo().getRamp(rampName, RampInputs.HEAT, fUnitType, true);
			if (ramp != null) {
				read.add(rampParam);
				return Variant.ramp(ramp);
			}
			// When the ramp is missing, the constant is used, and the ramp parameter stays unread
			// so it is kept as a custom parameter.
			addWarning(rec, String.format(Intl.intl("Ramp %s could not be found."), rampName),
					String.format(Intl.intl("Keeping %s as written."), rampParam));
		}
		UnitDouble val = rec.getUnitDouble(constParam);
		return val == null ? null : Variant.constant(val);
	}

	/** Makes the reactions of the materials, now that the materials they yield are read. */
	@Override
	protected void done() throws FDSRecordFormatException {
		for (Map.Entry<Material, PyrolysisInfo> e : d_pyrolysis.entrySet()) {
			PyrolysisInfo info = e.getValue();
			FDSParseRecord rec = info.rec;
			IPyrolysis pyrolysis;
			if (info.liquid) {
				// A liquid takes its heat of vaporization, heat of combustion and vapor from
				// reaction 1 (index 0).
				pyrolysis = new LiquidPyrolysis(rec.getUnitDouble("BOILING_TEMPERATURE"),
						MaterialParser.<UnitDouble> element(rec, "HEAT_OF_REACTION", 0, true),
						heatOfCombustion(rec, 0), parseByproducts(rec, 0));
			} else {
				List<SolidReaction> reactions = new ArrayList<SolidReaction>();
				for (int j = 0; j < info.rates.size(); j++) {
					reactions.add(new SolidReaction(info.rates.get(j),
							MaterialParser.<UnitDouble> element(rec, "HEAT_OF_REACTION", j, true),
							heatOfCombustion(rec, j), parseByproducts(rec, j)));
				}
				// Reactions that SolidPyrolysis rejects become a format error on the material's
				// record.
				try {
					pyrolysis = new SolidPyrolysis(reactions);
				} catch (IllegalArgumentException ex) {
					throw new FDSRecordFormatException(rec, ex.getMessage());
				}
			}
			e.getKey().setPyrolysis(pyrolysis);
		}
	}

	@Override
	public void postProcess() {
		ModelRefs.keepReferenced(this, d_read);
	}

	/** HEAT_OF_COMBUSTION of the first species of reaction j, or null. */
	private static UnitDouble heatOfCombustion(FDSParseRecord rec, int j) {
		FDSArray<UnitDouble> arr = rec.getArray("HEAT_OF_COMBUSTION", false);
		// Reads row 1, column j, the first species of reaction j.
		return arr.get(0, j);
	}

	/** What reaction j yields: the species SPEC_ID(:,j) and the residues MATL_ID(:,j). */
	private ReacByproducts parseByproducts(FDSParseRecord rec, int j) {
		Map<ExSpec, Double> species = new LinkedHashMap<ExSpec, Double>();
		Map<Material, Double> residues = new LinkedHashMap<Material, Double>();
		FDSArray<String> specIds = rec.getArray("SPEC_ID", false);
		FDSArray<Double> nuSpec = rec.getArray("NU_SPEC", false);
		FDSArray<String> matIds = rec.getArray("MATL_ID", false);
		FDSArray<Double> nuMatl = rec.getArray("NU_MATL", false);
		List<String> ignored = new ArrayList<String>();
		// Loops over the declared first dimension of SPEC_ID, not over the entries given. Unset
		// entries are null and skipped.
		int n = ((FDSRecordSpec.ArrayFld) rec.getSpec().fields.get("SPEC_ID")).dims[0];
		for (int i = 0; i < n; i++) {
			String id = specIds.get(i, j);
			if (id != null) {
				ExSpec x = ModelRefs.findSpecies(this, id);
				Double nu = nuSpec.get(i, j);
				// An unknown species or a missing or negative yield is left out and named in the
				// warning. A yield of 0 is kept.
				if (x == null || nu == null || nu < 0) {
					ignored.add(id);
				} else {
					// A species named twice in one reaction gets the sum of its yields.
					species.merge(x, nu, Double::sum);
				}
			}
		}
		int m = ((FDSRecordSpec.ArrayFld) rec.getSpec().fields.get("MATL_ID")).dims[0];
		for (int i = 0; i < m; i++) {
			String id = matIds.get(i, j);
			if (id != null) {
				// done runs after all MATL records are read, so a residue defined later in the
				// file is found.
				Material mat = findObject(Material.class, id);
				Double nu = nuMatl.get(i, j);
				if (mat == null || nu == null || nu < 0) {
					ignored.add(id);
				} else {
					residues.merge(mat, nu, Double::sum);
				}
			}
		}
		// A single warning lists every byproduct left out, and the reaction is still made with the
		// rest.
		if (!ignored.isEmpty()) {
			addWarning(rec, String.format(Intl.intl("Invalid byproducts of reaction %1$d of MATL %2$s: %3$s"), j + 1,
					rec.getString("ID"), String.join(", ", ignored)),
					Intl.intl("Ignoring the byproducts that are not defined or have no yield."));
		}
		return new ReacByproducts(species, residues);
	}
}
