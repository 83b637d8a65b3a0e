package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;

/**
 * A device measuring a gas-phase quantity at a point (a DEVC with XYZ and a
 * gas QUANTITY, e.g. TEMPERATURE, VELOCITY, VOLUME FRACTION of a species).
 */
public class GasPointMeasurer extends AFreePointMeasurer
{
	/**
	 * Any IQuantity is accepted here; getQuantityFilter gives the gas-phase quantities for
	 * choosing one.
	 */
	public GasPointMeasurer(String name, IQuantity quantity, FreePointLoc loc)
	{ super(name, quantity, loc); }

	/** The quantities it measures: those of the gas phase. */
	public static Predicate<Quantity> getQuantityFilter()
	{ return q -> q.quantityType == QuantityType.GAS; }

	@Override
	protected Color getColor()
	{ return s_color; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.YELLOW;

	private static final long serialVersionUID = 1L;
}
