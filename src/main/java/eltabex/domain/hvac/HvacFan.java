package eltabex.domain.hvac;

import java.util.Arrays;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/**
 * An HVAC fan (FDS HVAC record with TYPE_ID='FAN'), driving the flow of the
 * ducts that use it (their FAN_ID). Its flow follows one of three models,
 * the property opt_fan_model: a fixed volume flow (VOLUME_FLOW), a quadratic
 * fan curve (MAX_FLOW, MAX_PRESSURE), or a fan curve given as a ramp of the
 * volume flow over the pressure drop (RAMP_ID). The fan starts up following
 * its time function (TAU_FAN); LOSS is the one-entry list of its flow loss.
 */
public class HvacFan extends HvacComponent implements IHvacObject, ISignalSink
{

  private static final long serialVersionUID = 1L;

  /** opt_fan_model: a fixed volume flow (VOLUME_FLOW). */
  public static final Integer FAN_MODEL_VOLFLOW = Integer.valueOf(0);

  /** opt_fan_model: a quadratic fan curve (MAX_FLOW, MAX_PRESSURE). */
  public static final Integer FAN_MODEL_QUADRATIC = Integer.valueOf(1);

  /** opt_fan_model: a fan curve ramp of the volume flow over the pressure drop (RAMP_ID). */
  public static final Integer FAN_MODEL_PRESDROP = Integer.valueOf(2);

  /**
   * The kinds of fan curve of the pressure drop model: a ramp of the volume
   * flow (F, unit type 24) over the pressure drop (T).
   */
  public static final VariantProfile PRESSUREFLOW_PROFILE = new VariantProfile(
      new DefRampProfile(Intl.intl("Custom"), 24, DefRampProfile.Input.PRESSURE));

  /** The property holding how the fan starts up (a TimeFunction). */
  private static final String PROP_TAU_FUNC = "func_TAU_FAN";

  /** The property holding the fan curve of the pressure drop model (a Variant). */
  private static final String PROP_PRESSURE_FLOW = "var_RAMP_ID";

  /**
   * The pin belongs to this fan. clone gives the copy a pin of its own.
   */
  private InPin d_input = new InPin(this);

  public HvacFan (String name)
  {
    super(name);
    setProp("TYPE_ID", "FAN");
    // New fans start with the fixed volume flow model.
    setProp("opt_fan_model", FAN_MODEL_VOLFLOW);
    // unit type 24: volume flow rate, 7: pressure
    setProp("VOLUME_FLOW", SIUS.newud(1.0, 24));
    setProp("MAX_FLOW", SIUS.newud(1.0, 24));
    setProp("MAX_PRESSURE", SIUS.newud(100.0, 7));
    // The list has a single dimensionless entry, zero.
    setProp("LOSS", Arrays.asList(new UnitDouble[] { new UnitDouble(0.0, Unit.ONE) }));
    setProp(PROP_TAU_FUNC, TimeFunction.newDefault());
    setProp(PROP_PRESSURE_FLOW, Variant.DEFAULT);
  }

  /** How the fan starts up: a hyperbolic tangent or t-squared ramp (TAU_FAN). */
  public TimeFunction<?> getTauFunc ()
  {
    return (TimeFunction<?>) getProp(PROP_TAU_FUNC);
  }

  public void setTauFunc (TimeFunction<?> func)
  {
    // Null is stored as the default function, so getTauFunc never returns a null set through here.
    setProp(PROP_TAU_FUNC, func == null ? TimeFunction.newDefault() : func);
  }

  /**
   * The fan curve of the pressure drop model: a ramp of the volume flow
   * over the pressure drop (RAMP_ID).
   */
  public Variant getPressureFlow ()
  {
    return (Variant) getProp(PROP_PRESSURE_FLOW);
  }

  public void setPressureFlow (Variant pressureFlow)
  {
    setProp(PROP_PRESSURE_FLOW, pressureFlow);
  }

  // ================================ ISignalSink ================================

  /** The device or control that switches the fan on and off (DEVC_ID, CTRL_ID). */
  public IInPin getInputPin ()
  {
    return d_input;
  }

  /** A copy with its own input, connected as this one's. */
  @Override
  public Object clone ()
  {
    HvacFan copy = (HvacFan) super.clone();
    // copyFor binds the new pin to the copy. Without it, the copy would keep this fan's pin.
    copy.d_input = d_input.copyFor(copy);
    return copy;
  }

  /** Also the objects driving the input. */
  @Override
  public void takeDepSnapshot (DepList list)
  {
    super.takeDepSnapshot(list);
    // The objects driving the input get weak links, added after the component's own links.
    d_input.takeDepSnapshot(list, DLink.WEAK);
  }

  /** What drives the input may be replaced by another signal source, or dropped. */
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    // Objects driving the input are judged here. Every other dependency follows the component's
    // rules.
    if (d_input.isDrivenBy(dep))
      Util.keepIfNullOr(candidates, ISignalSource.class);
    else
      super.removeInvalidReplacements(dep, candidates);
  }

  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    // This checks the same condition as removeInvalidReplacements, so both treat the input the
    // same way.
    if (d_input.isDrivenBy(dep))
      return d_input.taskReplaceSource(dep, replacement);
    return super.taskReplaceDep(dep, replacement);
  }
}
