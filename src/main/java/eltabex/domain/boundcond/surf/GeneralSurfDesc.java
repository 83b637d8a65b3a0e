package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 * A surface without layers that may do all FDS lets a SURF do at once: hold
 * its front (temperature regulation), burn ({@link HeatRelease}), drive a
 * flow ({@link AirFlow}, with FDS's signs: a negative velocity or volume
 * flow blows into the model), inject species by mass flux and particles, and
 * give particles of the surface their shape. Immutable but for its parts
 * following the model objects they refer to.
 */
public class GeneralSurfDesc extends APartsSurfDesc
{
	private static final long serialVersionUID = 1L;

	/** How the front is held. */
	public final TempRegulation d_tempReg;
	/** The particles injected; never null. */
	public final ParticleInjection d_partInj;
	/**
	 * The species injected by mass flux (SPEC_ID, MASS_FLUX) beside the fire;
	 * never null. Empty when the flow carries species.
	 */
	public final SpecInjList d_specInj;
	/** The fire; null when the surface doesn't burn. */
	public final HeatRelease d_heatRelease;
	/** The flow, with FDS's signs; {@link AirFlow#newNone() none} when nothing flows. */
	public final AirFlow d_airflow;
	/** The shape of the solid (GEOMETRY). */
	public final IGeometry d_geometry;

	/**
	 * @param tempReg how the front is held
	 * @param partInj the particles injected; null for none
	 * @param specInj the species injected by mass flux; null for none
	 * @param heatRelease the fire; null for none
	 * @param airflow the flow; null for none
	 * @param geometry GEOMETRY; null for FDS's default
	 * @throws IllegalArgumentException when both the flow and the list inject
	 *         species, when the list doesn't give mass fluxes, or when the flow
	 *         is a negative total mass flux
	 */
	public GeneralSurfDesc(TempRegulation tempReg, ParticleInjection partInj, SpecInjList specInj,
			HeatRelease heatRelease, AirFlow airflow, IGeometry geometry)
	{
		if(tempReg == null)
			throw new IllegalArgumentException("A surface needs its temperature regulation");
		// The defaults for a null flow and a null list are applied first, so none of the checks
		// below sees null.
		if(airflow == null)
			airflow = AirFlow.newNone();
		if(specInj == null)
			specInj = new SpecInjList();
		// An empty list passes whatever its kind. A non-empty one must give mass fluxes.
		if(!specInj.isEmpty() && specInj.injType != SpecInjList.InjType.MASS_FLUX)
			throw new IllegalArgumentException("The species of a surface are injected by mass flux");
		// Species come from one source only. A list with one species, together with a flow whose
		// rate carries one, is rejected; either alone passes.
		if(!specInj.isEmpty() && !airflow.d_rate.specInj.isEmpty())
			throw new IllegalArgumentException("The species are injected either by the flow or by the surface");
		// Only a negative total mass flux is rejected; zero or positive passes. Negative
		// velocities and volume flows are allowed, since with FDS's signs they blow into the
		// model.
		if(airflow.d_rate instanceof AirFlow.TotalMassFlux
				&& ((AirFlow.TotalMassFlux)airflow.d_rate).val.getValueNoUnit() < 0)
			throw new IllegalArgumentException("A surface cannot have a negative total mass flux");
		d_tempReg = tempReg;
		d_partInj = partInj == null ? new ParticleInjection() : partInj;
		d_specInj = specInj;
		// This is kept null when the surface doesn't burn, so equals and hashCode use theUtil on
		// it.
		d_heatRelease = heatRelease;
		d_airflow = airflow;
		d_geometry = geometry == null ? IGeometry.DEFAULT : geometry;
	}

	/**
	 * Both species lists are listed, though the check above leaves at least one of them empty.
	 */
	@Override
	Object[] getParts()
	{ return new Object[] { d_partInj, d_specInj, d_airflow.d_rate.specInj }; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof GeneralSurfDesc))
			return false;
		GeneralSurfDesc other = (GeneralSurfDesc)o;
		return d_tempReg.equals(other.d_tempReg) && d_partInj.equals(other.d_partInj)
				&& d_specInj.equals(other.d_specInj) && theUtil.equal(d_heatRelease, other.d_heatRelease)
				&& d_airflow.equals(other.d_airflow) && theUtil.equal(d_geometry, other.d_geometry);
	}

	@Override
	public int hashCode()
	{
		int h = d_tempReg.hashCode() * 31 + d_partInj.hashCode();
		h = h * 31 + d_specInj.hashCode();
		h = h * 31 + theUtil.hashCode(d_heatRelease);
		h = h * 31 + d_airflow.hashCode();
		return h * 31 + theUtil.hashCode(d_geometry);
	}
}
