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
	DENSITY("Density"),
	TEMPERATURE("Temperature"),
	VELOCITY("Velocity"),
	U_VELOCITY("U-Velocity"),
	V_VELOCITY("V-Velocity"),
	W_VELOCITY("W-Velocity"),
	PRESSURE("Pressure"),
	HRRPUV("Heat Release Rate per Unit Volume"),
	ABSORPTION_COEFFICIENT("Absorption Coefficient"),
	CONDUCTIVITY("Conductivity"),
	DIVERGENCE("Divergence"),
	EXTINCTION_COEFFICIENT("Extinction Coefficient"),
	VISIBILITY("Visibility"),
	MIXTURE_FRACTION("Mixture Fraction"),
	INTEGRATED_INTENSITY("Integrated Intensity"),
	SPECIFIC_HEAT("Specific Heat"),
	VISCOSITY("Viscosity"),
	THERMOCOUPLE("Thermocouple"),
	TURBULENCE_RESOLUTION("Turbulence Resolution"),

	// whole domain, or devices of their own
	TIME("Time"),
	HRR("Heat Release Rate"),
	PATH_OBSCURATION("Path Obscuration"),
	LAYER_HEIGHT("Layer Height"),
	UPPER_TEMPERATURE("Upper Temperature"),
	LOWER_TEMPERATURE("Lower Temperature"),

	// solid phase (at boundaries)
	WALL_TEMPERATURE("Wall Temperature"),
	INSIDE_WALL_TEMPERATURE("Inside Wall Temperature"),
	BACK_WALL_TEMPERATURE("Back Wall Temperature"),
	ADIABATIC_SURFACE_TEMPERATURE("Adiabatic Surface Temperature"),
	GAUGE_HEAT_FLUX("Gauge Heat Flux"),
	NET_HEAT_FLUX("Net Heat Flux"),
	CONVECTIVE_HEAT_FLUX("Convective Heat Flux"),
	RADIATIVE_HEAT_FLUX("Radiative Heat Flux"),
	INCIDENT_HEAT_FLUX("Incident Heat Flux"),
	HEAT_TRANSFER_COEFFICIENT("Heat Transfer Coefficient"),
	PRESSURE_COEFFICIENT("Pressure Coefficient"),
	BURNING_RATE("Burning Rate"),
	WALL_THICKNESS("Wall Thickness"),
	NORMAL_VELOCITY("Normal Velocity"),
	RADIOMETER("Radiometer"),
	HRRPUA("Heat Release Rate per Unit Area"),
	/** FDS no longer has it: kept to read the models that used it. */
	MASS_LOSS("Mass Loss"),

	// of a species
	SPEC_DENSITY("Density", ExSpec.class),
	SPEC_MASS_FRACTION("Mass Fraction", ExSpec.class),
	SPEC_VOLUME_FRACTION("Volume Fraction", ExSpec.class),
	SPEC_VISIBILITY("Visibility", ExSpec.class),
	SPEC_SURFACE_DEPOSITION("Surface Deposition", ExSpec.class),
	SPEC_MASS_FLUX_X("Mass Flux X", ExSpec.class),
	SPEC_MASS_FLUX_Y("Mass Flux Y", ExSpec.class),
	SPEC_MASS_FLUX_Z("Mass Flux Z", ExSpec.class),

	// of HVAC ducts and nodes
	HVAC_DUCT_DENSITY("Duct Density", HvacDuct.class),
	HVAC_DUCT_MASS_FLOW("Duct Mass Flow", HvacDuct.class),
	HVAC_DUCT_TEMPERATURE("Duct Temperature", HvacDuct.class),
	HVAC_DUCT_VELOCITY("Duct Velocity", HvacDuct.class),
	HVAC_DUCT_VOLUME_FLOW("Duct Volume Flow", HvacDuct.class),
	HVAC_NODE_DENSITY("Node Density", HvacNode.class),
	HVAC_NODE_PRESSURE("Node Pressure", HvacNode.class),
	HVAC_NODE_TEMPERATURE("Node Temperature", HvacNode.class),
	/** The pressure of the first node less that of the second. */
	HVAC_NODE_PRESSURE_DIFFERENCE("Node Pressure Difference", HvacNode.class, HvacNode.class);

	private final String d_desc;
	/** The type of each object the quantity is taken of, in order. */
	private final Class<?>[] d_argTypes;

	private Quantity(String desc, Class<?>... argTypes) {
		d_desc = Intl.intl(desc);
		d_argTypes = argTypes;
	}

	/** The text the user is shown for the quantity. */
	String getDescription() {
		return d_desc;
	}

	/** Whether the object can be the quantity's argument of the index. */
	boolean isValidArg(int argIndex, IPyroObject obj) {
		return argIndex < d_argTypes.length && d_argTypes[argIndex].isInstance(obj);
	}

	/**
	 * The quantity itself, for a quantity taken of no object.
	 *
	 * @throws IllegalStateException when the quantity needs objects
	 */
	public IQuantity create() {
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
		if (objects.length != d_argTypes.length)
			throw new IllegalArgumentException(name() + " is taken of " + d_argTypes.length + " object(s), not "
					+ objects.length);
		for (int i = 0; i < objects.length; i++)
			if (!isValidArg(i, objects[i]))
				throw new IllegalArgumentException(objects[i] + " cannot be argument " + i + " of " + name());
		return new ObjectQuantity(this, objects);
	}
}
