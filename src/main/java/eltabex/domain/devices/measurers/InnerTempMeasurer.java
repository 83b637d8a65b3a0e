package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A device measuring the temperature inside a solid, at a depth below its
 * surface (QUANTITY='INSIDE WALL TEMPERATURE', DEPTH).
 */
public class InnerTempMeasurer extends SolidPointMeasurer
{
	/**
	 * @param depth the distance below the surface (DEPTH), or null for FDS's
	 *        default
	 */
	public InnerTempMeasurer(String name, UnitDouble depth, AttachedPointLoc loc)
	{
		// The quantity is fixed; only the depth varies between instances.
		super(name, Quantity.INSIDE_WALL_TEMPERATURE.create(), loc);
		d_depth = depth;
	}

	/** DEPTH, or null for FDS's default. */
	public UnitDouble getDepth()
	{ return d_depth; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		// The cast needs super.equals to have accepted only an InnerTempMeasurer.
		return super.equals(o) && theUtil.equal(d_depth, ((InnerTempMeasurer)o).d_depth);
	}

	/**
	 * Hashes only the superclass part, so the hash agrees with equals whatever the depth.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private final UnitDouble d_depth;

	private static final long serialVersionUID = 1L;
}
