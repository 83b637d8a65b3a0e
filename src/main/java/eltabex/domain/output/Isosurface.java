package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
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

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * An animated isosurface output (FDS ISOF): the surfaces where a gas phase
 * quantity (QUANTITY, SPEC_ID) takes each of its contour values (VALUE(1:3)).
 * The velocity's isosurfaces may be signed as one of its components
 * (VELO_INDEX).
 */
public class Isosurface extends APyroObject implements IDirectDependent
{
  private static final long serialVersionUID = 1L;

  private IQuantity d_quantity;
  private List<UnitDouble> d_contours;
  private VelocitySign d_velSign;

  /**
   * @param quantity the quantity
   * @param contours the values whose surfaces are drawn, in the quantity's unit
   */
  public Isosurface (IQuantity quantity, List<UnitDouble> contours)
  {
    d_quantity = quantity;
    // A copy, so the caller's list can change without touching the isosurface.
    d_contours = new ArrayList<UnitDouble>(contours);
    d_velSign = VelocitySign.ALWAYS_POSITIVE;
  }

  public IQuantity getQuantity ()
  {
    return d_quantity;
  }

  private void setQuantity (IQuantity quantity)
  {
    // Private, so the quantity changes only through dependency replacement.
    d_quantity = quantity;
    changedEvt();
  }

  /** The values whose surfaces are drawn (VALUE). */
  public List<UnitDouble> getContours ()
  {
    return Collections.unmodifiableList(d_contours);
  }

  /** The sign given to the velocity (VELO_INDEX); for the velocity only. */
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
    Isosurface copy = (Isosurface) super.clone();
    // The copy gets its own contour list. The quantity is shared.
    copy.d_contours = new ArrayList<UnitDouble>(d_contours);
    return copy;
  }

  /** Equal to an isosurface of the same quantity, contours and velocity sign. */
  @Override
  public boolean equals (Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof Isosurface))
      return false;
    Isosurface other = (Isosurface) o;
    // The velocity sign counts for equality, so the same quantity and contours with another sign
    // are not equal.
    return d_quantity.equals(other.d_quantity) && d_contours.equals(other.d_contours)
        && d_velSign == other.d_velSign;
  }

  @Override
  public int hashCode ()
  {
    // The sign is left out of the hash. This is consistent because equal isosurfaces always share
    // quantity and contours.
    return 31 * d_quantity.hashCode() + d_contours.hashCode();
  }

  @Override
  public String toString ()
  {
    // Shown by the quantity's description alone. The contours and the sign do not appear.
    return d_quantity.getDescription();
  }

  //============================= IDirectDependent ================================

  /** The objects the quantity is taken of (e.g. its species). */
  @Override
  public void takeDepSnapshot (DepList list)
  {
    QuantityUtil.takeDepSnapshot(list, DLink.STRONG, d_quantity);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    new QuantReplacer().removeInvalidReplacements(dep, candidates, d_quantity);
  }

  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    // A replaced quantity is set through setQuantity, which fires a change event.
    return new QuantReplacer().taskReplaceDep(dep, replacement, d_quantity);
  }

  @Override
  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    return EmptyTask.INSTANCE;
  }

  private class QuantReplacer extends QuantityReplacer
  {
    QuantReplacer ()
    {
      // Replacements are checked against the model only when the domain is a PyroMod. Otherwise
      // the model given is null.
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
