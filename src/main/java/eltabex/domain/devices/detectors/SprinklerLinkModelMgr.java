/*
 * Holds a named collection of sprinkler link models and seeds it with four generic links. The
 * links differ only in RTI and activation temperature.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;
import java.util.Arrays;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class SprinklerLinkModelMgr extends Composite<SprinklerLinkModel> implements Serializable {
  static final long serialVersionUID = 1L;

  public SprinklerLinkModelMgr() {
    this(Intl.intl("Sprinkler Links"));
  }

  public SprinklerLinkModelMgr(String name) {
    super(name, SprinklerLinkModel.class);
  }

  /**
   * Each pair feeds the three-argument constructor, so every default gets a null initial
   * temperature and a C-factor of 0; for example, the residential entry becomes RTI 50 in the RTI
   * unit with activation at 68.33 °C.
   */
  public void addDefaults() {
    // each entry: name -> {RTI, activation temperature in C}
    Arrays.asList(
        new Pair<>(Intl.intl("Generic Commercial Link"), new Double[]{100d, 68.33d}),
        new Pair<>(Intl.intl("Generic Industrial Link"), new Double[]{100d, 93.33d}),
        new Pair<>(Intl.intl("Generic Residential Link"), new Double[]{50d, 68.33d}),
        new Pair<>(Intl.intl("Generic Storage Link"), new Double[]{50d, 93.33d}))
    .forEach(
        pair -> addDefault(new SprinklerLinkModel(pair.v1,
                                                  new UnitDouble(pair.v2[0], SIUS.getInstance().getRtiUnit()),
                                                  new UnitDouble(pair.v2[1], SI.CELSIUS))));
  }
}
