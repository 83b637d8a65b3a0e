package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The fire of a surface: the fuel it releases, given as a heat release rate
 * per area (HRRPUA) or a mass loss rate per area (MLRPUA), which the fire
 * reaches over time by TAU_Q or RAMP_Q; and how water puts it out
 * (E_COEFFICIENT). Burning needs the model's reaction. Immutable.
 */
public class HeatRelease implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The unit of E_COEFFICIENT. */
	private static final Unit E_COEFFICIENT_UNIT = Unit.valueOf("m^2/(kg*s)");

	/** How the rate of the fire is given, its value and its time function. */
	public static abstract class RateType implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The full rate. */
		public final UnitDouble val;
		/** How the rate is reached over time (TAU_Q, RAMP_Q); never null. */
		public final TimeFunction<?> func;

		RateType(UnitDouble val, TimeFunction<?> func, int unitType)
		{
			// A null value, or one whose unit doesn't match the type, is rejected. That keeps val
			// non-null for equals and hashCode.
			if(val == null || !val.isCompatible(SIUS.unit(unitType)))
				throw new IllegalArgumentException("Bad rate for " + getClass().getSimpleName() + ": " + val);
			this.val = val;
			// A null function becomes FDS's default, so func is never null.
			this.func = func == null ? TimeFunction.newDefault() : func;
		}

		@Override
		public boolean equals(Object o)
		{
			// The classes are compared with getClass, so an HRRType and an MLRType with equal
			// values are never equal. The class name enters the hash to match.
			if(o == null || o.getClass() != getClass())
				return false;
			RateType other = (RateType)o;
			return val.equals(other.val) && func.equals(other.func);
		}

		@Override
		public int hashCode()
		{ return (getClass().getName().hashCode() * 31 + val.hashCode()) * 31 + func.hashCode(); }
	}

	/** The heat release rate per area (HRRPUA, kW/m&sup2;). */
	public static class HRRType extends RateType
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @param hrrpua the heat release rate per area
		 * @param func how it is reached; null for FDS's default
		 */
		public HRRType(UnitDouble hrrpua, TimeFunction<?> func)
		{ super(hrrpua, func, 22); }
	}

	/** The mass loss rate of fuel per area (MLRPUA, kg/(m&sup2;&middot;s)). */
	public static class MLRType extends RateType
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @param mlrpua the mass loss rate per area
		 * @param func how it is reached; null for FDS's default
		 */
		public MLRType(UnitDouble mlrpua, TimeFunction<?> func)
		{ super(mlrpua, func, 45); }
	}

	/** The rate of the fire. */
	public final RateType d_rate;
	/**
	 * How fast water suppresses the fire (E_COEFFICIENT, m&sup2;/(kg&middot;s));
	 * null when not given (no suppression).
	 */
	public final UnitDouble d_eCoefficient;

	/**
	 * @param rate the rate of the fire
	 * @param eCoefficient E_COEFFICIENT; null when not given
	 */
	public HeatRelease(RateType rate, UnitDouble eCoefficient)
	{
		if(rate == null)
			throw new IllegalArgumentException("A fire needs its rate");
		// E_COEFFICIENT is optional. When it is given, its unit must be compatible with
		// m&sup2;/(kg&middot;s), or the constructor throws.
		if(eCoefficient != null && !eCoefficient.isCompatible(E_COEFFICIENT_UNIT))
			throw new IllegalArgumentException("Bad E_COEFFICIENT: " + eCoefficient);
		d_rate = rate;
		d_eCoefficient = eCoefficient;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof HeatRelease))
			return false;
		HeatRelease other = (HeatRelease)o;
		// The rate comparison is class-strict, as in RateType.equals. The coefficient may be null
		// on either side.
		return d_rate.equals(other.d_rate) && theUtil.equal(d_eCoefficient, other.d_eCoefficient);
	}

	@Override
	public int hashCode()
	{ return 31 * d_rate.hashCode() + theUtil.hashCode(d_eCoefficient); }
}
