package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The particles a surface injects into the flow: the particle (PART_ID), how
 * many are inserted per cell of the surface (NPPC) and how often (DT_INSERT),
 * and for particles with mass their mass flux (PARTICLE_MASS_FLUX), reached
 * over time by TAU_PART or RAMP_PART. The values don't change; the particle
 * follows its replacement in the model, and is cleared when it goes.
 */
public class ParticleInjection implements Serializable, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** FDS's interval between insertions: 0.01 s. */
	private static final UnitDouble DEF_DT_INSERT = SIUS.newud(0.01, 2);

	/** No particles injected. */
	public ParticleInjection()
	{ this(null, 1, null, null); }

	/**
	 * @param particle the particle injected; null for none
	 * @param particlesPerCell NPPC (at least 1)
	 * @param massFlux PARTICLE_MASS_FLUX and its time function; null when
	 *        not given
	 * @param dtInsert DT_INSERT; null for FDS's default
	 * @throws IllegalArgumentException when a value is out of range
	 */
	public ParticleInjection(Particle particle, int particlesPerCell, TimeBasedValue<UnitDouble> massFlux,
			UnitDouble dtInsert)
	{
		// 0 and negative counts are rejected.
		if(particlesPerCell < 1)
			throw new IllegalArgumentException("NPPC must be at least 1");
		// A mass flux with a null value is rejected as well as one whose unit doesn't match.
		if(massFlux != null && (massFlux.val == null || !massFlux.val.isCompatible(SIUS.unit(45))))
			throw new IllegalArgumentException("Bad PARTICLE_MASS_FLUX: " + massFlux);
		// The negated test rejects 0, negative values and NaN; for example, 0 s fails and 0.01 s
		// passes.
		if(dtInsert != null && (!dtInsert.isCompatible(SIUS.unit(2)) || !(dtInsert.getValueNoUnit() > 0)))
			throw new IllegalArgumentException("Bad DT_INSERT: " + dtInsert);
		d_particle = particle;
		d_particlesPerCell = particlesPerCell;
		d_massFlux = massFlux;
		// d_dtInsert is never null: a null argument stores the default of 0.01 s.
		d_dtInsert = dtInsert == null ? DEF_DT_INSERT : dtInsert;
	}

	/** The particle injected (PART_ID); null when none is. */
	public Particle getParticle()
	{ return d_particle; }

	/** NPPC. */
	public int getParticlesPerCell()
	{ return d_particlesPerCell; }

	/** PARTICLE_MASS_FLUX and its time function (TAU_PART, RAMP_PART); null when not given. */
	public TimeBasedValue<UnitDouble> getMassFlux()
	{ return d_massFlux; }

	/** DT_INSERT. */
	public UnitDouble getDtInsert()
	{ return d_dtInsert; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof ParticleInjection))
			return false;
		ParticleInjection other = (ParticleInjection)o;
		// without particles, the other values say nothing
		if(d_particle == null || other.d_particle == null)
			return d_particle == other.d_particle;
		return d_particle.equals(other.d_particle) && d_particlesPerCell == other.d_particlesPerCell
				&& theUtil.equal(d_massFlux, other.d_massFlux) && d_dtInsert.equals(other.d_dtInsert);
	}

	@Override
	public int hashCode()
	{
		// Matches equals: every injection without a particle hashes to 0.
		if(d_particle == null)
			return 0;
		return ((d_particle.hashCode() * 31 + d_particlesPerCell) * 31 + theUtil.hashCode(d_massFlux)) * 31
				+ d_dtInsert.hashCode();
	}

	//
	// The particle as dependency: a removed particle is no longer injected
	//

	@Override
	public void takeDepSnapshot(DepList list)
	{ list.add(DLink.WEAK, d_particle); }

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		if(dep instanceof Particle)
			Util.keepIfNullOr(candidates, Particle.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// A null dependency never matches, even when there is no particle.
		if(dep == null || dep != d_particle)
			return EmptyTask.INSTANCE;
		// A null replacement clears the particle. Equality and hash follow the particle, so both
		// change with it.
		return new AReplaceRefTask<Particle>(d_particle, replacement)
		{
			@Override
			protected void set(Particle value)
			{ d_particle = value; }
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	/** The particle; null for none. Changes only to follow the model's particles. */
	private Particle d_particle;
	private final int d_particlesPerCell;
	/** Null when not given. */
	private final TimeBasedValue<UnitDouble> d_massFlux;
	private final UnitDouble d_dtInsert;
}
