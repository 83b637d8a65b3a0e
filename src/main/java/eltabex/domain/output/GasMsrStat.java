package eltabex.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Statistics of a gas phase quantity over a region of the gas (FDS DEVC
 * records with STATISTICS, one per statistic): at a point, along a line,
 * over an area, a box or a whole mesh.
 */
public class GasMsrStat extends AMsrStat
{
  static final long serialVersionUID = 1L;

  /**
   * @param geom the region (see {@link AMsrStat#isValidGeom})
   * @param stats the statistics (see StatisticMap)
   */
  public GasMsrStat (String name, IQuantity msr, IGeom geom, Collection<Integer> stats)
  {
    // The superclass takes the statistics before the region, the reverse of this constructor's
    // order.
    super(name, msr, stats, geom);
  }

  /**
   * A new statistic of the quantity, with no statistics chosen yet, over a
   * box of 1 m at the origin.
   */
  public GasMsrStat (String name, IQuantity msr)
  {
    // The list of statistics is empty, so the user picks them later.
    this(name, msr, newDefaultGeom(), Collections.<Integer> emptyList());
  }

  /** The gas phase quantities. */
  @Override
  public Predicate<Quantity> getQuantityFilter ()
  {
    // Quantities of any other type are not offered.
    return q -> q.quantityType == QuantityType.GAS;
  }
}
