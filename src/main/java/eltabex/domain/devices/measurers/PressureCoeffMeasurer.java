package eltabex.domain.devices.measurers;

import java.util.Collection;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A device measuring the pressure coefficient at a solid surface
 * (QUANTITY='PRESSURE COEFFICIENT'). The velocity the coefficient is relative
 * to is written in a PROP record of the device's own
 * (CHARACTERISTIC_VELOCITY).
 */
public class PressureCoeffMeasurer extends SolidPointMeasurer
{
	/**
	 * @param characteristicVelocity CHARACTERISTIC_VELOCITY, or null for
	 *        FDS's default
	 */
	public PressureCoeffMeasurer(String name, UnitDouble characteristicVelocity, AttachedPointLoc loc)
	{
		// The quantity is fixed; only the characteristic velocity varies.
		super(name, Quantity.PRESSURE_COEFFICIENT.create(), loc);
		d_charVelocity = characteristicVelocity;
	}

	/** A DEVC record, and a PROP record for the characteristic velocity. */
	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{
		// The superclass's record types come first, then PROP for the characteristic velocity.
		super.getCustomFDSTypes(types);
		types.add("PROP");
	}

	/** CHARACTERISTIC_VELOCITY, or null for FDS's default. */
	public UnitDouble getCharacteristicVelocity()
	{ return d_charVelocity; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		// The cast needs super.equals to have accepted only a PressureCoeffMeasurer.
		return super.equals(o) && theUtil.equal(d_charVelocity, ((PressureCoeffMeasurer)o).d_charVelocity);
	}

	/**
	 * Hashes only the superclass part, so the hash agrees with equals whatever the velocity.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private final UnitDouble d_charVelocity;

	private static final long serialVersionUID = 1L;
}
