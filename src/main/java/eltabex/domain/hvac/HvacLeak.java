/*
 * Models an HVAC leak component whose settings live in named properties: two vent references, a
 * leak area, an enthalpy flag and a loss value kept as a one-element list. The constructor fills
 * the defaults, and every setter goes through updateProp, which brackets setProp with pauseUpdates
 * and resumeUpdates. The dependency methods declare both vents, narrow replacement candidates with
 * a Vent filter, swap whichever vent slot holds the old vent, and answer a vent update with a
 * geometry-changed task.
 */
package eltabex.domain.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

public class HvacLeak extends HvacComponent implements IHvacObject
{

  private static final long serialVersionUID = 1L;

  public HvacLeak (String name)
  {
    super(name);
    setDefaults(this);
  }

  public static void setDefaults (HvacLeak leak)
  {
    leak.setProp("TYPE_ID", "LEAK");
    leak.setProp("VENT_ID", null);
    leak.setProp("VENT2_ID", null);
    // The area starts at zero; SIUS.newud attaches its unit.
    leak.setProp("AREA", SIUS.newud(0.0, 79));
    leak.setProp("LEAK_ENTHALPY", false);
    // Yes, multi-valued
    leak.setProp("LOSS", Arrays.asList(new UnitDouble[] { new UnitDouble(
        0.0, Unit.ONE) }));
  }

  public Vent getVent1 ()
  {
    return (Vent) getProp("VENT_ID");
  }

  public Vent getVent2 ()
  {
    return (Vent) getProp("VENT2_ID");
  }

  public UnitDouble getLeakArea ()
  {
    return (UnitDouble) getProp("AREA");
  }

  public boolean isEnthalpyCalc ()
  {
    // Unboxing means a missing LOSS-style null here would throw, so the default of false matters.
    return (Boolean) getProp("LEAK_ENTHALPY");
  }

  public UnitDouble getLoss ()
  {
    // Only the first element is read; setLoss always writes a one-element list, so the two stay in
    // step.
    return ((List<UnitDouble>) getProp("LOSS")).get(0);
  }

  public void setVent1 (Vent vent)
  {
    updateProp("VENT_ID", vent);
  }

  public void setVent2 (Vent vent)
  {
    updateProp("VENT2_ID", vent);
  }

  public void setLeakArea (UnitDouble area)
  {
    updateProp("AREA", area);
  }

  public void setEnthalpy (boolean enthalpy)
  {
    updateProp("LEAK_ENTHALPY", enthalpy);
  }

  public void setLoss (UnitDouble loss)
  {
    updateProp("LOSS", Arrays.asList(new UnitDouble[] { loss }));
  }

  private void updateProp (String name, Object value)
  {
    // Each setter changes exactly one property between pauseUpdates and resumeUpdates.
    pauseUpdates();
    setProp(name, value);
    resumeUpdates();
  }

  // ============================= IDirectDependent ==============================

  public void takeDepSnapshot (DepList list)
  {
    addDep(list, "VENT_ID");
    addDep(list, "VENT2_ID");
  }

  @SuppressWarnings("unchecked")
  public <T extends IPyroObject> void removeInvalidReplacements (T ref,
      Set<T> replacements)
  {
    // Candidates are passed through Util.keepIfNullOr with Vent.class as the accepted type.
    Util.keepIfNullOr(replacements, Vent.class);
  }

  @Override
  public Task taskReplaceDep (IPyroObject old, IPyroObject replacement)
  {
    if (old instanceof Vent)
    {
      return new AReplaceRefTask<Vent>(old, replacement)
      {
        protected void set (Vent val)
        {
          // Vent 1 is checked first, so if one vent fills both slots only vent 1 is replaced by a
          // single task.
          if (old.equals(getVent1()))
            setVent1(val);
          else if (old.equals(getVent2()))
            setVent2(val);
          else
            assert false;
        }
      };
    }
    return super.taskReplaceDep(old, replacement);
  }

  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    // Vent updates are reported as a geometry change of this leak; all other dependencies fall
    // back to the superclass.
    if (!(dep instanceof Vent))
      return super.taskUpdateDep(dep, events);
    else
      return GeomUtil.taskChanged(this);
  }
}
