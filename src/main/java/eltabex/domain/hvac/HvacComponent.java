package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A named component of an HVAC system, written as an FDS HVAC record. Its
 * parameters are kept as properties named after the record's parameters
 * (TYPE_ID, AREA, LOSS, VENT_ID, NODE_ID, ...); a property that refers to
 * other model objects holds the objects (or a list of them), and these are
 * the component's dependencies. FDS parameters that EltaBex doesn't edit are
 * kept as the custom parameters of its HVAC record.
 */
public abstract class HvacComponent extends NamedPyroObject implements IDirectDependent,
    ICustomFDSPropsContainer
{

  private static final long serialVersionUID = 1L;

  /** The property holding the description (see {@link #getDesc()}). */
  private static final String PROP_DESC = "desc";

  private Map<String, Object> d_props;

  private CustomFDSProps d_customProps;

  public HvacComponent (String name)
  {
    super(name);
    // Insertion order: properties iterate in the order first set, which clone and taskReplaceDep
    // keep.
    d_props = new LinkedHashMap<String, Object>();
    d_customProps = CustomFDSProps.EMPTY;
  }

  /** The value of the property, or null when it has none. */
  public Object getProp (String name)
  {
    return d_props.get(name);
  }

  public void setProp (String name, Object value)
  {
    // containsKey rather than old == null, so a first set to null, as for FAN_ID, still adds the
    // key and fires. Values compare by identity: an equal but different object fires too.
    boolean known = d_props.containsKey(name);
    Object old = d_props.put(name, value);
    if (!known || old != value)
      changedEvt();
  }

  /**
   * A description the user keeps with the component, in the model only (the
   * HVAC record has no FYI).
   */
  public String getDesc ()
  {
    Object desc = getProp(PROP_DESC);
    return desc == null ? "" : (String) desc;
  }

  public void setDesc (String desc)
  {
    // Compared by equals so an unchanged text fires no event; null is stored and reads back as "".
    if (!getDesc().equals(desc))
      setProp(PROP_DESC, desc);
  }

  /**
   * Adds the model objects the property refers to (its value, or the
   * elements of its list value) as dependencies. The reference may be
   * cleared when the object goes.
   */
  protected void addDep (DepList list, String name)
  {
    Object value = getProp(name);
    // Nulls in a list, such as an unjoined NODE_ID end, fail instanceof and are skipped.
    if (value instanceof Collection)
    {
      for (Object o : (Collection<?>) value)
        if (o instanceof IPyroObject)
          list.add(DLink.WEAK, o);
    }
    else if (value instanceof IPyroObject)
      list.add(DLink.WEAK, value);
  }

  /** Equal to a component of the same class and name with equal properties. */
  @Override
  public boolean equals (Object o)
  {
    if (o == this)
      return true;
    // The cast needs super.equals to be false for objects of other classes.
    return super.equals(o) && d_props.equals(((HvacComponent) o).d_props);
  }

  /** A copy with its own properties. */
  @Override
  public Object clone ()
  {
    HvacComponent copy = (HvacComponent) super.clone();
    copy.d_props = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Object> e : d_props.entrySet())
    {
      Object value = e.getValue();
      // Only lists get a new list, one level deep; their elements and all other values are shared
      // with the original.
      if (value instanceof List)
        value = new ArrayList<Object>((List<?>) value);
      copy.d_props.put(e.getKey(), value);
    }
    return copy;
  }

  // ========================= ICustomFDSPropsContainer ==========================

  public void getCustomFDSTypes (Collection<String> types)
  {
    types.add("HVAC");
  }

  public CustomFDSProps getCustomFDSProps (String type)
  {
    return d_customProps;
  }

  public void setCustomFDSProps (String type, CustomFDSProps props)
  {
    if (d_customProps == props)
      return;
    d_customProps = props;
    changedEvt();
  }

  // ============================= IDirectDependent ==============================

  /** The objects all the properties refer to. */
  public void takeDepSnapshot (DepList list)
  {
    for (String name : d_props.keySet())
      addDep(list, name);
  }

  /** A reference may be cleared, or replaced by an object of the same class. */
  public <T extends IPyroObject> void removeInvalidReplacements (T dep,
      Set<T> candidates)
  {
    // Null, which clears the reference, is always kept; a subclass of the dep's class is not. dep
    // must not be null.
    candidates.removeIf(c -> c != null && c.getClass() != dep.getClass());
  }

  /**
   * Makes the properties that refer to the object (or hold it in their list)
   * refer to the replacement; null clears the references.
   */
  public Task taskReplaceDep (final IPyroObject dep, final IPyroObject replacement)
  {
    return new AUndoableTask()
    {
      private final Map<String, Object> d_replaced = new LinkedHashMap<String, Object>();

      public void run ()
      {
        // Emptied on each run, so a redo after undo records afresh.
        d_replaced.clear();
        pauseUpdates();
        // A copy of the names, so setProp may write the map inside the loop.
        for (String name : new ArrayList<String>(d_props.keySet()))
        {
          Object value = d_props.get(name);
          Object newValue = replaced(value, dep, replacement);
          // replaced returns the same object when nothing matched, so untouched properties are
          // neither recorded nor set.
          if (newValue != value)
          {
            d_replaced.put(name, value);
            setProp(name, newValue);
          }
        }
        resumeUpdates();
      }

      public void undo ()
      {
        pauseUpdates();
        for (Map.Entry<String, Object> e : d_replaced.entrySet())
          setProp(e.getKey(), e.getValue());
        resumeUpdates();
      }
    };
  }

  /**
   * The properties hold the objects themselves: nothing needs updating when
   * they change.
   */
  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    return EmptyTask.INSTANCE;
  }

  /**
   * The value with the object replaced: the replacement when the value is the
   * object, a new list when the value is a list holding it, else the value.
   */
  private static Object replaced (Object value, Object dep, Object replacement)
  {
    // Identity, not equals: an equal but distinct object stays.
    if (value == dep)
      return replacement;
    if (value instanceof List)
    {
      // A new list, so the old one stays as recorded for undo. Every occurrence is replaced and
      // the size kept: replacing A in [A, B] with null gives [null, B].
      List<Object> list = new ArrayList<Object>((List<?>) value);
      boolean found = false;
      for (int i = 0; i < list.size(); i++)
      {
        if (list.get(i) == dep)
        {
          list.set(i, replacement);
          found = true;
        }
      }
      if (found)
        return list;
    }
    return value;
  }
}
