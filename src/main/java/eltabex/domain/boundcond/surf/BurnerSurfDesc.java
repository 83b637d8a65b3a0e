package eltabex.domain.boundcond.surf;

import eltabex.unitsystem.SIUS;

/**
 * A burner: a surface without layers releasing fuel at the rate of its fire
 * ({@link HeatRelease}: HRRPUA or MLRPUA, reached over time by TAU_Q or
 * RAMP_Q). It may inject particles. Burning needs the model's reaction.
 * <p>
 * Burners of models saved before version 56 also held a temperature
 * regulation, which FDS no longer takes on a burner; it is kept, unused, for
 * the model reader to move it to the surface's custom parameters and its ramps
 * to the additional records ({@link #getVestigialTempRegData()}). Immutable
 * but for its parts following the model objects they refer to.
 */
public class BurnerSurfDesc extends APartsSurfDesc
{
	private static final long serialVersionUID = 1L;

	/** The fire. */
	public final HeatRelease d_heatRelease;
	/** The particles injected; never null. */
	public final ParticleInjection d_partInj;

	/** A burner of 1000 kW/m&sup2;, reached in FDS's default way, injecting no particles. */
	public BurnerSurfDesc()
	{ this(new HeatRelease(new HeatRelease.HRRType(SIUS.newud(1000, 22), null), null), null); }

	/**
	 * @param heatRelease the fire
	 * @param partInj the particles injected; null for none
	 */
	public BurnerSurfDesc(HeatRelease heatRelease, ParticleInjection partInj)
	{
		if(heatRelease == null)
			throw new IllegalArgumentException("A burner needs its fire");
		d_heatRelease = heatRelease;
		d_partInj = partInj == null ? new ParticleInjection() : partInj;
		d_tempReg = TempRegulation.legacyDefaultTR();
	}

	/**
	 * The temperature regulation the burner held in a model saved before
	 * version 56; the legacy default one otherwise. It plays no part in the
	 * burner's physics (nor in its equality).
	 */
	public TempRegulation getVestigialTempRegData()
	{ return d_tempReg; }

	@Override
	Object[] getParts()
	{ return new Object[] { d_partInj }; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof BurnerSurfDesc))
			return false;
		BurnerSurfDesc other = (BurnerSurfDesc)o;
		return d_heatRelease.equals(other.d_heatRelease) && d_partInj.equals(other.d_partInj);
	}

	@Override
	public int hashCode()
	{ return 31 * d_heatRelease.hashCode() + d_partInj.hashCode(); }

	/** The temperature regulation of old models (see {@link #getVestigialTempRegData()}). */
	private final TempRegulation d_tempReg;
}
