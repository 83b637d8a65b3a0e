package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * An output of the model that FDS writes for a set of quantities over the
 * whole domain (boundary files, Plot3D files): the quantities, in order, and
 * the sign given to the velocity among them. The model holds one of each
 * kind; it belongs to the model directly, not to a group.
 */
public abstract class AMeasurementSet extends APyroObject implements IDirectDependent
{
  private static final long serialVersionUID = 1L;

  /**
   * Keeps insertion order and holds each quantity only once.
   */
  private LinkedHashSet<IQuantity> d_quantities;
  private VelocitySign d_velSign;
  /**
   * Not serialized, so it is null after reading until setDomain is called again.
   */
  private transient Object d_domain;

  protected AMeasurementSet (Collection<IQuantity> quantities)
  {
    // A copy, so later changes to the caller's collection do not reach the set.
    d_quantities = new LinkedHashSet<IQuantity>(quantities);
    d_velSign = VelocitySign.ALWAYS_POSITIVE;
  }

  /** The model, when the set is one of its outputs. */
  @Override
  public Object getDomain ()
  {
    // With no parent, the set answers with the model given to setDomain.
    return getParent() == null ? d_domain : super.getDomain();
  }

  /** Makes the set one of the model's outputs. */
  public void setDomain (Object domain)
  {
    d_domain = domain;
  }

  /** The quantities written, in order. */
  public Set<IQuantity> getQuantities ()
  {
    return Collections.unmodifiableSet(d_quantities);
  }

  public void setQuantities (Collection<IQuantity> quantities)
  {
    d_quantities = new LinkedHashSet<IQuantity>(quantities);
    // This always fires an event, even when the quantities are unchanged.
    changedEvt();
  }

  /** The sign given to the velocity, when it is one of the quantities. */
  public VelocitySign getVelocitySign ()
  {
    return d_velSign;
  }

  public void setVelocitySign (VelocitySign sign)
  {
    if (sign == d_velSign)
      return;
    d_velSign = sign;
    changedEvt();
  }

  @Override
  public Object clone ()
  {
    AMeasurementSet copy = (AMeasurementSet) super.clone();
    // The copy gets its own set. The domain is cleared, so the copy is no model's output until
    // setDomain.
    copy.d_quantities = new LinkedHashSet<IQuantity>(d_quantities);
    copy.d_domain = null;
    return copy;
  }

  //============================= IDirectDependent ================================

  /** The objects the quantities are taken of (e.g. their species). */
  @Override
  public void takeDepSnapshot (DepList list)
  {
    for (IQuantity q : d_quantities)
      QuantityUtil.takeDepSnapshot(list, DLink.STRONG, q);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    // A new replacer is used for each quantity. Each one trims the same candidates.
    for (IQuantity q : d_quantities)
      new QuantReplacer().removeInvalidReplacements(dep, candidates, q);
  }

  /** Each quantity taken of the object is then taken of the replacement. */
  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    // This replacer only records replacements and its tasks are empty, so the tasks returned in
    // the loop are dropped.
    QuantReplacer replacer = new QuantReplacer();
    for (IQuantity q : d_quantities)
      replacer.taskReplaceDep(dep, replacement, q);
    Map<IQuantity, IQuantity> replacements = replacer.d_replacements;
    if (replacements.isEmpty())
      return EmptyTask.INSTANCE;
    List<IQuantity> replaced = new ArrayList<IQuantity>();
    // Order is kept and unreplaced quantities stay. If two quantities become equal, setQuantities
    // keeps the first one.
    for (IQuantity q : d_quantities)
      replaced.add(replacements.getOrDefault(q, q));
    // The old value is a copy of the current order, so undo restores it exactly.
    return new AReplaceRefTask<Collection<IQuantity>>(new ArrayList<IQuantity>(d_quantities), replaced)
    {
      @Override
      protected void set (Collection<IQuantity> quantities)
      {
        setQuantities(quantities);
      }
    };
  }

  @Override
  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    return EmptyTask.INSTANCE;
  }

  /**
   * Checks replacements against the model the set is in, and collects the
   * replacement of each quantity.
   */
  private class QuantReplacer extends QuantityReplacer
  {
    final Map<IQuantity, IQuantity> d_replacements = new HashMap<IQuantity, IQuantity>();

    QuantReplacer ()
    {
      // Replacements are checked against the model only when the domain is a PyroMod. Otherwise
      // the model given is null.
      super(getDomain() instanceof PyroMod ? (PyroMod) getDomain() : null);
    }

    @Override
    protected Task taskReplaceQuant (IQuantity ref, IQuantity replacement)
    {
      d_replacements.put(ref, replacement);
      return EmptyTask.INSTANCE;
    }
  }
}
