package eltabex.domain.output;

import java.util.Collections;

import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The model's animated boundary quantities (FDS BNDF, one record for each
 * quantity), with what two of them need: the characteristic velocity of the
 * pressure coefficient (MISC CHARACTERISTIC_VELOCITY), and the temperature and
 * emissivity of the gauge that measures the gauge heat flux.
 */
public class Boundaries extends AMeasurementSet
{
  private static final long serialVersionUID = 1L;

  private UnitDouble d_pressCoeffCharVel;
  private UnitDouble d_gaugeTemperature;
  private Double d_gaugeEmissivity;

  /** No boundary quantities. */
  public Boundaries ()
  {
    // A new set starts with no quantities.
    super(Collections.<IQuantity> emptyList());
    // unit type 8: velocity
    d_pressCoeffCharVel = SIUS.newud(1.0, 8);
    d_gaugeTemperature = null;
    // The emissivity defaults to 1, the top of its range.
    d_gaugeEmissivity = Double.valueOf(1.0);
  }

  /** The characteristic velocity of the pressure coefficient. */
  public UnitDouble getPressCoeffCharVel ()
  {
    return d_pressCoeffCharVel;
  }

  public void setPressCoeffCharVel (UnitDouble velocity)
  {
    // No event is fired when the value is unchanged. The same holds for the other setters.
    if (theUtil.equal(velocity, d_pressCoeffCharVel))
      return;
    d_pressCoeffCharVel = velocity;
    changedEvt();
  }

  /** The temperature of the gauge heat flux gauge, or null for the ambient temperature. */
  public UnitDouble getGaugeTemperature ()
  {
    return d_gaugeTemperature;
  }

  public void setGaugeTemperature (UnitDouble temperature)
  {
    if (theUtil.equal(temperature, d_gaugeTemperature))
      return;
    d_gaugeTemperature = temperature;
    changedEvt();
  }

  /** The emissivity of the gauge heat flux gauge (0 to 1). */
  public Double getGaugeEmissivity ()
  {
    return d_gaugeEmissivity;
  }

  public void setGaugeEmissivty (Double emissivity)
  {
    if (theUtil.equal(emissivity, d_gaugeEmissivity))
      return;
    d_gaugeEmissivity = emissivity;
    changedEvt();
  }
}
