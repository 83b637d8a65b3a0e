package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 * A heater/cooler surface: a wall without layers whose front is held by its
 * temperature regulation: at a temperature (TMP_FRONT), by a heat flux, or
 * adiabatic (ADIABATIC=.TRUE.). It may inject particles, and gives particles
 * of the surface their shape. Immutable but for its parts following the model
 * objects they refer to.
 */
public class ConstantTempSurfDesc extends APartsSurfDesc
{
	private static final long serialVersionUID = 1L;

	/** How the front is held. */
	public final TempRegulation d_tempReg;
	/** The particles injected; never null. */
	public final ParticleInjection d_partInj;
	/** The shape of the solid (GEOMETRY). */
	public final IGeometry d_geometry;

	/**
	 * @param tempReg how the front is held
	 * @param partInj the particles injected; null for none
	 * @param geometry GEOMETRY; null for FDS's default
	 */
	public ConstantTempSurfDesc(TempRegulation tempReg, ParticleInjection partInj, IGeometry geometry)
	{
		if(tempReg == null)
			throw new IllegalArgumentException("A heater/cooler needs its temperature regulation");
		d_tempReg = tempReg;
		d_partInj = partInj == null ? new ParticleInjection() : partInj;
		// A null geometry becomes IGeometry.DEFAULT, so getters never hand out null. theUtil.equal
		// is still used on it below.
		d_geometry = geometry == null ? IGeometry.DEFAULT : geometry;
	}

	@Override
	Object[] getParts()
	{ return new Object[] { d_partInj }; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		// The classes are compared with getClass, unlike the other descriptions here. A subclass
		// instance is never equal to a ConstantTempSurfDesc, even with equal fields.
		if(o == null || o.getClass() != getClass())
			return false;
		ConstantTempSurfDesc other = (ConstantTempSurfDesc)o;
		return d_tempReg.equals(other.d_tempReg) && d_partInj.equals(other.d_partInj)
				&& theUtil.equal(d_geometry, other.d_geometry);
	}

	@Override
	public int hashCode()
	{ return (d_tempReg.hashCode() * 31 + d_partInj.hashCode()) * 31 + theUtil.hashCode(d_geometry); }
}
