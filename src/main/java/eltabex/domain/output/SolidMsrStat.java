package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * Statistics of a solid phase quantity over the solid boundaries in a
 * region (FDS DEVC records with STATISTICS, one per statistic and surface):
 * over all boundaries, or only over those of the surfaces given (SURF_ID).
 */
public class SolidMsrStat extends AMsrStat
{
  static final long serialVersionUID = 1L;

  private List<Surface> d_surfaces;

  /**
   * @param geom the region (see {@link AMsrStat#isValidGeom})
   * @param surfaces the surfaces whose boundaries are measured; the elements
   *        that are not surfaces are left out, and none stands for all
   *        boundaries
   * @param stats the statistics (see StatisticMap)
   */
  public SolidMsrStat (String name, IQuantity msr, IGeom geom, Collection<?> surfaces,
      Collection<Integer> stats)
  {
    super(name, msr, stats, geom);
    // Drops elements that are not surfaces, and repeats, keeping first-seen order. An empty list
    // means all boundaries.
    d_surfaces = new ArrayList<Surface>();
    for (Object s : surfaces)
      if (s instanceof Surface && !d_surfaces.contains(s))
        d_surfaces.add((Surface) s);
  }

  /**
   * A new statistic of the quantity over all boundaries, with no statistics
   * chosen yet, in a box of 1 m at the origin.
   */
  public SolidMsrStat (String name, IQuantity msr)
  {
    // No surfaces given, so it measures over all boundaries.
    this(name, msr, newDefaultGeom(), Collections.emptyList(), Collections.<Integer> emptyList());
  }

  /** The surfaces whose boundaries are measured; empty for all boundaries. */
  public List<Surface> getSurfaces ()
  {
    // A read-only view. Changes go through setSurfaces, which swaps in a new list rather than
    // editing this one.
    return Collections.unmodifiableList(d_surfaces);
  }

  /** The solid phase quantities. */
  @Override
  public Predicate<Quantity> getQuantityFilter ()
  {
    return q -> q.quantityType == QuantityType.SOLID;
  }

  @Override
  public Object clone ()
  {
    SolidMsrStat clone = (SolidMsrStat) super.clone();
    // The clone gets its own list, so the two never share one.
    clone.d_surfaces = new ArrayList<Surface>(d_surfaces);
    return clone;
  }

  @Override
  public boolean equals (Object o)
  {
    // Surfaces compare in order: the same surfaces in another order make the statistics unequal.
    return super.equals(o) && o instanceof SolidMsrStat
        && d_surfaces.equals(((SolidMsrStat) o).d_surfaces);
  }

  //============================= IDirectDependent ================================

  @Override
  public void takeDepSnapshot (DepList list)
  {
    super.takeDepSnapshot(list);
    // Each surface is a WEAK dependency; taskReplaceDep accepts a null replacement, which drops
    // it.
    for (Surface s : d_surfaces)
      list.add(DLink.WEAK, s);
  }

  /** A surface may be replaced by another, or dropped. */
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    // A measured surface that the quantity is not taken of may become null or another surface. Any
    // other dependency, or a surface the quantity also uses, is left to the superclass.
    if (measuresOn(dep)
        && !QuantityUtil.isQuantityRef(dep, getQuantity()))
      Util.keepIfNullOr(candidates, Surface.class);
    else
      super.removeInvalidReplacements(dep, candidates);
  }

  /** Measures on the replacement surface instead (on none when it is null). */
  @Override
  public Task taskReplaceDep (final IPyroObject dep, final IPyroObject replacement)
  {
    if (!measuresOn(dep))
      return super.taskReplaceDep(dep, replacement);
    return new AUndoableTask()
    {
      private List<Surface> d_old;

      public void run ()
      {
        // Keeps the old list itself for undo. setSurfaces replaces the field and never edits the
        // list, so this one stays as it was.
        d_old = d_surfaces;
        List<Surface> surfaces = new ArrayList<Surface>();
        for (Surface s : d_old)
        {
          // A null replacement drops the surface, and one already in the list is not added twice.
          // E.g. [A, B] with A replaced by B gives [B].
          Surface r = s == dep ? (Surface) replacement : s;
          if (r != null && !surfaces.contains(r))
            surfaces.add(r);
        }
        setSurfaces(surfaces);
      }

      public void undo ()
      {
        setSurfaces(d_old);
      }
    };
  }

  /** Whether the object is one of the surfaces measured on. */
  private boolean measuresOn (IPyroObject obj)
  {
    // Identity, not equals: only that very object counts as a dependency.
    for (Surface s : d_surfaces)
      if (s == obj)
        return true;
    return false;
  }

  private void setSurfaces (List<Surface> surfaces)
  {
    d_surfaces = surfaces;
    changedEvt();
  }
}
