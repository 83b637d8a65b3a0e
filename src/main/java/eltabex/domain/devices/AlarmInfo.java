package eltabex.domain.devices;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * The alarm of a measurement: the value at which the measuring device trips
 * (FDS DEVC SETPOINT) and how its on/off output follows (LATCH,
 * INITIAL_STATE: see {@link TripFlags}). Immutable.
 */
public final class AlarmInfo implements Serializable
{
	/**
	 * The setpoint must not be null: equals and hashCode call methods on it.
	 */
	public AlarmInfo(UnitDouble setpoint, int tripFlags)
	{
		this.setpoint = setpoint;
		this.tripFlags = tripFlags;
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof AlarmInfo))
			return false;
		AlarmInfo other = (AlarmInfo)o;
		// Setpoints compare with their units; the flags compare as a whole int.
		return setpoint.equals(other.setpoint) && tripFlags == other.tripFlags;
	}

	@Override
	public int hashCode()
	{ return 31 * setpoint.hashCode() + tripFlags; }

	// =========================================================================
	// Member Data
	// =========================================================================

	/** The value of the measurement at which the device trips (SETPOINT). */
	public final UnitDouble setpoint;

	/** How the output follows the trip: {@link TripFlags}. */
	public final int tripFlags;

	private static final long serialVersionUID = 1L;
}
