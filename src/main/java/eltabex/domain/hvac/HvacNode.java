package eltabex.domain.hvac;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * An HVAC node (FDS HVAC record with TYPE_ID='NODE'): a point where ducts
 * meet, or where the HVAC system opens to the model (at a vent, or to the
 * ambient). Its XYZ property is its location (a UnitPoint3D), VENT_ID the
 * {@link Vent} it opens at, FILTER_ID its {@link HvacFilter} (or null), and
 * opt_node_type its {@link NodeType}. At an end of the system, LOSS is the
 * pair of flow losses through it (FDS LOSS(1,1) and LOSS(2,1), one for each
 * direction of the flow); the losses between the ducts joined at a node are
 * {@link HvacDuctLoss}es.
 */
public class HvacNode extends AHvacGeomComponent
{

  private static final long serialVersionUID = 1L;

  /** What the node is: its opt_node_type property. */
  public enum NodeType
  {
    /** An end of the system open to the ambient (AMBIENT=.TRUE.). */
    AMBIENT(true),
    /** A junction of ducts inside the system. */
    INTERNAL(false),
    /** An end of the system open to the model at a vent (VENT_ID). */
    VENT(true);

    /** Whether the node is an end of the system, joined to one duct. */
    public final boolean terminal;

    private NodeType (boolean terminal)
    {
      this.terminal = terminal;
    }
  }

  public HvacNode (String name)
  {
    super(name);
    setProp("TYPE_ID", "NODE");
    setProp("opt_node_type", NodeType.INTERNAL);
    setProp("XYZ", Geometry.UP3D_ZERO);
    setProp("VENT_ID", null);
    setProp("FILTER_ID", null);
    // There are two entries: index 0 is LOSS(1,1) and index 1 is LOSS(2,1).
    setProp("LOSS", Arrays.asList(new UnitDouble[] { new UnitDouble(0.0, Unit.ONE),
        new UnitDouble(0.0, Unit.ONE) }));
  }

  /** The node's point, where FDS places it (see {@link HvacDuct}); empty when unknown. */
  public IGeomNode getGeom ()
  {
    // A VENT node that has a vent sits at the centre of the vent's bounds, and XYZ is then
    // ignored. A null point gives empty geometry.
    Point3d p = getVent() != null && getNodeType() == NodeType.VENT ? getVent().getBounds().getCenter()
        : ((UnitPoint3D) getProp("XYZ")).getPoint3dValue(Geometry.LU);
    return GeomNodeUtil.newNode(p == null ? EmptyGeom.INSTANCE : new Point(p));
  }

  /** Moves the node (its XYZ) to the point of the geometry. */
  public void setGeom (IGeomNode geom)
  {
    // Only a point moves the node. For a VENT node with a vent, getGeom still shows the vent
    // centre.
    if (geom.flatten().getLocalGeom() instanceof Point)
      setProp("XYZ", new UnitPoint3D(((Point) geom.flatten().getLocalGeom()).loc, Geometry.LU));
  }

  public DisplayGeom getDisplayGeom (IDisplayProps props)
  {
    return new DisplayGeom(getGeom(), new IPrimProps.Vertex(Color.BLUE, 6));
  }

  public NodeType getNodeType ()
  {
    return (NodeType) getProp("opt_node_type");
  }

  public void setNodeType (NodeType type)
  {
    setProp("opt_node_type", type);
  }

  /**
   * What the node is written as, joined to the given number of ducts: a node
   * joining several ducts is internal; an end of the system is open to the
   * ambient unless it opens at a vent (one it has).
   */
  public NodeType getFinalNodeType (int numDucts)
  {
    // More than one duct makes the node internal whatever its type. Example: an INTERNAL node with
    // one duct is written as AMBIENT.
    if (numDucts > 1)
      return NodeType.INTERNAL;
    if (getNodeType() == NodeType.VENT && getVent() != null)
      return NodeType.VENT;
    return NodeType.AMBIENT;
  }

  /** The vent the node opens at, or null. */
  public Vent getVent ()
  {
    return (Vent) getProp("VENT_ID");
  }

  /** Makes the node open at the vent; null leaves it at no vent. */
  public void setVent (Vent vent)
  {
    // The vent and the type change together in one update.
    pauseUpdates();
    setProp("VENT_ID", vent);
    // Null leaves the type alone. A VENT node with no vent is written as AMBIENT.
    if (vent != null)
      setNodeType(NodeType.VENT);
    resumeUpdates();
  }

  /** The filter at the node, or null. */
  public HvacFilter getFilter ()
  {
    return (HvacFilter) getProp("FILTER_ID");
  }

  /**
   * The two flow losses at an end of the system, one for each direction of
   * the flow: LOSS(1,1) and LOSS(2,1).
   */
  @SuppressWarnings("unchecked")
  public List<UnitDouble> getTerminalLoss ()
  {
    return (List<UnitDouble>) getProp("LOSS");
  }

  /**
   * Sets the two flow losses at an end of the system.
   *
   * @param loss11 LOSS(1,1)
   * @param loss21 LOSS(2,1)
   */
  public void setTerminalLoss (UnitDouble loss11, UnitDouble loss21)
  {
    // The order is fixed: LOSS(1,1) first, then LOSS(2,1).
    setProp("LOSS", Arrays.asList(new UnitDouble[] { loss11, loss21 }));
  }
}
