package eltabex.domain.reaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Holds the parameters of one FDS reaction. Its only dependency is its fuel. Only the FYI, active
 * and custom-props setters and imprint fire changedEvt; the scalar and fuel setters do not.
 */
@SuppressWarnings({"PMD.ImmutableField", "MagicNumber"})
public class Reaction extends NamedPyroObject implements Serializable, ICustomFDSPropsContainer, IDirectDependent {

  static final long serialVersionUID = 1l;

  /**
   * Type of energy release quantity.
   */
  public static enum EnergyRelease {
    EPUMO2, HEAT_OF_COMBUSTION
  };

  // Each profile offers a default choice and a constant choice. A Variant built from the default
  // choice stands for "not set by the user".
  public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile(
          new DefaultProfile(Intl.intl("Default")),
          new ConstProfile(Intl.intl("Constant"), 1, null));

  public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile(
          new DefaultProfile(Intl.intl("Default")),
          new ConstProfile(Intl.intl("Constant"), 48, null));

  public static final VariantProfile HRRPUA_PROF = new VariantProfile(
          new DefaultProfile(Intl.intl("Default")),
          new ConstProfile(Intl.intl("Constant"), 22, null));

  public static final VariantProfile HRRPUV_PROF = new VariantProfile(
          new DefaultProfile(Intl.intl("Default")),
          new ConstProfile(Intl.intl("Constant"), 25, null));

  // Unlike the other profiles, the constant choice here carries an initial value of 0.35.
  public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile(
          new DefaultProfile(Intl.intl("Default")),
          new ConstProfile(Intl.intl("Constant"), 28, SIUS.newud(0.35, 28)));
  /**
   * A simple item of information about this reaction.
   */
  private String d_fyi;
  /**
   * True if this reaction is active.
   */
  private boolean d_active;
  /**
   * A reference to an {@link ExSpec} representing the type of fuel that will
   * react in this reaction.
   */
  private ExSpec d_fuel;
  /**
   * The number of hydrogen atoms in the reaction's fuel species.
   */
  private double d_H;
  /**
   * The number of carbon atoms in the reaction's fuel species.
   */
  private double d_C;
  /**
   * The number of oxygen atoms in the reaction's fuel species.
   */
  private double d_O;
  /**
   * The number of nitrogen atoms in the reaction's fuel species.
   */
  private double d_N;
  /**
   * The ambient mass fraction of oxygen gas.
   */
  private UnitDouble d_ambMassFracO2;
  /**
   * The ambient mass fraction of CO2 gas.
   */
  private UnitDouble d_ambMassFracCO2;
  /**
   * If true, this reaction can be suppressed.
   */
  private boolean d_suppression;
  /**
   * See {@link #setAutoIgnitionTemp(UnitDouble)}.
   */
  private Variant d_autoIgnitionTemp;
  /**
   * The critical flame temperature of the reaction.
   */
  private UnitDouble d_critFlameTemp;
  /**
   * The HRRPUA of the reaction.
   */
  private UnitDouble d_hrrpuaSheet;
  /**
   * The HRRPUV of the reaction.
   */
  private UnitDouble d_hrrpuvAvg;
  /**
   * The yield of CO.
   */
  private double d_coYield;
  /**
   * The yield of soot.
   */
  private double d_sootYield;
  /**
   * The nature of the heat energy term in the reaction.
   */
  private EnergyRelease d_energyType;
  /**
   * The amount of energy emitted during the reaction per mass of oxygen
   * consumed in the reaction.
   */
  private UnitDouble d_epumo2;
  /**
   * See {@link #setHeatOfCombustion(UnitDouble)}.
   */
  private Variant d_heatOfCombustion;
  /**
   * True if this reaction is ideal.
   */
  private boolean d_ideal;
  // Either RADIATIVE_FRAC_PROF's default or a constant; see setRadiativeFraction.
  private Variant d_radiativeFraction;
  // Plain fraction, 0.10 unless changed.
  private double d_sootHFraction;
  /**
   * This object's custom FDS props.
   */
  private CustomFDSProps d_customFDSProps;
  /**
   * True if this reaction is predefined.
   */
  private boolean d_isPredefined;

  /**
   * Creates a reaction that is not predefined.
   */
  public Reaction(String name) {
    this(name, false);
  }

