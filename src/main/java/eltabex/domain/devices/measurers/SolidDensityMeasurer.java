package eltabex.domain.devices.measurers;

import java.util.function.Predicate;

import eltabex.domain.ExSpec;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A device measuring the density of a material inside a solid, at a depth
 * below its surface (QUANTITY='SOLID DENSITY', MATL_ID, DEPTH).
 */
public class SolidDensityMeasurer extends SolidPointMeasurer
{
	/**
	 * @param quantity the density of a material
	 * @param depth the distance below the surface (DEPTH), or null for FDS's
	 *        default
	 */
	public SolidDensityMeasurer(String name, ObjectQuantity quantity, UnitDouble depth, AttachedPointLoc loc)
	{
		// The quantity is not checked here; getQuantityFilter gives the ones meant for this
		// device.
		super(name, quantity, loc);
		d_depth = depth;
	}

	/**
	 * The quantities it measures: the solid-phase quantities taken of a
	 * material (MATL_ID) rather than of a species.
	 */
	public static Predicate<Quantity> getQuantityFilter()
	{
		// The quantity must be solid-phase and need exactly one object, and that object must not
		// be a species. A quantity needing an ExSpec fails, and so does one needing none or two.
		return q -> q.quantityType == QuantityType.SOLID && q.requiredTypes.length == 1 &&
				!ExSpec.class.isAssignableFrom(q.requiredTypes[0]);
	}

	/** DEPTH, or null for FDS's default. */
	public UnitDouble getDepth()
	{ return d_depth; }

	/**
	 * The cast needs super.equals to have accepted only a SolidDensityMeasurer.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		return super.equals(o) && theUtil.equal(d_depth, ((SolidDensityMeasurer)o).d_depth);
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
