package eltabex.domain.quantity;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;

/**
 * The catalogue of FDS's output quantities (what a slice, device, isosurface
 * or statistic makes FDS measure, its QUANTITY parameter). Some are taken of
 * model objects, their arguments: a species (SPEC_ID), an HVAC duct
 * (DUCT_ID) or node (NODE_ID). An output holds an {@link IQuantity} made with
 * {@link #create()} or {@link #create(IPyroObject...)}.
 */
public enum Quantity {
	// gas phase
	DENSITY("Density", 4, QuantityType.GAS),
	TEMPERATURE("Temperature", 1, QuantityType.GAS),
	VELOCITY("Velocity", 8, QuantityType.GAS),
	U_VELOCITY("U-Velocity", 8, QuantityType.GAS),
	V_VELOCITY("V-Velocity", 8, QuantityType.GAS),
	W_VELOCITY("W-Velocity", 8, QuantityType.GAS),
	PRESSURE("Pressure", 7, QuantityType.GAS),
	HRRPUV("Heat Release Rate per Unit Volume", 25, QuantityType.GAS),
	ABSORPTION_COEFFICIENT("Absorption Coefficient", 94, QuantityType.GAS),
	CONDUCTIVITY("Conductivity", 9, QuantityType.GAS),
	DIVERGENCE("Divergence", 50, QuantityType.GAS),
	EXTINCTION_COEFFICIENT("Extinction Coefficient", 94, QuantityType.GAS),
	VISIBILITY("Visibility", 0, QuantityType.GAS),
	MIXTURE_FRACTION("Mixture Fraction", 28, QuantityType.GAS),
	INTEGRATED_INTENSITY("Integrated Intensity", 22, QuantityType.GAS),
	SPECIFIC_HEAT("Specific Heat", 11, QuantityType.GAS),
	VISCOSITY("Viscosity", 10, QuantityType.GAS),
	THERMOCOUPLE("Thermocouple", 1, QuantityType.GAS),
	TURBULENCE_RESOLUTION("Turbulence Resolution", 28, QuantityType.GAS),

	// whole domain, or devices of their own
	TIME("Time", 2, QuantityType.DEVICE),
	HRR("Heat Release Rate", 78, QuantityType.DEVICE),
	PATH_OBSCURATION("Path Obscuration", 64, QuantityType.DEVICE),
	LAYER_HEIGHT("Layer Height", 0, QuantityType.DEVICE),
	UPPER_TEMPERATURE("Upper Temperature", 1, QuantityType.DEVICE),
	LOWER_TEMPERATURE("Lower Temperature", 1, QuantityType.DEVICE),
	/** The obscuration an aspiration detector measures in its sampled air. */
	ASPIRATION("Aspiration", 31, QuantityType.DEVICE),
	/** The mass flow through a plane (FDS MASS FLOW, MASS FLOW +, MASS FLOW -). */
	MASS_FLOW("Mass Flow", 38, QuantityType.DEVICE),
	/** The heat flow through a plane (FDS HEAT FLOW, HEAT FLOW +, HEAT FLOW -). */
	HEAT_FLOW("Heat Flow", 78, QuantityType.DEVICE),
	/** The volume flow through a plane (FDS VOLUME FLOW, VOLUME FLOW +, VOLUME FLOW -). */
	VOLUME_FLOW("Volume Flow", 24, QuantityType.DEVICE),

