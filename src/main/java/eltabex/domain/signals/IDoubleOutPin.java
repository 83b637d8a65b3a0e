package eltabex.domain.signals;

/**
 * An output pin that carries a number (a measured value, such as a
 * temperature or the time) rather than an on/off state. Ramps can use such a
 * pin as their input.
 */
public interface IDoubleOutPin extends IOutPin {

  /** The unit type of the values (see {@link eltabex.unitsystem.UnitSystem}). */
  int getUnitType();
}
