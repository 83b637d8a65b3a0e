package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A solid profile output (FDS PROF): the profile of a quantity (QUANTITY)
 * through the solid at a point (XYZ) of a boundary, whose face is given by
 * its orientation (IOR: &plusmn;1, &plusmn;2, &plusmn;3 for the faces looking
 * along &plusmn;x, &plusmn;y, &plusmn;z).
 */
public class ProfRec extends NamedPyroObject implements IDirectDependent
{
  private static final long serialVersionUID = 1L;

  private int d_ior;
  private IQuantity d_quantity;
  private UnitPoint3D d_point;

  public ProfRec (String name, int ior, IQuantity quantity, UnitPoint3D point)
  {
    super(name);
    d_ior = ior;
    d_quantity = quantity;
    d_point = point;
  }

  /** The orientation of the boundary face (IOR). */
  public int getIOR ()
  {
    return d_ior;
  }

  public IQuantity getQuantity ()
  {
    return d_quantity;
  }

  /**
   * Private: only the dependency replacement task below changes the quantity, and it goes through
   * here so that changedEvt is fired.
   */
  private void setQuantity (IQuantity quantity)
  {
    d_quantity = quantity;
    changedEvt();
  }

  /** The point of the boundary (XYZ). */
  public UnitPoint3D getPoint ()
  {
    return d_point;
  }

  //============================= IDirectDependent ================================

  /** The objects the quantity is taken of. */
  @Override
  public void takeDepSnapshot (DepList list)
  {
    // The quantity is the only dependency; the point and the IOR refer to no model object.
    QuantityUtil.takeDepSnapshot(list, DLink.STRONG, d_quantity);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    // A new replacer on each call, so it sees the domain the profile is in at that time.
    new QuantReplacer().removeInvalidReplacements(dep, candidates, d_quantity);
  }

  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    return new QuantReplacer().taskReplaceDep(dep, replacement, d_quantity);
  }

  @Override
  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    // Nothing is derived from a dependency here, so changes to one need no update.
    return EmptyTask.INSTANCE;
  }

  private class QuantReplacer extends QuantityReplacer
  {
    QuantReplacer ()
    {
      // The replacer gets null when the profile's domain is not a PyroMod, e.g. before it is added
      // to a model.
      super(getDomain() instanceof PyroMod ? (PyroMod) getDomain() : null);
    }

    @Override
    protected Task taskReplaceQuant (IQuantity ref, IQuantity replacement)
    {
      return new AReplaceRefTask<IQuantity>(ref, replacement)
      {
        @Override
        protected void set (IQuantity q)
        {
          setQuantity(q);
        }
      };
    }
  }
}