	// solid phase (at boundaries)
	WALL_TEMPERATURE("Wall Temperature", 1, QuantityType.SOLID),
	INSIDE_WALL_TEMPERATURE("Inside Wall Temperature", 1, QuantityType.SOLID),
	BACK_WALL_TEMPERATURE("Back Wall Temperature", 1, QuantityType.SOLID),
	ADIABATIC_SURFACE_TEMPERATURE("Adiabatic Surface Temperature", 1, QuantityType.SOLID),
	GAUGE_HEAT_FLUX("Gauge Heat Flux", 22, QuantityType.SOLID),
	NET_HEAT_FLUX("Net Heat Flux", 22, QuantityType.SOLID),
	CONVECTIVE_HEAT_FLUX("Convective Heat Flux", 22, QuantityType.SOLID),
	RADIATIVE_HEAT_FLUX("Radiative Heat Flux", 22, QuantityType.SOLID),
	INCIDENT_HEAT_FLUX("Incident Heat Flux", 22, QuantityType.SOLID),
	HEAT_TRANSFER_COEFFICIENT("Heat Transfer Coefficient", 13, QuantityType.SOLID),
	PRESSURE_COEFFICIENT("Pressure Coefficient", 28, QuantityType.SOLID),
	BURNING_RATE("Burning Rate", 45, QuantityType.SOLID),
	WALL_THICKNESS("Wall Thickness", 0, QuantityType.SOLID),
	NORMAL_VELOCITY("Normal Velocity", 8, QuantityType.SOLID),
	RADIOMETER("Radiometer", 22, QuantityType.SOLID),
	HRRPUA("Heat Release Rate per Unit Area", 22, QuantityType.SOLID),
	/** FDS no longer has it: kept to read the models that used it. */
	MASS_LOSS("Mass Loss", 14, QuantityType.SOLID),
	/** The mass flow out of the solid surfaces in a plane (FDS MASS FLOW WALL). */
	MASS_FLOW_WALL("Mass Flow Wall", 38, QuantityType.SOLID),
	/** The heat flow into the solid surfaces in a plane (FDS HEAT FLOW WALL). */
	HEAT_FLOW_WALL("Heat Flow Wall", 78, QuantityType.SOLID),

	// of a species
	SPEC_DENSITY("Density", 4, QuantityType.GAS, ExSpec.class),
	SPEC_MASS_FRACTION("Mass Fraction", 18, QuantityType.GAS, ExSpec.class),
	SPEC_VOLUME_FRACTION("Volume Fraction", 28, QuantityType.GAS, ExSpec.class),
	SPEC_VISIBILITY("Visibility", 0, QuantityType.GAS, ExSpec.class),
	SPEC_SURFACE_DEPOSITION("Surface Deposition", 14, QuantityType.SOLID, ExSpec.class),
	SPEC_MASS_FLUX_X("Mass Flux X", 45, QuantityType.GAS, ExSpec.class),
	SPEC_MASS_FLUX_Y("Mass Flux Y", 45, QuantityType.GAS, ExSpec.class),
	SPEC_MASS_FLUX_Z("Mass Flux Z", 45, QuantityType.GAS, ExSpec.class),

	// of HVAC ducts and nodes
	HVAC_DUCT_DENSITY("Duct Density", 4, QuantityType.HVAC_DUCT, HvacDuct.class),
	HVAC_DUCT_MASS_FLOW("Duct Mass Flow", 38, QuantityType.HVAC_DUCT, HvacDuct.class),
	HVAC_DUCT_TEMPERATURE("Duct Temperature", 1, QuantityType.HVAC_DUCT, HvacDuct.class),
	HVAC_DUCT_VELOCITY("Duct Velocity", 8, QuantityType.HVAC_DUCT, HvacDuct.class),
	HVAC_DUCT_VOLUME_FLOW("Duct Volume Flow", 24, QuantityType.HVAC_DUCT, HvacDuct.class),
	HVAC_NODE_DENSITY("Node Density", 4, QuantityType.HVAC_NODE, HvacNode.class),
	HVAC_NODE_PRESSURE("Node Pressure", 7, QuantityType.HVAC_NODE, HvacNode.class),
	HVAC_NODE_TEMPERATURE("Node Temperature", 1, QuantityType.HVAC_NODE, HvacNode.class),
	/** The pressure of the first node less that of the second. */
	HVAC_NODE_PRESSURE_DIFFERENCE("Node Pressure Difference", 7, QuantityType.HVAC_NODE, HvacNode.class, HvacNode.class);

	private final String d_desc;
	/** The type of each object the quantity is taken of, in order. */
	private final Class<?>[] d_argTypes;

