package eltabex.domain.devices.sprayers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.NonSI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * How a nozzle or sprinkler sprays, written in the PROP record its DEVC refers
 * to: the particles sprayed (PART_ID), the flow ({@link FlowRate}: FLOW_RATE,
 * MASS_FLOW_RATE, or K_FACTOR with OPERATING_PRESSURE, and PRESSURE_RAMP,
 * FLOW_RAMP) and the jets the spray is made of ({@link Jet}: one jet is
 * SPRAY_ANGLE with PARTICLE_VELOCITY or ORIFICE_DIAMETER; several make a
 * SPRAY_PATTERN_TABLE).
 */
public class SprayModel extends NamedPyroObject implements IDeviceModel, IDirectDependent
{
	/**
	 * @param particle the particles sprayed (PART_ID)
	 * @param jets at least one
	 */
	public SprayModel(String name, Particle particle, FlowRate flowRate, List<Jet> jets)
	{
		super(name);
		d_particle = particle;
		d_flowRate = flowRate;
		// Copied, so later changes to the caller's list do not reach the model; jets are
		// immutable, so they can be shared.
		d_jets = new ArrayList<Jet>(jets);
		// Starts empty rather than null, because equals compares it without a null check.
		d_customProps = CustomFDSProps.EMPTY;
	}

	/** The particles sprayed (PART_ID). */
	public Particle getParticle()
	{ return d_particle; }

	/**
	 * Every setter fires changedEvt so listeners see the change; setting the same value fires it
	 * too.
	 */
	public void setParticle(Particle particle)
	{
		d_particle = particle;
		changedEvt();
	}

	public FlowRate getFlowRate()
	{ return d_flowRate; }

	public void setFlowRate(FlowRate flowRate)
	{
		d_flowRate = flowRate;
		changedEvt();
	}

	/** The jets, at least one. */
	public List<Jet> getJets()
	{ return Collections.unmodifiableList(d_jets); }

	public void setJets(List<Jet> jets)
	{
		// Copied for the same reason as in the constructor; getJets only hands out a read-only
		// view of it.
		d_jets = new ArrayList<Jet>(jets);
		changedEvt();
	}

	/** A description the user keeps with the model (written as the PROP's FYI). */
	public String getFYI()
	{ return d_fyi == null ? "" : d_fyi; }

	public void setFYI(String msg)
	{
		d_fyi = msg;
		changedEvt();
	}

	/**
	 * The group key is ignored: the model keeps one set of custom props for every key.
	 */
	@Override
	public CustomFDSProps getCustomFDSProps(String gkey)
	{ return d_customProps; }

	@Override
	public void setCustomFDSProps(String gkey, CustomFDSProps props)
	{
		d_customProps = props;
		changedEvt();
	}

