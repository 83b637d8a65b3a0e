package eltabex.domain.output;

import java.util.Arrays;
import java.util.Collection;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

/**
 * The quantities of the model's Plot3D output (FDS DUMP PLOT3D_QUANTITY,
 * PLOT3D_SPEC_ID and PLOT3D_VELO_INDEX): at most five, in order. How often
 * the files are written is a simulation parameter (DT_PL3D).
 */
public class Plot3d extends AMeasurementSet
{
  private static final long serialVersionUID = 1L;

  /** The most quantities FDS writes to Plot3D files. */
  public static final int MAX_QUANTITIES = 5;

  /** FDS's Plot3D quantities: temperature, the velocity components and the HRRPUV. */
  public Plot3d ()
  {
    // These five already make MAX_QUANTITIES, so a set with any other quantity has to leave one of
    // them out.
    super(Arrays.asList(Quantity.TEMPERATURE.create(), Quantity.U_VELOCITY.create(),
        Quantity.V_VELOCITY.create(), Quantity.W_VELOCITY.create(), Quantity.HRRPUV.create()));
  }

  /**
   * @throws IllegalArgumentException for more than {@link #MAX_QUANTITIES}
   *         quantities
   */
  @Override
  public void setQuantities (Collection<IQuantity> quantities)
  {
    // Only the count is checked. An empty collection, or one with repeats, goes on to the
    // superclass as it is.
    if (quantities.size() > MAX_QUANTITIES)
      throw new IllegalArgumentException("At most " + MAX_QUANTITIES + " Plot3D quantities");
    super.setQuantities(quantities);
  }
}
