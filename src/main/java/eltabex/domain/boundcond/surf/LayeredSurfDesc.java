package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A solid wall of layers of materials ({@link SurfComposition}: MATL_ID,
 * MATL_MASS_FRACTION, THICKNESS, TMP_INNER, BACKING) through which FDS
 * computes the heat conduction, in the geometry of the solid (GEOMETRY).
 * How it burns ({@link IReac}): as its materials react, or at an imposed rate
 * once it ignites. The obstruction may burn away once its materials are
 * consumed (BURN_AWAY), gas may leak through it between pressure zones
 * (LEAK_PATH), and it may inject species by mass flux and particles. Its front
 * is held by its temperature regulation; by default it follows the heat
 * conducted into the layers (thermally thick). Immutable but for its parts
 * following the model objects they refer to.
 */
public class LayeredSurfDesc extends APartsSurfDesc
{
	private static final long serialVersionUID = 1L;

	/** How a layered surface burns. */
	public interface IReac extends Serializable
	{
	}

	/**
	 * The surface burns as its materials react (their own records give how
	 * they pyrolyse); it doesn't burn when they don't.
	 */
	public static class MatlReac implements IReac
	{
		private static final long serialVersionUID = 1L;

		/**
		 * MatlReac holds no state, so every instance equals every other.
		 */
		@Override
		public boolean equals(Object o)
		{ return o instanceof MatlReac; }

		@Override
		public int hashCode()
		{ return MatlReac.class.getName().hashCode(); }
	}

	/**
	 * The surface burns at an imposed rate (HRRPUA or MLRPUA, TAU_Q, RAMP_Q)
	 * from the time its front reaches the ignition temperature
	 * (IGNITION_TEMPERATURE; from the start when none is given); the materials
	 * only conduct heat.
	 */
	public static class SpecifiedReac implements IReac
	{
		private static final long serialVersionUID = 1L;

		/** The fire. */
		public final HeatRelease d_heatRelease;
		/** IGNITION_TEMPERATURE; null when the fire starts at once. */
		public final UnitDouble d_ignitionTemp;