  /**
   * Constructor.
   *
   */
  public Reaction(String name, boolean isPredefined) {
    super(name);
    d_isPredefined = isPredefined;
    // ----------------------------------------------------------------------
    // BEGIN REFERENCES STATE
    // ----------------------------------------------------------------------
    setFuel(null);
    // ----------------------------------------------------------------------
    // BEGIN SCALAR PROPERTIES STATE
    // ----------------------------------------------------------------------
    setFuelComp(0, 0, 0, 0);
    setSuppression(true);
    setCritFlameTemp(new UnitDouble(1427, SI.CELSIUS));
    // Same result as setAutoIgnitionTemp(null).
    d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
    setHrrpuaSheet(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
    setHrrpuvAvg(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
    setYields(0, 0);
    setEpumo2(new UnitDouble(13100, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
    // Assigned directly because setHeatOfCombustion always wraps its argument in a constant and
    // has no way to restore the default.
    d_heatOfCombustion = HEAT_OF_COMB_PROF.getDefault();
    setEnergyType(EnergyRelease.EPUMO2);
    setIdeal(false);
    setSootHFraction(0.10);
    d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
    // ----------------------------------------------------------------------
    // BEGIN CUSTOM FDS STATE
    // ----------------------------------------------------------------------
    d_customFDSProps = CustomFDSProps.EMPTY;
  }

  // True when the list holds no reactions, or holds exactly this instance (identity, not equals).
  public boolean isFirst(ReactionList rlist) {
    return rlist.flatten().isEmpty()
            || rlist.flatten().size() == 1 && rlist.flatten().iterator().next() == this;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public void getCustomFDSTypes(Collection<String> toBeFilled) {
    // Only one custom type is reported, and the props lookup ignores the type, so every type
    // shares d_customFDSProps.
    toBeFilled.add("REAC");
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public CustomFDSProps getCustomFDSProps(String type) {
    return d_customFDSProps;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public void setCustomFDSProps(String type, final CustomFDSProps props) {
    d_customFDSProps = props;
    changedEvt();
  }

  public String getFYI() {
    // A missing FYI reads as "", so imprint copies "" rather than null.
    return d_fyi == null ? "" : d_fyi;
  }

  public void setFYI(String fyi) {
    d_fyi = fyi;
    changedEvt();
  }

  @Override
  public boolean equals(Object obj) {
    // Only the superclass state and the custom props decide equality. Fuel, composition and the
    // other scalars do not.
    if (!(obj instanceof Reaction)) {
      return false;
    }
    Reaction other = (Reaction) obj;
    return super.equals(obj)
            && d_customFDSProps.equals(other.d_customFDSProps);
  }

  /**
   * @note Only includes manually-set values.
   */
  public void imprint(Reaction other) {
    setFYI(other.getFYI());
    setYields(other.getCOYield(), other.getSootYield());
    setFuelComp(other.getH(), other.getC(), other.getO(), other.getN());
    // The cast holds because a constant Variant in these fields is always built from a UnitDouble.
    if (other.getAutoIgnitionTemp().isConstant()) {
      setAutoIgnitionTemp((UnitDouble) other.getAutoIgnitionTemp().val);
    }
    setCritFlameTemp(other.getCritFlameTemp());
    setEpumo2(other.getEpumo2());
    setEnergyType(other.getEnergyType());
    setFuel(other.getFuel());
    if (other.getHeatOfCombustion().isConstant()) {
      setHeatOfCombustion((UnitDouble) other.getHeatOfCombustion().val);
    }
    setHrrpuaSheet(other.getHrrpuaSheet());
    setHrrpuvAvg(other.getHrrpuvAvg());
    setIdeal(other.isIdeal());
    if (other.getRadiativeFraction().isConstant()) {
      setRadiativeFraction((UnitDouble) other.getRadiativeFraction().val);
    }
    setSootHFraction(other.getSootHFraction());
    setSuppression(other.allowSuppression());
    setCustomFDSProps(other.getCustomFDSProps());
    changedEvt();
  }

  public boolean isActive() {
    return d_active;
  }

  public void setActive(boolean active) {
    d_active = active;
    changedEvt();
  }

  public boolean isPredefined() {
    return d_isPredefined;
  }

  public ExSpec getFuel() {
    return d_fuel;
  }

  // Null is accepted. It does not fire changedEvt.
  public void setFuel(ExSpec fuel) {
    d_fuel = fuel;
  }

  public void setFuelComp(double H, double C, double O, double N) {
    setH(H);
    setC(C);
    setO(O);
    setN(N);
  }

  public double getH() {
    return d_H;
  }

  public void setH(double H) {
    d_H = H;
  }

  public double getC() {
    return d_C;
  }

  public void setC(double C) {
    d_C = C;
  }

  public double getO() {
    return d_O;
  }

  public void setO(double O) {
    d_O = O;
  }

  public double getN() {
    return d_N;
  }

  public void setN(double N) {
    d_N = N;
  }

  public boolean allowSuppression() {
    return d_suppression;
  }

  public void setSuppression(boolean supp) {
    d_suppression = supp;
  }

  /**
   * Returns the auto-ignition temperature of the reaction.
   *
   * @note If this returns a constant, its value is in temperature units.
   */
  public Variant getAutoIgnitionTemp() {
    return d_autoIgnitionTemp;
  }

  /**
   * Sets the auto-ignition temperature of the reaction; null restores FDS's.
   *
   */
  public void setAutoIgnitionTemp(UnitDouble tAutoIgnition) {
    // Null restores the profile default rather than storing a null constant.
    if (tAutoIgnition == null) {
      d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
    } else {
      d_autoIgnitionTemp = Variant.constant(tAutoIgnition);
    }
  }

  public UnitDouble getCritFlameTemp() {
    return d_critFlameTemp;
  }

  public void setCritFlameTemp(UnitDouble critFlameTemp) {
    d_critFlameTemp = critFlameTemp;
  }

  public UnitDouble getHrrpuaSheet() {
    return d_hrrpuaSheet;
  }

  public void setHrrpuaSheet(UnitDouble hrrpua) {
    d_hrrpuaSheet = hrrpua;
  }

  public UnitDouble getHrrpuvAvg() {
    return d_hrrpuvAvg;
  }

  public void setHrrpuvAvg(UnitDouble hrrpuv) {
    d_hrrpuvAvg = hrrpuv;
  }

  /**
   * Returns the radiative fraction of the reaction.
   *
   * @note If this returns a constant, its value is dimensionless.
   */
  public Variant getRadiativeFraction() {
    return d_radiativeFraction;
  }

  /**
   * Sets the radiative fraction parameter of the reaction; null restores the default.
   *
   */
  public void setRadiativeFraction(UnitDouble rad) {
    if (rad == null) {
      d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
    } else {
      d_radiativeFraction = Variant.constant(rad);
    }
  }

  public void setYields(double coYield, double sootYield) {
    setCOYield(coYield);
    setSootYield(sootYield);
  }

  /**
   * Returns the fractional mass of CO per unit mass of fuel as a "yield."
   *
   */
  public double getCOYield() {
    return d_coYield;
  }

  /**
   * Sets the fractional mass of CO per unit mass of fuel as a "yield."
   *
   */
  public void setCOYield(double coYield) {
    d_coYield = coYield;
  }

  /**
   * Returns the fractional mass of soot per unit mass of fuel as a "yield."
   */
  public double getSootYield() {
    return d_sootYield;
  }

  public void setSootYield(double sootYield) {
    d_sootYield = sootYield;
  }

  public double getSootHFraction() {
    return d_sootHFraction;
  }

  public void setSootHFraction(double sootHFrac) {
    d_sootHFraction = sootHFrac;
  }

  public EnergyRelease getEnergyType() {
    return d_energyType;
  }

  public void setEnergyType(EnergyRelease energyType) {
    d_energyType = energyType;
  }

  public UnitDouble getEpumo2() {
    return d_epumo2;
  }

  public void setEpumo2(UnitDouble dHOurPerMOur) {
    d_epumo2 = dHOurPerMOur;
  }

  public Variant getHeatOfCombustion() {
    return d_heatOfCombustion;
  }

  // Always stores a constant. There is no null branch as in the other Variant setters.
  public void setHeatOfCombustion(UnitDouble dHCombustion) {
    d_heatOfCombustion = Variant.constant(dHCombustion);
  }

  public boolean isIdeal() {
    return d_ideal;
  }

  public void setIdeal(boolean ideal) {
    d_ideal = ideal;
  }

  // ------------------------------------------------------------------------
  // BEGIN IDirectDependent
  // ------------------------------------------------------------------------
  @Override
  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public void takeDepSnapshot(DepList snap) {
    // The fuel is the only dependency and may be null.
    snap.add(DLink.REQUIRED, d_fuel);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T obj, Set<T> repls) {
    // Only replacements for an ExSpec are filtered. Other objects' replacement sets are left
    // unchanged.
    if (obj instanceof ExSpec) {
      Util.keepIfNullOr(repls, ExSpec.class);
    }
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public Task taskReplaceDep(IPyroObject oldObj, IPyroObject newObj) {
    // Non-ExSpec objects are not referenced here, so no task is returned.
    if (oldObj instanceof ExSpec) {
      return new AReplaceRefTask<ExSpec>(oldObj, newObj) {
        @Override
        protected void set(ExSpec obj) {
          // A removed fuel falls back to the default fuel
          if (obj == null) {
            Reaction.this.setFuel(ExSpecList.getDefaultFuel(true));
          } else {
            Reaction.this.setFuel(obj);
          }
        }
      };
    }
    return null;
  }

  /**
   * No action is necessary.
   */
  @Override
  public Task taskUpdateDep(IPyroObject obj, Collection<Object> updTypes) {
    return EmptyTask.INSTANCE;
  }

  // ------------------------------------------------------------------------
  // BEGIN Object
  // ------------------------------------------------------------------------
  @Override
  public String toString() {
    // The fuel may still be null from the constructor.
    String fuelName = d_fuel != null ? d_fuel.getName() : "null";
    return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]",
                         getClass().getSimpleName(), getName(), isActive(),
                         isPredefined(), fuelName);
  }
}
