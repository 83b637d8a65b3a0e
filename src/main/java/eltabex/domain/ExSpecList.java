package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;

/**
 * The model's extra species, in groups.
 */
public class ExSpecList extends Composite<ExSpec> {
	private static final long serialVersionUID = 1L;

	/**
	 * The species FDS knows by name (its species database), by FDS ID. These
	 * definitions are shared: the model holds copies of them
	 * ({@link ExSpec#ExSpec(ExSpec)}).
	 */
	public static final Map<String, ExSpec> PREDEFINED;

	static {
		// A LinkedHashMap keeps the order listed here, which getPredefinedSpeciesNamesFree
		// returns. The map can't be changed, but its species can be, so the model must only hold
		// copies.
		Map<String, ExSpec> predef = new LinkedHashMap<String, ExSpec>();
		for (String name : new String[] { "ACETONE", "ACETYLENE", "ACROLEIN", "AMMONIA", "ARGON", "BENZENE",
				"N-BUTANE", "CARBON DIOXIDE", "CARBON MONOXIDE", "N-DECANE", "N-DODECANE", "ETHANE", "ETHANOL",
				"ETHYLENE", "FORMALDEHYDE", "HELIUM", "N-HEPTANE", "N-HEXANE", "HYDROGEN", "HYDROGEN BROMIDE",
				"HYDROGEN CHLORIDE", "HYDROGEN CYANIDE", "HYDROGEN FLUORIDE", "ISOPROPANOL", "METHANE", "METHANOL",
				"METHYL METHACRYLATE", "NITRIC OXIDE", "NITROGEN", "NITROGEN DIOXIDE", "NITROUS OXIDE", "N-OCTANE",
				"OXYGEN", "N-PENTANE", "PROPANE", "PROPYLENE", "SOOT", "SULFUR DIOXIDE", "SULFUR HEXAFLUORIDE",
				"TOLUENE", "WATER VAPOR" })
			predef.put(name, new ExSpec(name));
		PREDEFINED = Collections.unmodifiableMap(predef);
	}

	/** The predefined species a new model holds (see {@link #addDefaults()}). */
	public static enum Predefined {
		NITROGEN("NITROGEN"), OXYGEN("OXYGEN"), CARBON_DIOXIDE("CARBON DIOXIDE"), WATER_VAPOR("WATER VAPOR"),
		CARBON_MONOXIDE("CARBON MONOXIDE"), SOOT("SOOT");

		/** The shared definition. */
		public final ExSpec spec;

		private Predefined(String id) {
			// Every id here must be a key of PREDEFINED. Otherwise spec is null and getName
			// throws.
			spec = PREDEFINED.get(id);
		}

		public String getName() {
			return spec.getName();
		}
	}

	/** Adds copies of the {@link Predefined} species the list doesn't hold. */
	public void addDefaults() {
		for (Predefined p : Predefined.values())
			addDefault(new ExSpec(p.spec));
	}

	/** The fuel a reaction burns when it is given none. */
	private static final String DEFAULT_FUEL = "PROPANE";

	/** The species of FDS's lumped background air (AIR). */
	public static final Set<String> LUMPED_AIR_COMPS = Collections.unmodifiableSet(new LinkedHashSet<String>(
			Arrays.asList("NITROGEN", "OXYGEN", "CARBON DIOXIDE", "WATER VAPOR")));

	/** The species of the lumped products of a simple-chemistry reaction (PRODUCTS). */
	public static final Set<String> LUMPED_PRODUCT_COMPS = Collections.unmodifiableSet(new LinkedHashSet<String>(
			Arrays.asList("CARBON DIOXIDE", "WATER VAPOR", "NITROGEN", "CARBON MONOXIDE", "SOOT")));

	public ExSpecList() {
		super(Intl.intl("Species"), ExSpec.class);
	}

	/**
	 * The fuel a reaction burns when it is given none: a predefined species.
	 *
	 * @param copy whether to return a new copy of it rather than the shared
	 *        definition
	 */
	public static ExSpec getDefaultFuel(boolean copy) {
		ExSpec fuel = PREDEFINED.get(DEFAULT_FUEL);
		// With copy false, the shared definition is returned, and it must not be edited.
		return copy ? new ExSpec(fuel) : fuel;
	}

	/**
	 * FDS's predefined species of the ID: the shared definition (see
	 * {@link #PREDEFINED}), or null when FDS has no species of that name.
	 */
	public static ExSpec getPredefinedSpecies(String name) {
		return PREDEFINED.get(name);
	}

	/** Whether FDS has a predefined species of the name. */
	public static boolean isPredefinedSpecies(String name) {
		return PREDEFINED.containsKey(name);
	}

	/**
	 * The names of FDS's predefined species (see {@link #PREDEFINED}) that no
	 * species of the list has, in order: those that can still be added.
	 */
	public List<String> getPredefinedSpeciesNamesFree() {
		Set<String> used = new HashSet<String>();
		// Names are compared exactly, across all groups of the list.
		for (ExSpec x : flatten())
			used.add(x.getName());
		List<String> ret = new ArrayList<String>();
		for (String name : PREDEFINED.keySet())
			if (!used.contains(name))
				ret.add(name);
		return ret;
	}

	/** The species in the initial mixture (a mass fraction above 0), in order. */
	public List<ExSpec> getInitialFractions() {
		List<ExSpec> ret = new ArrayList<ExSpec>();
		for (ExSpec x : flatten())
			if (x.getMassFrac0() > 0)
				ret.add(x);
		return ret;
	}

	/**
	 * Whether the species is FDS's predefined species of its name, as FDS
	 * defines it: a species of its database with nothing added.
	 */
	public static boolean equalsPredefinedSpecies(ExSpec x) {
		// Only the type, the name and the custom props are compared. A copy of a predefined
		// species with a note or an initial fraction still counts; shouldRenderExplicit tests the
		// fraction itself.
		return x.getType() == ExSpec.TYPE_PREDEFINED && PREDEFINED.containsKey(x.getName())
				&& x.getCustomFDSProps().equals(CustomFDSProps.EMPTY);
	}

	/**
	 * Whether the species is written as a SPEC record of its own. With a
	 * simple-chemistry reaction, FDS defines the species of the lumped air
	 * and products itself: such a species, when it is FDS's predefined one
	 * and not in the initial mixture, isn't written unless something needs it
	 * explicitly (a particle, a surface, a filter, an initial region, ...).
	 * Species FDS defines itself (see {@link ExSpec#TYPE_IMPLICIT}) are never
	 * written.
	 *
	 * @param simpleReacDefined whether a simple-chemistry reaction is written
	 * @param requiresExplicit whether an object written needs the species
	 *        defined explicitly
	 */
	public static boolean shouldRenderExplicit(ExSpec x, boolean simpleReacDefined, boolean requiresExplicit) {
		// This check comes first, so a species FDS defines itself is never written, even when
		// something needs it.
		if (x.getType() == ExSpec.TYPE_IMPLICIT)
			return false;
		if (requiresExplicit || x.getMassFrac0() > 0 || !equalsPredefinedSpecies(x))
			return true;
		// For example, with a simple-chemistry reaction, a plain predefined NITROGEN with fraction
		// 0 and nothing needing it isn't written. PROPANE under the same conditions is written,
		// because it is neither lumped air nor a product.
		return !(simpleReacDefined
				&& (LUMPED_AIR_COMPS.contains(x.getName()) || LUMPED_PRODUCT_COMPS.contains(x.getName())));
	}
}
