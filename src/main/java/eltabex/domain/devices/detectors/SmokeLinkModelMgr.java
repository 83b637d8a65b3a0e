/*
 * Holds a named collection of smoke detector link models and seeds it with five defaults: four
 * built from Cleary parameters and one from a Heskestad length of 1.8 m. All five share the
 * activation obscuration that a freshly built model named "default" receives. getDefaultModel
 * looks up the "Cleary Photoelectric P1" entry by name and falls back to the first child when that
 * name is absent.
 */
package eltabex.domain.devices.detectors;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.units.UnitDouble;

public class SmokeLinkModelMgr extends Composite<SmokeLinkModel> implements Serializable {
  static final long serialVersionUID = 1L;

  /**
   * addDefaults registers this name and getDefaultModel looks it up, so both use the same
   * translated text only through this shared constant.
   */
  private static final String d_defaultModelName = Intl.intl("Cleary Photoelectric P1");

  public SmokeLinkModelMgr() {
    this(Intl.intl("Smoke Links"));
  }

  public SmokeLinkModelMgr(String name) {
    super(name, SmokeLinkModel.class);
  }

  public void addDefaults() {
    // A throwaway model is built just to read its activation obscuration, so every default gets
    // whatever the single-name constructor assigns.
    UnitDouble activation =
        new SmokeLinkModel("default").getActivationObscuration();

    addDefault(new SmokeLinkModel(Intl.intl("Cleary Ionization I1"), activation, null,
                                  new SmokeLinkModel.Cleary(0.80d, -0.9d, 2.5d, -0.7d)));

    addDefault(new SmokeLinkModel(Intl.intl("Cleary Ionization I2"), activation, null,
                                  new SmokeLinkModel.Cleary(1.00d, -0.8d, 1.8d, -1.1d)));
    addDefault(new SmokeLinkModel(d_defaultModelName, activation, null,
                                  new SmokeLinkModel.Cleary(1.00d, -0.8d, 1.8d, -1.0d)));

    addDefault(new SmokeLinkModel(Intl.intl("Cleary Photoelectric P2"), activation, null,
                                  new SmokeLinkModel.Cleary(0.80d, -0.8d, 1.8d, -0.8d)));
    addDefault(new SmokeLinkModel(Intl.intl("Heskestad Ionization"), activation, null,
                                  new SmokeLinkModel.Heskestad(new UnitDouble(1.8d, SI.METER))));
  }

  public SmokeLinkModel getDefaultModel() {
    SmokeLinkModel sd = get(d_defaultModelName);
    if (sd != null)
      return sd;

    // Falls back to the first child the collection's iterator yields; an empty manager gives null,
    // which callers must handle.
    return (getChildren().isEmpty() ? null : getChildren().iterator().next());
  }
}
