package eltabex.domain.hvac;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/**
 * An HVAC aircoil (FDS HVAC record with TYPE_ID='AIRCOIL'): it heats or
 * cools the flow of the ducts that use it (their AIRCOIL_ID). It follows one
 * of two models, the property opt_aircoil_model: a fixed heat exchange
 * (FIXED_Q, reached over time as TAU_AC or RAMP_ID say), or a coolant flow
 * (COOLANT_SPECIFIC_HEAT, COOLANT_MASS_FLOW, COOLANT_TEMPERATURE and
 * EFFICIENCY).
 */
public class HvacAircoil extends HvacComponent implements IHvacObject, ISignalSink
{

  private static final long serialVersionUID = 1L;

  /** How the aircoil exchanges heat: its opt_aircoil_model property. */
  public enum Model
  {
    /** A fixed heat exchange (FIXED_Q). */
    FIXEDQ,
    /** A flow of coolant (the COOLANT_* parameters and EFFICIENCY). */
    COOLANT
  }

  /** The property holding the fixed heat exchange (a TimeBasedValue). */
  private static final String PROP_FIXED_Q = "val_FIXED_Q";

  /**
   * Owned by this aircoil; clone gives a copy its own pin.
   */
  private InPin d_input = new InPin(this);

  public HvacAircoil (String name)
  {
    super(name);
    setProp("TYPE_ID", "AIRCOIL");
    // FIXEDQ is the default, yet the coolant values get defaults too, so switching to COOLANT
    // finds every parameter set.
    setProp("opt_aircoil_model", Model.FIXEDQ);
    // unit types 11: specific heat, 38: mass flow, 1: temperature, 28: fraction
    setProp("COOLANT_SPECIFIC_HEAT", SIUS.newud(4.186, 11));
    setProp("COOLANT_MASS_FLOW", SIUS.newud(0.0, 38));
    setProp("COOLANT_TEMPERATURE", SIUS.newud(20.0, 1));
    setProp("EFFICIENCY", SIUS.newud(1.0, 28));
    // unit type 78: heat release rate
    setProp(PROP_FIXED_Q, new TimeBasedValue<UnitDouble>(SIUS.newud(0.0, 78), TimeFunction.newDefault()));
  }

  /**
   * The heat the fixed heat exchange model adds to the flow (FIXED_Q;
   * negative cools), and how it is reached over time (TAU_AC or RAMP_ID).
   */
  @SuppressWarnings("unchecked")
  public TimeBasedValue<UnitDouble> getFixedQ ()
  {
    return (TimeBasedValue<UnitDouble>) getProp(PROP_FIXED_Q);
  }

  public void setFixedQ (TimeBasedValue<UnitDouble> fixedQ)
  {
    setProp(PROP_FIXED_Q, fixedQ);
  }

  // ================================ ISignalSink ================================

  /** The device or control that switches the aircoil on and off (DEVC_ID, CTRL_ID). */
  public IInPin getInputPin ()
  {
    return d_input;
  }

  /** A copy with its own input, connected as this one's. */
  @Override
  public Object clone ()
  {
    HvacAircoil copy = (HvacAircoil) super.clone();
    // super.clone copies only the reference; without this the copy would share a pin that belongs
    // to this aircoil.
    copy.d_input = d_input.copyFor(copy);
    return copy;
  }

  /** Also the objects driving the input. */
  @Override
  public void takeDepSnapshot (DepList list)
  {
    super.takeDepSnapshot(list);
    // WEAK as for the properties: a source may go, and the input is then cleared or replaced.
    d_input.takeDepSnapshot(list, DLink.WEAK);
  }

  /** What drives the input may be replaced by another signal source, or dropped. */
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    // The input accepts any signal source, where the base rule keeps only objects of the dep's own
    // class.
    if (d_input.isDrivenBy(dep))
      Util.keepIfNullOr(candidates, ISignalSource.class);
    else
      super.removeInvalidReplacements(dep, candidates);
  }

  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    // Checked first: an object that drives the input and also sits in a property is replaced only
    // on the pin.
    if (d_input.isDrivenBy(dep))
      return d_input.taskReplaceSource(dep, replacement);
    return super.taskReplaceDep(dep, replacement);
  }
}
