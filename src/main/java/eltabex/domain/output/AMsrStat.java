/*
 * Abstract base for a measurement statistic that holds a quantity, a set of integer statistic
 * codes, a region geometry, a visibility flag and custom FDS properties. Only points, axis-aligned
 * boxes and rectangles, grid geometries and linear arrays are accepted as regions. getMsrGeom
 * turns boxes into BlockGeom and rectangles into RestrictedRect, and getDisplayGeom picks the
 * colour and primitive style from the geometry kind. The dependency methods track the quantity
 * and, for a grid region, its grid. A replacement grid rebuilds the region, and quantity
 * replacement goes through an inner replacer that accepts only an equal quantity.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat, IDirectDependent
{
  static final long serialVersionUID = 1L;

  private IQuantity d_msr;
  private Set<Integer> d_stats;
  private IGeom d_geom;
  private boolean d_visible;
  private CustomFDSProps d_customProps;

  /**
   * Regions are drawn in a translucent blue, and points in the same blue fully opaque.
   */
  private static final Color s_boxColor = new Color(0.2f, 0.2f, 1, 0.3f);
  private static final Color s_pointColor = new Color(0.2f, 0.2f, 1, 1f);

  static
  {
    TVEntryPoint.registerReferencedUpdateTypes(Grid.class);
  }

  public abstract Predicate<Quantity> getQuantityFilter ();

  //============================= Constructor =====================================

  public AMsrStat (String name, IQuantity msr, Collection<Integer> stats,
      IGeom geom)
  {
    super(name);
    d_msr = msr;
    // Copies the caller's collection so later changes to it do not reach this object.
    d_stats = new HashSet<Integer>(stats);
    // The geometry check runs only when assertions are enabled, whereas setGeom drops invalid
    // shapes without notice.
    assert isValidGeom(geom);
    d_geom = geom;
    d_visible = true;
    d_customProps = CustomFDSProps.EMPTY;
  }

  private void readObject (ObjectInputStream ois) throws IOException,
      ClassNotFoundException
  {
    ois.defaultReadObject();
    //Backwards compatibility with versions that did not have custom props.
    if (d_customProps == null)
      d_customProps = CustomFDSProps.EMPTY;
  }

  public boolean equals (Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof AMsrStat))
      return false;
    AMsrStat stat = (AMsrStat) o;
    // Name and visibility take no part in equality; only quantity, stats, geometry and custom
    // properties are compared.
    return d_msr.equals(stat.d_msr) && d_stats.equals(stat.d_stats)
        && d_geom.equals(stat.d_geom)
        && d_customProps.equals(stat.d_customProps);
  }

  //============================= ICustomFDSPropsContainer ========================

  @Override
  public CustomFDSProps getCustomFDSProps (String type)
  {
    // The type argument is ignored: one property set serves every type.
    return d_customProps;
  }

  @Override
  public void setCustomFDSProps (String type, CustomFDSProps props)
  {
    // Identity comparison, so an equal but distinct props object still replaces the field and
    // fires a change event.
    if (d_customProps == props)
      return;
    d_customProps = props;
    changedEvt();
  }

  //============================= IMeasurementStat ================================

  public Object clone ()
  {
    AMsrStat clone = (AMsrStat) super.clone();
    // Gives the clone its own stats set, so setStats on either copy leaves the other's set
    // untouched.
    clone.d_stats = new HashSet<Integer>(d_stats);
    return clone;
  }

  public void setVisible (boolean visible)
  {
    if (d_visible == visible)
      return;
    d_visible = visible;
    changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
  }

  public boolean isVisible ()
  {
    return d_visible;
  }

  @Override
  public IQuantity getQuantity ()
  {
    return d_msr;
  }

  @Override
  public void setStats (Collection<Integer> stats)
  {
    // Clears before adding, so passing this object's own getStats view leaves the set empty, since
    // the view reflects the clear.
    d_stats.clear();
    d_stats.addAll(stats);
    changedEvt();
  }

  @Override
  public Set<Integer> getStats ()
  {
    // The view is read-only but live, showing any later setStats changes.
    return Collections.unmodifiableSet(d_stats);
  }

  /** The region of a new statistic: a box of 1 m at the origin. */
  protected static IGeom newDefaultGeom ()
  {
    return new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
  }

  public static boolean isValidGeom (IGeom g)
  {
    return ((g instanceof Point) || (g instanceof AABoxGeom)
        || (g instanceof AARectangle) || (g instanceof StatGeom.GridGeom) || (g instanceof StatGeom.LinearArrayGeom));
  }

  @Override
  public IGeomNode getGeom ()
  {
    return GeomNodeUtil.newNode(getMsrGeom());
  }

  @Override
  public IGeom getMsrGeom ()
  {
    // RestrictedRect must be tested before AARectangle because it extends it, so an already
    // converted rectangle is not wrapped again. For example, a box from (0,0,0) to (1,1,1) becomes
    // a BlockGeom with the same min, max and swizzle. Points, grid geometries and linear arrays
    // are returned unchanged.
    if (d_geom instanceof BlockGeom)
      return d_geom;
    else if (d_geom instanceof AABoxGeom)
    {
      AABoxGeom box = (AABoxGeom) d_geom;
      return new BlockGeom(box.min, box.max, box.swizzle);
    }
    else if (d_geom instanceof RestrictedRect)
      return d_geom;
    else if (d_geom instanceof AARectangle)
      return new RestrictedRect((AARectangle) d_geom);
    else
      return d_geom;
  }

  @Override
  public void setGeom (IGeomNode geom)
  {
    // Flattens the node and stores its local geometry; invalid kinds are ignored by the overload
    // below.
    setGeom(geom.flatten().getLocalGeom());
  }

  public void setGeom (IGeom geom)
  {
    // An invalid geometry leaves the old one in place and fires no event.
    if (isValidGeom(geom))
    {
      d_geom = geom;
      changedEvt();
    }
  }

  @Override
  public DisplayGeom getDisplayGeom (IDisplayProps dispProps)
  {
    Color color = (d_geom instanceof Point) ? s_pointColor : s_boxColor;
    // Points and line segments are drawn as size-10 vertices; every other shape is drawn as faces.
    IPrimProps primProps = (d_geom instanceof Point || d_geom instanceof LineSeg) ? new IPrimProps.Vertex(
        color, 10) : new IPrimProps.Face(color, null, 2);

    // Linear arrays get display geometry built by GeomUtil; everything else wraps the node from
    // getGeom.
    if (d_geom instanceof StatGeom.LinearArrayGeom)
      return GeomUtil.generateLinearArrayDisplayGeom(
          (StatGeom.LinearArrayGeom) d_geom, primProps);
    return new DisplayGeom(getGeom(), primProps);
  }

  //============================= IDirectDependent ================================

  @Override
  public void takeDepSnapshot (DepList list)
  {
    QuantityUtil.takeDepSnapshot(list, DLink.STRONG, d_msr);
    // The grid becomes a dependency only while the region is a grid geometry.
    if (d_geom instanceof StatGeom.GridGeom)
      list.add(DLink.STRONG, ((StatGeom.GridGeom) d_geom).grid);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (
      T dep,
      Set<T> canidates)
  {
    if (QuantityUtil.isQuantityRef(dep, d_msr))
      Util.keepOnlyNull(canidates);
  }

  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    if (QuantityUtil.isQuantityRef(dep, d_msr))
    {
      // The quantity can only be replaced by an equal one, which matches canReplaceQuant in
      // QuantReplacer.
      assert dep.equals(replacement);
      return new QuantReplacer().taskReplaceDep(dep, replacement, d_msr);
    }
    else if (dep instanceof Grid)
    {
      assert replacement != null;
      return new AReplaceRefTask<Grid>(dep, replacement)
      {
        protected void set (Grid val)
        {
          // Rebuilds the region around the new grid through setGeom, which validates it and fires
          // the change event.
          setGeom(GeomNodeUtil.newNode(new StatGeom.GridGeom((val))));
        }
      };
    }
    else
      //Intentionally empty;
      return EmptyTask.INSTANCE;
  }

  @Override
  public Task taskUpdateDep (IPyroObject dep, Collection<Object> events)
  {
    // A grid update moves or resizes a grid region, so it is reported as a geometry change; other
    // updates are ignored.
    if (dep instanceof Grid)
      return GeomUtil.taskChanged(this);
    else
      return EmptyTask.INSTANCE;
  }

  //============================= Inner Classes ===================================

  protected class QuantReplacer extends QuantityReplacer
  {
    public QuantReplacer ()
    {
      super((PyroMod) getDomain());
    }

    protected boolean canReplaceQuant (IQuantity ref, IQuantity replacement)
    {
      return (ref.equals(replacement));
    }

    protected Task taskReplaceQuant (IQuantity ref, IQuantity quant)
    {
      assert quant != null;
      return new AReplaceRefTask<IQuantity>(d_msr, quant)
      {
        protected void set (IQuantity val)
        {
          // Writes the outer object's quantity directly and fires its change event.
          d_msr = val;
          changedEvt();
        }
      };
    }
  }

  public static class RestrictedRect extends AARectangle
  {
    static final long serialVersionUID = 1L;

    public RestrictedRect (AARectangle rect)
    {
      // Copies every field of the source rectangle and differs only in the degrees of freedom it
      // reports.
      super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny,
          rect.d_maxx, rect.d_maxy, rect.flipped);
    }

    @Override
    public IDOF getDOF ()
    {
      return IDOF.ALIGNED;
    }
  }
}