	/** The unit type of its values (see {@link eltabex.unitsystem.UnitSystem}). */
	public final int unitType;
	/** Where FDS measures it. */
	public final QuantityType quantityType;
	/** The type of each object the quantity is taken of, in order. Not to be changed. */
	public final Class<?>[] requiredTypes;
	/** The outputs it can be written to: a mask of QuantityUtil's OUT_ bits and statistics bits. */
	public final int outputTypes;
	/** The text the user is shown for the quantity. */
	public final String name;
	/**
	 * The kind of object a quantity taken of objects is grouped under (e.g.
	 * "Species", "HVAC Duct"); null for one taken of none.
	 */
	public final String category;
	/**
	 * Whether FDS computes it only when a combustion reaction (REAC, the
	 * mixture fraction model) is defined: the heat release, the mixture
	 * fraction, and the smoke (soot) that obscures.
	 */
	public final boolean mixFracOnly;

	private Quantity(String desc, int unitType, QuantityType quantityType, Class<?>... argTypes) {
		// Translated once, when the enum is loaded; name and getDescription give this same text.
		d_desc = Intl.intl(desc);
		d_argTypes = argTypes;
		this.unitType = unitType;
		this.quantityType = quantityType;
		// requiredTypes and d_argTypes are the same array, which is why it must never be changed.
		requiredTypes = argTypes;
		// The outputs are derived from where FDS measures the quantity, not from the individual
		// quantity.
		outputTypes = QuantityUtil.outputTypesOf(quantityType);
		name = d_desc;
		// Uses name(), the constant's identifier, not the name field, which holds translated text.
		mixFracOnly = needsReaction(name());
		// Species quantities are grouped under "Species"; others under the text of their quantity
		// type, e.g. the HVAC duct and node types.
		category = argTypes.length == 0 ? null
				: argTypes[0] == ExSpec.class ? Intl.intl("Species") : quantityType.toString();
	}

	/** Whether the quantity of the name exists only with a reaction (see {@link #mixFracOnly}). */
	private static boolean needsReaction(String quantityName) {
		// The cases must match the constants' identifiers exactly. If a constant is renamed and
		// this list is not, its mixFracOnly silently becomes false.
		switch (quantityName) {
		case "HRR":
		case "HRRPUV":
		case "HRRPUA":
		case "MIXTURE_FRACTION":
		case "EXTINCTION_COEFFICIENT":
		case "VISIBILITY":
		case "PATH_OBSCURATION":
		case "ASPIRATION":
			return true;
		default:
			return false;
		}
	}

	/** The number of objects the quantity is taken of. */
	public int getNumArgs() {
		return d_argTypes.length;
	}

	/** The text the user is shown for the quantity. */
	String getDescription() {
		return d_desc;
	}

	/** Whether the object can be the quantity's argument of the index. */
	boolean isValidArg(int argIndex, IPyroObject obj) {
		// An index past the arguments gives false rather than an exception. isInstance is false
		// for null, so no argument may be null.
		return argIndex < d_argTypes.length && d_argTypes[argIndex].isInstance(obj);
	}

	/**
	 * The quantity itself, for a quantity taken of no object.
	 *
	 * @throws IllegalStateException when the quantity needs objects
	 */
	public IQuantity create() {
		// Quantities taken of objects can only be made with create(IPyroObject...).
		if (d_argTypes.length > 0)
			throw new IllegalStateException(name() + " is taken of " + d_argTypes.length + " object(s)");
		return new StaticQuantity(this);
	}

	/**
	 * The quantity taken of the objects, one for each of its arguments.
	 *
	 * @throws IllegalArgumentException when the objects are not as many as the
	 *         arguments, or one is not of its argument's type
	 */
	public ObjectQuantity create(IPyroObject... objects) {
		// The count is checked before the types. E.g. HVAC_NODE_PRESSURE_DIFFERENCE needs exactly
		// two nodes, in order, and gives the first's pressure less the second's.
		if (objects.length != d_argTypes.length)
			throw new IllegalArgumentException(name() + " is taken of " + d_argTypes.length + " object(s), not "
					+ objects.length);
		for (int i = 0; i < objects.length; i++)
			if (!isValidArg(i, objects[i]))
				throw new IllegalArgumentException(objects[i] + " cannot be argument " + i + " of " + name());
		// The ObjectQuantity copies the array, so the caller's varargs array can be reused.
		return new ObjectQuantity(this, objects);
	}
}
