/*
 * Holds the parameters of a sprinkler link: RTI, an optional initial temperature, activation
 * temperature, C-factor, a free-text note and custom FDS properties. Every setter stores its value
 * and then fires changedEvt. equals combines the superclass check with propEquals, which compares
 * the five model parameters, and propHash sums the hashes of those same fields. Deserialization
 * restores the custom properties to EMPTY when they are missing, so the comparison and hashing
 * code can dereference them.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class SprinklerLinkModel extends NamedPyroObject implements IDeviceModel {
  static final long serialVersionUID = 1L;

  private UnitDouble d_rti;
  private UnitDouble d_initTemp;
  private UnitDouble d_activationTemp;
  private UnitDouble d_cFactor;
  private String d_fyi; //for your information
  private CustomFDSProps d_customProps;

  public SprinklerLinkModel(String name) {
    // Defaults are an RTI of 100 in the SI unit system's RTI unit and an activation temperature of
    // 74 °C.
    this(name, new UnitDouble(100d, SIUS.getInstance().getRtiUnit()),
         new UnitDouble(74d, SI.CELSIUS));
  }

  public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble activationTemp) {
    // Leaves the initial temperature null and sets the C-factor value to 0.
    this(name, rti, null, activationTemp, SIUS.newud(0d, 60));
  }

  public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble initialTemp, UnitDouble activationTemp, UnitDouble cFactor) {
    super(name);
    d_rti = rti;
    d_activationTemp = activationTemp;
    d_initTemp = initialTemp;
    d_cFactor = cFactor;

    // Starts at EMPTY rather than null because propEquals and propHash call methods on this field
    // directly.
    d_customProps = CustomFDSProps.EMPTY;
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    // A stream that carries no value for this field leaves it null after defaultReadObject;
    // restoring EMPTY keeps equals and propHash from throwing.
    if (d_customProps == null)
      d_customProps = CustomFDSProps.EMPTY;
  }

  @Override
  public CustomFDSProps getCustomFDSProps(String gkey) {
    return d_customProps;
  }

  @Override
  public void setCustomFDSProps(String gkey, CustomFDSProps props) {
    d_customProps = props;
    changedEvt();
  }

  public String getFYI() {
    // A note that was never set reads as an empty string, so callers never receive null.
    return (d_fyi == null ? "" : d_fyi);
  }

  public void setFYI(String msg) {
    d_fyi = msg;
    changedEvt();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;

    // Property comparison only runs once the superclass equality has passed.
    return super.equals(o) && propEquals(o);
  }

  public boolean propEquals(Object o) {
    if (o == this) return true;
    if (!(o instanceof SprinklerLinkModel)) return false;

    SprinklerLinkModel sprModel = (SprinklerLinkModel) o;
    // Only the initial temperature goes through theUtil.equal, since the three-argument
    // constructor leaves it null; the other fields are dereferenced directly and so must be
    // non-null.
    return (d_cFactor.equals(sprModel.d_cFactor) &&
            d_rti.equals(sprModel.d_rti) &&
            d_activationTemp.equals(sprModel.d_activationTemp) &&
            theUtil.equal(d_initTemp, sprModel.d_initTemp) &&
            d_customProps.equals(sprModel.d_customProps));
  }

  /**
   * Sums the hashes of the same five fields propEquals compares, so models with equal properties
   * hash alike; an overflowing sum simply wraps.
   */
  public int propHash() {
    return d_cFactor.hashCode() + d_rti.hashCode() +
        d_activationTemp.hashCode() + theUtil.hashCode(d_initTemp) +
        d_customProps.hashCode();
  }

  public UnitDouble getRti() {
    return d_rti;
  }

  public void setRti(UnitDouble rti) {
    d_rti = rti;
    changedEvt();
  }

  public UnitDouble getInitialTemp() {
    return d_initTemp;
  }

  public void setInitialTemp(UnitDouble initialTemp) {
    d_initTemp = initialTemp;
    changedEvt();
  }

  public UnitDouble getActivationTemp() {
    return d_activationTemp;
  }

  public void setActivationTemp(UnitDouble activationTemp) {
    d_activationTemp = activationTemp;
    changedEvt();
  }

  public UnitDouble getCFactor() {
    return d_cFactor;
  }

  public void setCFactor(UnitDouble cFactor) {
    d_cFactor = cFactor;
    changedEvt();
  }
}