		/**
		 * @param heatRelease the fire
		 * @param ignitionTemp IGNITION_TEMPERATURE; null for burning from the
		 *        start
		 */
		public SpecifiedReac(HeatRelease heatRelease, UnitDouble ignitionTemp)
		{
			if(heatRelease == null)
				throw new IllegalArgumentException("A burning surface needs its fire");
			// Only the unit is checked; a null temperature means the fire starts at once.
			if(ignitionTemp != null && !ignitionTemp.isCompatible(SIUS.unit(1)))
				throw new IllegalArgumentException("Bad IGNITION_TEMPERATURE: " + ignitionTemp);
			d_heatRelease = heatRelease;
			d_ignitionTemp = ignitionTemp;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof SpecifiedReac))
				return false;
			SpecifiedReac other = (SpecifiedReac)o;
			return d_heatRelease.equals(other.d_heatRelease) && theUtil.equal(d_ignitionTemp, other.d_ignitionTemp);
		}

		@Override
		public int hashCode()
		{ return 31 * d_heatRelease.hashCode() + theUtil.hashCode(d_ignitionTemp); }
	}

	/** The geometry of layered surfaces of models saved before version 65. */
	public static enum Geometry
	{
		FLAT,
		CYLINDRICAL,
		SPHERICAL
	}

	/** The shape of the solid (GEOMETRY). */
	public final IGeometry d_geometry;
	/** How the surface burns. */
	public final IReac d_iReac;
	/** The layers and what is behind them. */
	public final SurfComposition d_surfComp;
	/** The species injected by mass flux (SPEC_ID, MASS_FLUX); never null. */
	public final SpecInjList d_specInj;
	/** The particles injected; never null. */
	public final ParticleInjection d_partInj;
	/** Whether the obstruction goes once its materials are consumed (BURN_AWAY). */
	public final boolean d_burnAway;
	/** The leakage path between pressure zones; null for none. */
	public final LeakPath d_leakPath;
	/** How the front is held. */
	public final TempRegulation d_temperature;

	/**
	 * The slip condition, in models saved before version 65 (the model
	 * reader makes it a custom parameter); null since.
	 */
	public final ISlip d_slip;
	/**
	 * The geometry, in models saved before version 65 (the model reader makes
	 * it {@link #d_geometry}); null since.
	 */
	public final Geometry d_geom;

	/**
	 * @param geometry GEOMETRY; null for FDS's default
	 * @param iReac how the surface burns; null for as its materials react
	 * @param surfComp the layers
	 * @param specInj the species injected by mass flux; null for none
	 * @param partInj the particles injected; null for none
	 * @param burnAway BURN_AWAY
	 * @param leakPath the leakage path; null for none
	 * @param temperature how the front is held
	 * @throws IllegalArgumentException when the layers or the regulation are
	 *         missing, or the species aren't given by mass flux
	 */
	public LayeredSurfDesc(IGeometry geometry, IReac iReac, SurfComposition surfComp, SpecInjList specInj,
			ParticleInjection partInj, boolean burnAway, LeakPath leakPath, TempRegulation temperature)
	{
		// The layers and the regulation have no default, unlike the other arguments.
		if(surfComp == null || temperature == null)
			throw new IllegalArgumentException("A layered surface needs its layers and temperature regulation");
		// An empty list passes whatever its type. The default empty SpecInjList is MASS_FRACTION,
		// so without the isEmpty test it would be rejected.
		if(specInj != null && !specInj.isEmpty() && specInj.injType != SpecInjList.InjType.MASS_FLUX)
			throw new IllegalArgumentException("The species of a layered surface are injected by mass flux");
		// These four are never null after this. A null argument and its default give equal
		// descriptions, because empty species lists and injections with no particle compare equal.
		d_geometry = geometry == null ? IGeometry.DEFAULT : geometry;
		d_iReac = iReac == null ? new MatlReac() : iReac;
		d_surfComp = surfComp;
		d_specInj = specInj == null ? new SpecInjList() : specInj;
		d_partInj = partInj == null ? new ParticleInjection() : partInj;
		d_burnAway = burnAway;
		d_leakPath = leakPath;
		d_temperature = temperature;
		// This constructor always leaves the two legacy fields null; they hold a value only in
		// objects read back from a stream.
		d_slip = null;
		d_geom = null;
	}

	@Override
	Object[] getParts()
	{ return new Object[] { d_surfComp, d_specInj, d_partInj, d_leakPath }; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof LayeredSurfDesc))
			return false;
		LayeredSurfDesc other = (LayeredSurfDesc)o;
		// The legacy d_slip and d_geom take no part in equality, so two descriptions that differ
		// only there are equal.
		return theUtil.equal(d_geometry, other.d_geometry) && theUtil.equal(d_iReac, other.d_iReac)
				&& d_surfComp.equals(other.d_surfComp) && theUtil.equal(d_specInj, other.d_specInj)
				&& theUtil.equal(d_partInj, other.d_partInj) && d_burnAway == other.d_burnAway
				&& theUtil.equal(d_leakPath, other.d_leakPath) && theUtil.equal(d_temperature, other.d_temperature);
	}

	@Override
	public int hashCode()
	{
		// Combines the same fields as equals and no others, so equal descriptions hash alike.
		int h = theUtil.hashCode(d_geometry) * 31 + theUtil.hashCode(d_iReac);
		h = h * 31 + d_surfComp.hashCode();
		h = h * 31 + theUtil.hashCode(d_specInj);
		h = h * 31 + theUtil.hashCode(d_partInj);
		h = h * 31 + (d_burnAway ? 1 : 0);
		h = h * 31 + theUtil.hashCode(d_leakPath);
		return h * 31 + theUtil.hashCode(d_temperature);
	}
}
