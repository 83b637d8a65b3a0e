package eltabex.domain.devices.detectors;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The link of smoke detectors (an FDS PROP with QUANTITY='CHAMBER
 * OBSCURATION'): the obscuration in the detector's chamber at which it
 * activates, the species taken for smoke, and how the smoke entering the
 * chamber lags behind the smoke outside (the Cleary or the Heskestad model).
 */
public class SmokeLinkModel extends NamedPyroObject implements IDeviceModel, IDirectDependent {
  static final long serialVersionUID = 1L;

  /**
   * Never null for equals: it is dereferenced there.
   */
  private UnitDouble d_activationObscuration;
  private ExSpec d_species;
  /**
   * The lag model, a Cleary or a Heskestad; equals calls d_spec.equals, so it must not be null.
   */
  private ISpec d_spec;
  private CustomFDSProps d_customProps;

  /**
   * A link with FDS's defaults: activation at 3.24 %/m, soot for smoke, and
   * the Heskestad model with a characteristic length of 1.8 m.
   */
  public SmokeLinkModel(String name) {
    this(name, SIUS.newud(3.24d, 31), null, new Heskestad(new UnitDouble(1.8d, SI.METER)));
  }

  /**
   * @param activationObscuration ACTIVATION_OBSCURATION
   * @param species SPEC_ID, the species taken for smoke; null for soot
   * @param spec the lag model
   */
  public SmokeLinkModel(String name, UnitDouble activationObscuration, ExSpec species, ISpec spec) {
    super(name);
    d_activationObscuration = activationObscuration;
    d_species = species;
    d_spec = spec;
    d_customProps = CustomFDSProps.EMPTY;
  }

  @Override
  public CustomFDSProps getCustomFDSProps(String gkey) {
    // One set serves every gkey: the key is ignored.
    return d_customProps;
  }

  @Override
  public void setCustomFDSProps(String gkey, CustomFDSProps props) {
    // Replaces the set for all gkeys at once, then signals the change.
    d_customProps = props;
    changedEvt();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!super.equals(o)) return false;

    SmokeLinkModel other = (SmokeLinkModel) o;
    // The species may be null (soot), so it is compared with theUtil.equal; the other fields are
    // taken as non-null.
    return d_activationObscuration.equals(other.d_activationObscuration) &&
        theUtil.equal(d_species, other.d_species) &&
        d_spec.equals(other.d_spec) &&
        d_customProps.equals(other.d_customProps);
  }

  public UnitDouble getActivationObscuration() {
    return d_activationObscuration;
  }

  /** The species taken for smoke (SPEC_ID), or null for soot. */
  public ExSpec getSpecies() {
    return d_species;
  }

  /** How the smoke in the chamber lags behind the smoke outside. */
  public ISpec getSpec() {
    return d_spec;
  }

  //
  // Implementation of IDirectDependent
  //

  /** The smoke species; without it the link takes soot. */
  @Override
  public void takeDepSnapshot(DepList deps) {
    // Weak: the species may be deleted, and a link without one takes soot.
    deps.add(DLink.WEAK, d_species);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
    // The smoke species may be replaced only by another ExSpec, or by null, which makes the link
    // take soot.
    Util.keepIfNullOr(candidates, ExSpec.class);
  }

  @Override
  public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
    // The species is the only dependency, so every replacement sets d_species.
    return new AReplaceRefTask<ExSpec>(dep, replacement) {
      @Override
      protected void set(ExSpec species) {
        d_species = species;
        changedEvt();
      }
    };
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
    // Changes inside the species need no update here.
    return EmptyTask.INSTANCE;
  }

  //
  // Lag models
  //

  /**
   * How the smoke in the detector's chamber lags behind the smoke outside.
   */
  public interface ISpec extends Serializable {
  }

  /**
   * Cleary's two-parameter model: ALPHA_C, BETA_C (for the lag of the
   * chamber) and ALPHA_E, BETA_E (for the lag of the entry).
   */
  public static class Cleary implements ISpec {
    static final long serialVersionUID = 1L;

    public final double alphaC;
    public final double betaC;
    public final double alphaE;
    public final double betaE;

    /**
     * The four parameters are plain numbers, without units.
     */
    public Cleary(double alphaC, double betaC, double alphaE, double betaE) {
      this.alphaC = alphaC;
      this.betaC = betaC;
      this.alphaE = alphaE;
      this.betaE = betaE;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Cleary)) return false;
      Cleary other = (Cleary) o;
      return alphaC == other.alphaC && betaC == other.betaC &&
          alphaE == other.alphaE && betaE == other.betaE;
    }

    @Override
    public int hashCode() {
      // The weights are powers of 31 (31, 961, 29791), so the same values in a different order
      // give a different hash.
      return Double.hashCode(alphaC) + 31 * Double.hashCode(betaC) +
          961 * Double.hashCode(alphaE) + 29791 * Double.hashCode(betaE);
    }
  }

  /**
   * Heskestad's model: one characteristic length (LENGTH).
   */
  public static class Heskestad implements ISpec {
    static final long serialVersionUID = 1L;

    public final UnitDouble length;

    public Heskestad(UnitDouble length) {
      this.length = length;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Heskestad && length.equals(((Heskestad) o).length);
    }

    @Override
    public int hashCode() {
      return 2273 + length.hashCode();
    }
  }
}
