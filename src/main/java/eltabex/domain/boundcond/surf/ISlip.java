package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * The tangential boundary condition of the gas at a wall: FDS's FREE_SLIP,
 * NO_SLIP, or a wall of a given sand-grain roughness (ROUGHNESS). Surfaces
 * of models saved before version 65 held one; it is now a custom parameter
 * of the surface (see the model reader).
 */
public interface ISlip extends Serializable
{
	/** No friction at the wall: FREE_SLIP=.TRUE. */
	public static class FreeSlip implements ISlip
	{
		/**
		 * FreeSlip and NoSlip hold no state, and neither overrides equals, so two instances are
		 * equal only when they are the same object.
		 */
		private static final long serialVersionUID = 1L;
	}

	/** The gas sticks to the wall: NO_SLIP=.TRUE. */
	public static class NoSlip implements ISlip
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A wall whose friction FDS computes from its roughness (ROUGHNESS, the
	 * sand-grain height; 0 for a smooth wall, FDS's default).
	 */
	public static class RoughSlip implements ISlip
	{
		private static final long serialVersionUID = 1L;

		/** The sand-grain roughness height (a length). */
		public final UnitDouble roughness;

		/**
		 * The roughness is stored as given, with no check of its unit or sign.
		 */
		public RoughSlip(UnitDouble roughness)
		{ this.roughness = roughness; }
	}
}
