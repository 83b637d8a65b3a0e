package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 * A supply vent: a surface through which a fan blows a flow into the model.
 * Its flow ({@link AirFlow}) gives how much goes in, as a positive normal
 * velocity, volume flow or species mass fluxes (FDS is given the velocity and
 * volume flow negated: into the model); its temperature regulation gives the
 * temperature of the air supplied (TMP_FRONT). It may inject particles, and
 * gives particles of the surface their shape. Immutable but for its parts
 * following the model objects they refer to.
 */
public class BlowerSurfDesc extends APartsSurfDesc
{
	private static final long serialVersionUID = 1L;

	/** How the front, and so the air supplied, is held. */
	public final TempRegulation d_tempReg;
	/** The flow supplied. */
	public final AirFlow d_airFlow;
	/** The particles injected; never null. */
	public final ParticleInjection d_partInj;
	/** The shape of the solid (GEOMETRY). */
	public final IGeometry d_geometry;

	/**
	 * @param tempReg the temperature regulation
	 * @param airFlow the flow supplied (positive into the model)
	 * @param partInj the particles injected; null for none
	 * @param geometry GEOMETRY; null for FDS's default
	 * @throws IllegalArgumentException when the flow is given by a total mass
	 *         flux, which FDS takes out of the model only
	 */
	public BlowerSurfDesc(TempRegulation tempReg, AirFlow airFlow, ParticleInjection partInj, IGeometry geometry)
	{
		if(tempReg == null || airFlow == null)
			throw new IllegalArgumentException("A supply needs its temperature regulation and flow");
		// Only a total mass flux is rejected. Velocities, volume flows and species mass fluxes
		// pass, and their sign is not checked here.
		if(airFlow.d_rate instanceof AirFlow.TotalMassFlux)
			throw new IllegalArgumentException("A supply cannot be given a total mass flux");
		d_tempReg = tempReg;
		d_airFlow = airFlow;
		// A null means no particles; the default keeps getParts and equals free of nulls.
		d_partInj = partInj == null ? new ParticleInjection() : partInj;
		d_geometry = geometry == null ? IGeometry.DEFAULT : geometry;
	}

	/**
	 * Only the flow's species list and the particles are listed. The dependency snapshot does not
	 * reach the temperature regulation or the geometry.
	 */
	@Override
	Object[] getParts()
	{ return new Object[] { d_airFlow.d_rate.specInj, d_partInj }; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof BlowerSurfDesc))
			return false;
		BlowerSurfDesc other = (BlowerSurfDesc)o;
		return d_tempReg.equals(other.d_tempReg) && d_airFlow.equals(other.d_airFlow)
				&& d_partInj.equals(other.d_partInj) && theUtil.equal(d_geometry, other.d_geometry);
	}

	@Override
	public int hashCode()
	{
		int h = d_tempReg.hashCode() * 31 + d_airFlow.hashCode();
		return (h * 31 + d_partInj.hashCode()) * 31 + theUtil.hashCode(d_geometry);
	}
}
