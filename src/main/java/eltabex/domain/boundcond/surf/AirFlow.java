package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The flow of gas a surface drives through itself: its rate ({@link Rate}: a
 * normal velocity, a volume flow, a total mass flux, or mass fluxes of
 * species), the tangential velocity of the gas leaving it (VEL_T), the
 * species it carries, and the profile of the velocity across the surface
 * (PROFILE). Which way the flow goes is up to the surface holding it: a
 * supply blows its rate into the model, an exhaust draws it out, a general
 * surface gives it with FDS's signs. Immutable.
 */
public class AirFlow implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How much flows: the kind of rate, how it is reached over time, the
	 * tangential velocity and the species carried.
	 */
	public static abstract class Rate implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The velocity along the surface's first tangential direction (VEL_T(1)); 0 for none. */
		public final UnitDouble tanVelU;
		/** The velocity along the surface's second tangential direction (VEL_T(2)); 0 for none. */
		public final UnitDouble tanVelV;
		/** How the rate is reached over time (TAU_V, RAMP_V); never null. */
		public final TimeFunction<?> func;
		/**
		 * The species carried: their mass fractions in the gas, or for
		 * {@link ExSpecMassFlux} their mass fluxes; never null.
		 */
		public final SpecInjList specInj;

		Rate(UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func, SpecInjList specInj,
				SpecInjList.InjType injType)
		{
			// This runs before the null default, so a null or empty list is accepted with any
			// kind. Only a non-empty list must match the kind: mass fractions for value rates,
			// mass fluxes for ExSpecMassFlux.
			if(specInj != null && !specInj.isEmpty() && specInj.injType != injType)
				throw new IllegalArgumentException("The species of a " + getClass().getSimpleName()
						+ " are given by " + injType);
			// A null tangential velocity becomes 0, so hasTanVel, equals and hashCode never see
			// null.
			this.tanVelU = checkVelocity(tanVelU);
			this.tanVelV = checkVelocity(tanVelV);
			// A null function becomes the default one. ExSpecMassFlux depends on this, since it
			// accepts a null function.
			this.func = func == null ? TimeFunction.newDefault() : func;
			this.specInj = specInj == null ? new SpecInjList() : specInj;
		}

		private static UnitDouble checkVelocity(UnitDouble vel)
		{
			if(vel == null)
				return SIUS.newud(0, 8);
			if(!vel.isCompatible(SIUS.unit(8)))
				throw new IllegalArgumentException("Not a velocity: " + vel);
			return vel;
		}

		/** Whether the gas leaving the surface has a tangential velocity. */
		public boolean hasTanVel()
		{ return tanVelU.getValueNoUnit() != 0 || tanVelV.getValueNoUnit() != 0; }

		@Override
		public boolean equals(Object o)
		{
			// The classes are compared with getClass, not instanceof. A NormalVel and a VolumeFlux
			// with equal fields are therefore never equal.
			if(o == null || o.getClass() != getClass())
				return false;
			Rate other = (Rate)o;
			return tanVelU.equals(other.tanVelU) && tanVelV.equals(other.tanVelV) && func.equals(other.func)
					&& specInj.equals(other.specInj);
		}

		@Override
		public int hashCode()
		{
			// The class name enters the hash to match the class check in equals.
			int h = getClass().getName().hashCode() * 31 + tanVelU.hashCode();
			h = h * 31 + tanVelV.hashCode();
			return (h * 31 + func.hashCode()) * 31 + specInj.hashCode();
		}
	}

	/** A rate given by one value, with the species carried given by mass fractions. */
	public static abstract class ValueRate extends Rate
	{
		private static final long serialVersionUID = 1L;

		/** The rate. */
		public final UnitDouble val;

		ValueRate(UnitDouble val, int unitType, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func,
				SpecInjList specInj)
		{
			super(tanVelU, tanVelV, func, specInj, SpecInjList.InjType.MASS_FRACTION);
			// This check runs after super, so for a bad species kind the species error is the one
			// thrown. A null value is rejected, so val is never null in equals or hashCode.
			if(val == null || !val.isCompatible(SIUS.unit(unitType)))
				throw new IllegalArgumentException("Bad rate for " + getClass().getSimpleName() + ": " + val);
			this.val = val;
		}

		@Override
		public boolean equals(Object o)
		{ return super.equals(o) && val.equals(((ValueRate)o).val); }

		@Override
		public int hashCode()
		{ return super.hashCode() * 31 + val.hashCode(); }
	}

	/** The velocity normal to the surface (VEL, m/s). */
	public static class NormalVel extends ValueRate
	{
		private static final long serialVersionUID = 1L;

		public NormalVel(UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func,
				SpecInjList specInj)
		{ super(val, 8, tanVelU, tanVelV, func, specInj); }
	}

	/** The volume flow through the whole surface (VOLUME_FLOW, m&sup3;/s). */
	public static class VolumeFlux extends ValueRate
	{
		private static final long serialVersionUID = 1L;

		public VolumeFlux(UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func,
				SpecInjList specInj)
		{ super(val, 24, tanVelU, tanVelV, func, specInj); }
	}

	/** The total mass flux (MASS_FLUX_TOTAL, kg/(m&sup2;&middot;s)); FDS takes it out of the model only. */
	public static class TotalMassFlux extends ValueRate
	{
		private static final long serialVersionUID = 1L;

		public TotalMassFlux(UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func,
				SpecInjList specInj)
		{ super(val, 45, tanVelU, tanVelV, func, specInj); }
	}

	/**
	 * The mass flux of each species (SPEC_ID, MASS_FLUX). FDS ramps these
	 * per species (TAU_MF, RAMP_MF), so the rate's own time function is
	 * FDS's default.
	 */
	public static class ExSpecMassFlux extends Rate
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @throws IllegalArgumentException when the function isn't the default
		 *         one, or the species aren't given by mass fluxes
		 */
		public ExSpecMassFlux(UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func, SpecInjList specInj)
		{
			super(tanVelU, tanVelV, func, specInj, SpecInjList.InjType.MASS_FLUX);
			// This compares this.func, after the null default, so a null function passes. Any
			// function not equal to the default is rejected, even one that ramps alike.
			if(!this.func.equals(TimeFunction.newDefault()))
				throw new IllegalArgumentException("Species mass fluxes are ramped per species");
		}
	}

	/** How the velocity varies across the surface (PROFILE). */
	public static abstract class Profile implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Profiles without fields are equal exactly when their classes match. Any two UniformProf
		 * instances are therefore equal.
		 */
		@Override
		public boolean equals(Object o)
		{ return o != null && o.getClass() == getClass(); }

		@Override
		public int hashCode()
		{ return getClass().getName().hashCode(); }
	}

	/** The same velocity over the whole surface: FDS's default ("top hat"). */
	public static class UniformProf extends Profile
	{
		private static final long serialVersionUID = 1L;
	}

	/** A parabola, zero at the edges of the vent (PROFILE='PARABOLIC'). */
	public static class ParabolicProf extends Profile
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The wind of the atmospheric boundary layer (PROFILE='ATMOSPHERIC'): the
	 * velocity given is that at the reference height above the ground (Z0),
	 * and varies with the height z as (z/Z0)^PLE.
	 */
	public static class AtmosphericProf extends Profile
	{
		private static final long serialVersionUID = 1L;

		/** The reference height Z0 (FDS's default: 10 m), measured from the ground level. */
		public final UnitDouble d_origin;
		/** The power law exponent PLE (FDS's default: 0.3). */
		public final double d_ple;

		public AtmosphericProf(UnitDouble origin, double ple)
		{
			// Z0 must be given and have the checked unit. PLE is not range-checked.
			if(origin == null || !origin.isCompatible(SIUS.unit(0)))
				throw new IllegalArgumentException("Bad Z0: " + origin);
			d_origin = origin;
			d_ple = ple;
		}

		@Override
		public boolean equals(Object o)
		{
			// super.equals has already required the same class, so the cast cannot fail.
			if(!super.equals(o))
				return false;
			AtmosphericProf other = (AtmosphericProf)o;
			return d_origin.equals(other.d_origin) && Double.compare(d_ple, other.d_ple) == 0;
		}

		@Override
		public int hashCode()
		{ return (super.hashCode() * 31 + d_origin.hashCode()) * 31 + Double.hashCode(d_ple); }
	}

	/** How much flows. */
	public final Rate d_rate;
	/** The velocity profile across the surface; never null. */
	public final Profile d_profile;

	/**
	 * @param rate how much flows
	 * @param profile the velocity profile; null for the uniform one
	 */
	public AirFlow(Rate rate, Profile profile)
	{
		if(rate == null)
			throw new IllegalArgumentException("A flow needs its rate");
		d_rate = rate;
		// A null profile becomes uniform, so isNone can test d_profile's class without a null
		// check.
		d_profile = profile == null ? new UniformProf() : profile;
	}

	/** No flow: a normal velocity of 0, uniform, carrying nothing. */
	public static AirFlow newNone()
	{ return new AirFlow(new NormalVel(SIUS.newud(0, 8), null, null, null, null), null); }

	/**
	 * Whether nothing flows: a normal velocity of 0 (reached in FDS's
	 * default way), uniform, carrying nothing (see {@link #newNone()}).
	 */
	public boolean isNone()
	{
		// Every condition must hold. For example, a zero NormalVel with a 1 m/s tangential
		// velocity is not none, and neither is a zero VolumeFlux. The value is compared with ==,
		// so -0.0 counts as zero.
		return d_rate instanceof NormalVel && ((NormalVel)d_rate).val.getValueNoUnit() == 0 && !d_rate.hasTanVel()
				&& d_rate.specInj.isEmpty() && d_rate.func.equals(TimeFunction.newDefault())
				&& d_profile instanceof UniformProf;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof AirFlow))
			return false;
		AirFlow other = (AirFlow)o;
		return d_rate.equals(other.d_rate) && theUtil.equal(d_profile, other.d_profile);
	}

	@Override
	public int hashCode()
	{ return 31 * d_rate.hashCode() + theUtil.hashCode(d_profile); }
}
