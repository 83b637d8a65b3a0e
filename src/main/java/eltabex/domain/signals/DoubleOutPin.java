package eltabex.domain.signals;

/**
 * An output pin that carries a number in the unit of a unit type: what a
 * device measures, the result of a math control. Ramps can follow such a pin
 * (a RAMP's DEVC_ID or CTRL_ID). Subclasses whose unit follows their source
 * override {@link #getUnitType()}.
 */
public class DoubleOutPin extends AOutPin implements IDoubleOutPin {
  private static final long serialVersionUID = 1L;

  /**
   * Fixed when the pin is made; subclasses whose unit follows their source override getUnitType
   * instead.
   */
  private final int d_unitType;

  /**
   * @param unitType the unit type of the values (see
   *        {@link eltabex.unitsystem.UnitSystem})
   * @see AOutPin#AOutPin(ISignalSource, String)
   */
  public DoubleOutPin(ISignalSource source, String label, int unitType) {
    // A null label makes this the source's main output.
    super(source, label);
    d_unitType = unitType;
  }

  @Override
  public int getUnitType() {
    return d_unitType;
  }
}
