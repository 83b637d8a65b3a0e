package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Collection;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A thermocouple: a device measuring the temperature of a bead heated by the
 * gas around it (QUANTITY='THERMOCOUPLE'). The bead's properties are written
 * as a PROP record of the thermocouple's own (BEAD_DIAMETER, BEAD_EMISSIVITY,
 * BEAD_DENSITY, BEAD_SPECIFIC_HEAT); a null property takes FDS's default.
 */
public class Thermocouple extends GasPointMeasurer
{
	/**
	 * Each bead property may be null, and then FDS's default is used. The fields are final, so the
	 * bead cannot change after construction.
	 */
	public Thermocouple(String name, UnitDouble beadDiameter, Double beadEmissivity,
			UnitDouble beadDensity, UnitDouble beadSpecificHeat, FreePointLoc loc)
	{
		super(name, Quantity.THERMOCOUPLE.create(), loc);
		d_beadDiameter = beadDiameter;
		d_beadEmissivity = beadEmissivity;
		d_beadDensity = beadDensity;
		d_beadSpecificHeat = beadSpecificHeat;
	}

	/** A DEVC record, and a PROP record for the bead. */
	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{
		// The superclass's record types come first, then PROP for the bead.
		super.getCustomFDSTypes(types);
		types.add("PROP");
	}

	/** BEAD_DIAMETER, or null for FDS's default. */
	public UnitDouble getBeadDiameter()
	{ return d_beadDiameter; }

	/** BEAD_EMISSIVITY, or null for FDS's default. */
	public Double getBeadEmissivity()
	{ return d_beadEmissivity; }

	/** BEAD_DENSITY, or null for FDS's default. */
	public UnitDouble getBeadDensity()
	{ return d_beadDensity; }

	/** BEAD_SPECIFIC_HEAT, or null for FDS's default. */
	public UnitDouble getBeadSpecificHeat()
	{ return d_beadSpecificHeat; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		// The cast needs super.equals to have accepted only a Thermocouple. All four bead
		// properties must match.
		Thermocouple other = (Thermocouple)o;
		return theUtil.equal(d_beadDiameter, other.d_beadDiameter) &&
				theUtil.equal(d_beadEmissivity, other.d_beadEmissivity) &&
				theUtil.equal(d_beadDensity, other.d_beadDensity) &&
				theUtil.equal(d_beadSpecificHeat, other.d_beadSpecificHeat);
	}

	/**
	 * Hashes only the superclass part, so the hash agrees with equals whatever the bead.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	/**
	 * A brighter orange than the layer device, so the two can be told apart.
	 */
	@Override
	protected Color getColor()
	{ return s_color; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.ORANGE.brighter();

	private final UnitDouble d_beadDiameter;
	private final Double d_beadEmissivity;
	private final UnitDouble d_beadDensity;
	private final UnitDouble d_beadSpecificHeat;

	private static final long serialVersionUID = 1L;
}