	/** Equal to a model of the same name spraying the same. */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		// The cast below relies on super.equals having returned false for anything that is not a
		// SprayModel. The FYI is not compared, so models that differ only in their description are
		// equal.
		if(!super.equals(o))
			return false;
		SprayModel other = (SprayModel)o;
		return theUtil.equal(d_particle, other.d_particle) &&
				theUtil.equal(d_flowRate, other.d_flowRate) &&
				d_jets.equals(other.d_jets) &&
				d_customProps.equals(other.d_customProps);
	}

	/**
	 * Hashes only what the superclass hashes, so the setters here never change the hash of a model
	 * held in a hash set.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	@Override
	public Object clone()
	{
		SprayModel copy = (SprayModel)super.clone();
		// Gives the copy its own list, so the two models never share one; particle and flow rate
		// stay shared, and the flow rate is immutable.
		copy.d_jets = new ArrayList<Jet>(d_jets);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: the particles, which must be replaced
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{ deps.add(DLink.REQUIRED, d_particle); }

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// The particle is the only dependency. Candidates are narrowed to Particles so the
		// replacement task's set receives one.
		if(dep == d_particle)
			candidates.removeIf(c -> !(c instanceof Particle));
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// Any other object is not a dependency, so there is nothing to replace.
		if(dep != d_particle)
			return EmptyTask.INSTANCE;
		// Replacing goes through setParticle so that a change event fires.
		return new AReplaceRefTask<Particle>(dep, replacement)
		{
			@Override
			protected void set(Particle particle)
			{ setParticle(particle); }
		};
	}

	/**
	 * Nothing here depends on the particle's contents, so its changes need no update.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Flow rates
	// =========================================================================

	/**
	 * How much is sprayed. Each kind may vary in time with a ramp of the
	 * fraction of the flow (FLOW_RAMP, null for none). Immutable.
	 */
	public static abstract class FlowRate implements Serializable
	{
		protected FlowRate(Ramp ramp)
		{ d_ramp = ramp; }

		@Override
		public boolean equals(Object o)
		{ return o != null && o.getClass() == getClass() && theUtil.equal(d_ramp, ((FlowRate)o).d_ramp); }

		@Override
		public int hashCode()
		{ return theUtil.hashCode(d_ramp); }

		/** FLOW_RAMP, or null for a steady flow. */
		public final Ramp d_ramp;

		private static final long serialVersionUID = 1L;
	}

	/** A volume flow of the liquid (FLOW_RATE, in L/min in FDS). */
	public static class VolumeFlowRate extends FlowRate
	{
		/**
		 * rate must not be null, because equals and hashCode call its methods.
		 */
		public VolumeFlowRate(UnitDouble rate, Ramp ramp)
		{
			super(ramp);
			d_rate = rate;
		}

		@Override
		public boolean equals(Object o)
		{ return super.equals(o) && d_rate.equals(((VolumeFlowRate)o).d_rate); }

		@Override
		public int hashCode()
		{ return 31 * super.hashCode() + d_rate.hashCode(); }

		/** FLOW_RATE. */
		public final UnitDouble d_rate;

		private static final long serialVersionUID = 1L;
	}

	/** A mass flow (MASS_FLOW_RATE, in kg/s). */
	public static class MassFlowRate extends FlowRate
	{
		/**
		 * rate must not be null, because equals and hashCode call its methods.
		 */
		public MassFlowRate(UnitDouble rate, Ramp ramp)
		{
			super(ramp);
			d_rate = rate;
		}

		@Override
		public boolean equals(Object o)
		{ return super.equals(o) && d_rate.equals(((MassFlowRate)o).d_rate); }

		@Override
		public int hashCode()
		{ return 31 * super.hashCode() + d_rate.hashCode(); }

		/** MASS_FLOW_RATE. */
		public final UnitDouble d_rate;

		private static final long serialVersionUID = 1L;
	}

	/**
	 * The flow of a nozzle at its operating pressure: K_FACTOR &times;
	 * &radic;OPERATING_PRESSURE.
	 */
	public static class PressurizedFlowRate extends FlowRate
	{
		/**
		 * @param opPressure OPERATING_PRESSURE (bar in FDS)
		 * @param kFactor K_FACTOR (L/min/bar&frac12; in FDS)
		 */
		public PressurizedFlowRate(UnitDouble opPressure, UnitDouble kFactor, Ramp ramp)
		{
			// Neither value may be null, because equals and hashCode call their methods.
			super(ramp);
			d_opPressure = opPressure;
			d_kFactor = kFactor;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!super.equals(o))
				return false;
			PressurizedFlowRate other = (PressurizedFlowRate)o;
			return d_opPressure.equals(other.d_opPressure) && d_kFactor.equals(other.d_kFactor);
		}

		@Override
		public int hashCode()
		{ return 31 * super.hashCode() + 7 * d_opPressure.hashCode() + d_kFactor.hashCode(); }

		/** OPERATING_PRESSURE. */
		public final UnitDouble d_opPressure;
		/** K_FACTOR. */
		public final UnitDouble d_kFactor;

		private static final long serialVersionUID = 1L;
	}

	/**
	 * The flow of a nozzle on a pipe whose pressure falls as more nozzles
	 * open: the pipe's pressure as a function of the number of open nozzles
	 * (PRESSURE_RAMP) gives the flow through K_FACTOR, the flow at the
	 * operating pressure being FLOW_RATE.
	 */
	public static class VaryingFlowRate extends FlowRate
	{
		/**
		 * @param pressureRamp PRESSURE_RAMP
		 * @param opPressure OPERATING_PRESSURE
		 * @param kFactor K_FACTOR
		 * @param rate FLOW_RATE, or null to take it from K_FACTOR
		 */
		public VaryingFlowRate(Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate, Ramp ramp)
		{
			// pressureRamp, opPressure and kFactor must not be null, because equals and hashCode
			// call their methods; only rate may be null.
			super(ramp);
			d_pressureRamp = pressureRamp;
			d_opPressure = opPressure;
			d_kFactor = kFactor;
			d_rate = rate;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!super.equals(o))
				return false;
			VaryingFlowRate other = (VaryingFlowRate)o;
			return d_pressureRamp.equals(other.d_pressureRamp) && d_opPressure.equals(other.d_opPressure) &&
					d_kFactor.equals(other.d_kFactor) && theUtil.equal(d_rate, other.d_rate);
		}

		/**
		 * OPERATING_PRESSURE and FLOW_RATE are left out, which still gives equal objects equal
		 * hashes.
		 */
		@Override
		public int hashCode()
		{ return 31 * super.hashCode() + 7 * d_pressureRamp.hashCode() + d_kFactor.hashCode(); }

		/** PRESSURE_RAMP. */
		public final Ramp d_pressureRamp;
		/** OPERATING_PRESSURE. */
		public final UnitDouble d_opPressure;
		/** K_FACTOR. */
		public final UnitDouble d_kFactor;
		/** FLOW_RATE, or null. */
		public final UnitDouble d_rate;

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Jets
	// =========================================================================

	/**
	 * One jet of the spray: the band of directions it covers, as latitudes
	 * from the nozzle's axis (0&deg; along it) and longitudes about it (null
	 * for all around), the speed of its particles (PARTICLE_VELOCITY) or the
	 * orifice they leave through (ORIFICE_DIAMETER), and its share of the flow.
	 * A spray of one jet is written as SPRAY_ANGLE; of several, as a
	 * SPRAY_PATTERN_TABLE (LAT1, LAT2, LON1, LON2, VELOCITY, MASS FLOW
	 * FRACTION). Immutable.
	 */
	public static class Jet implements Serializable
	{
		/** FDS's default jet: 60&deg; to 75&deg; from the axis all around, at 5 m/s. */
		public Jet()
		{
			// The whole flow (fraction 1.0) goes to this one jet, with its speed given and no
			// orifice.
			this(SIUS.newud(5, 8), null, 1.0,
					new UnitDouble(60, NonSI.DEGREE_ANGLE), new UnitDouble(75, NonSI.DEGREE_ANGLE));
		}

		/** A jet all around the axis. */
		public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble lat1, UnitDouble lat2)
		{ this(velocity, orificeDiam, flowFrac, null, null, lat1, lat2); }

		/**
		 * @param velocity PARTICLE_VELOCITY, or null when given by the orifice
		 * @param orificeDiam ORIFICE_DIAMETER, or null when given by the velocity
		 * @param flowFrac its share of the flow
		 * @param long1 the least longitude, or null for all around
		 * @param long2 the greatest longitude, or null for all around
		 * @param lat1 the least latitude
		 * @param lat2 the greatest latitude
		 */
		public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac,
				UnitDouble long1, UnitDouble long2, UnitDouble lat1, UnitDouble lat2)
		{
			// Either the velocity or the orifice diameter is expected to be null, as the parameter
			// docs say.
			d_velocity = velocity;
			d_orificeDiam = orificeDiam;
			d_flowFrac = flowFrac;
			d_long1 = long1;
			d_long2 = long2;
			d_lat1 = lat1;
			d_lat2 = lat2;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Jet))
				return false;
			Jet other = (Jet)o;
			return theUtil.equal(d_velocity, other.d_velocity) &&
					theUtil.equal(d_orificeDiam, other.d_orificeDiam) &&
					Double.compare(d_flowFrac, other.d_flowFrac) == 0 &&
					theUtil.equal(d_long1, other.d_long1) && theUtil.equal(d_long2, other.d_long2) &&
					theUtil.equal(d_lat1, other.d_lat1) && theUtil.equal(d_lat2, other.d_lat2);
		}

		@Override
		public int hashCode()
		{
			// Longitudes are left out; equal jets still hash equal.
			return theUtil.hashCode(d_velocity) + 31 * theUtil.hashCode(d_orificeDiam) +
					Double.hashCode(d_flowFrac) + 7 * theUtil.hashCode(d_lat1) + 11 * theUtil.hashCode(d_lat2);
		}

		/** PARTICLE_VELOCITY, or null. */
		public final UnitDouble d_velocity;
		/** ORIFICE_DIAMETER, or null. */
		public final UnitDouble d_orificeDiam;
		/** The share of the flow. */
		public final double d_flowFrac;
		/** The longitudes, or null for all around. */
		public final UnitDouble d_long1, d_long2;
		/** The latitudes. */
		public final UnitDouble d_lat1, d_lat2;

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private Particle d_particle;
	private FlowRate d_flowRate;
	private List<Jet> d_jets;
	/**
	 * Null until set; getFYI then gives an empty string.
	 */
	private String d_fyi;
	private CustomFDSProps d_customProps;

	private static final long serialVersionUID = 1L;
}
