package eltabex.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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

	/** The fuel a reaction burns when it is given none. */
	private static final String DEFAULT_FUEL = "PROPANE";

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
		return copy ? new ExSpec(fuel) : fuel;
	}
}
