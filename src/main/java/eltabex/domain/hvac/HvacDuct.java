package eltabex.domain.hvac;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * An HVAC duct (FDS HVAC record with TYPE_ID='DUCT'): it joins two nodes. Its
 * NODE_ID property is the list of its two {@link HvacNode}s, first the one
 * the flow leaves; an end not yet joined is null.
 * <p>
 * Its cross section is given by the property opt_shape ({@link Shape}):
 * DIAMETER for a round duct, AREA and PERIMETER for another shape. What
 * drives or stops its flow is the property opt_none_damper_fan
 * ({@link AirflowObj}): a damper, its fan (FAN_ID, an {@link HvacFan}), its
 * aircoil (AIRCOIL_ID, an {@link HvacAircoil}) or a fixed volume flow. LOSS
 * is the pair of its flow losses (forward, reverse), LENGTH its length (null
 * for the distance between its nodes), ROUGHNESS its wall roughness and
 * REVERSE whether the flow it drives goes from the second node to the first.
 */
public class HvacDuct extends AHvacGeomComponent implements ISignalSink
{

  private static final long serialVersionUID = 1L;

  /** The shape of the duct's cross section: its opt_shape property. */
  public enum Shape
  {
    /** A round duct of a DIAMETER. */
    CIRCULAR,
    /** A duct of a cross section AREA and PERIMETER. */
    NON_CIRCULAR
  }

  /** What drives or stops the duct's flow: its opt_none_damper_fan property. */
  public enum AirflowObj
  {
    /** Nothing: the flow follows the pressures. */
    NONE,
    /** A damper, which closes the duct (DAMPER=.TRUE.; a control opens it). */
    DAMPER,
    /** Its fan (FAN_ID). */
    FAN,
    /** Its aircoil (AIRCOIL_ID). */
    AIRCOIL,
    /** A fixed volume flow (VOLUME_FLOW). */
    VOLFLOW
  }

  /** The property holding the fixed volume flow (a TimeBasedValue). */
  private static final String PROP_VOLFLOW = "val_VOLUME_FLOW";

  /**
   * The IDs of the nodes (NODE_ID) read from an FDS record, kept until the
   * nodes themselves are known.
   */
  public transient String d_n1, d_n2;

  /**
   * Owned by this duct; clone gives a copy its own pin.
   */
  private InPin d_input = new InPin(this);

  public HvacDuct (String name)
  {
    super(name);
    setProp("TYPE_ID", "DUCT");
    // Two null ends until joined. This list is fixed at two: set works, add and remove throw.
    setProp("NODE_ID", Arrays.asList(new HvacNode[] { null, null }));
    setProp("opt_shape", Shape.CIRCULAR);
    // unit type 0: length, 79: area
    setProp("DIAMETER", SIUS.newud(0.1, 0));
    // Matches the 0.1 diameter: π·0.05² ≈ 0.00785 and π·0.1 ≈ 0.314, so switching to NON_CIRCULAR
    // keeps the same section.
    setProp("AREA", SIUS.newud(Math.PI * 0.05 * 0.05, 79));
    setProp("PERIMETER", SIUS.newud(Math.PI * 0.1, 0));
    setProp("opt_none_damper_fan", AirflowObj.NONE);
    // Set to null so the key exists and takeDepSnapshot and taskReplaceDep visit it.
    setProp("FAN_ID", null);
    setProp("AIRCOIL_ID", null);
    setProp("LOSS", Arrays.asList(new UnitDouble[] { new UnitDouble(0.0, Unit.ONE),
        new UnitDouble(0.0, Unit.ONE) }));
    // Null makes getFinalLength use the distance between the nodes.
    setProp("LENGTH", null);
    setProp("ROUGHNESS", SIUS.newud(0.0, 0));
    setProp("REVERSE", Boolean.FALSE);
    // unit type 24: volume flow rate
    setProp(PROP_VOLFLOW, new TimeBasedValue<UnitDouble>(SIUS.newud(0.0, 24), TimeFunction.newDefault()));
  }

  /** The two nodes the duct joins, first the one the flow leaves; an end not joined is null. */
  @SuppressWarnings("unchecked")
  public List<HvacNode> getNodes ()
  {
    return (List<HvacNode>) getProp("NODE_ID");
  }

  /**
   * The fixed volume flow (VOLUME_FLOW) and how it is reached over time
   * (TAU_VF or RAMP_ID).
   */
  @SuppressWarnings("unchecked")
  public TimeBasedValue<UnitDouble> getVolflow ()
  {
    return (TimeBasedValue<UnitDouble>) getProp(PROP_VOLFLOW);
  }

  public void setVolflow (TimeBasedValue<UnitDouble> volflow)
  {
    setProp(PROP_VOLFLOW, volflow);
  }

  /**
   * The length written for the duct: its LENGTH, or else the distance
   * between its nodes; null when neither is known.
   */
  public UnitDouble getFinalLength ()
  {
    UnitDouble length = (UnitDouble) getProp("LENGTH");
    // A set LENGTH wins even when the nodes are moved.
    if (length != null)
      return length;
    List<HvacNode> nodes = getNodes();
    // Guards a NODE_ID shorter than two, which the constructor never makes.
    if (nodes == null || nodes.size() < 2)
      return null;
    Point3d a = getLocation(nodes.get(0));
    Point3d b = getLocation(nodes.get(1));
    if (a == null || b == null)
      return null;
    // Nodes at (0, 0, 0) and (3, 4, 0) give 5, in Geometry.LU.
    return new UnitDouble(a.distance(b), Geometry.LU);
  }

  /** The segment between the duct's nodes; empty while an end is not joined. */
  public IGeomNode getGeom ()
  {
    List<HvacNode> nodes = getNodes();
    Point3d a = nodes == null || nodes.size() < 2 ? null : getLocation(nodes.get(0));
    Point3d b = nodes == null || nodes.size() < 2 ? null : getLocation(nodes.get(1));
    // An empty geometry rather than null, so callers always get a node.
    return GeomNodeUtil.newNode(a == null || b == null ? EmptyGeom.INSTANCE : new LineSeg(a, b));
  }

  /** The duct's shape follows its nodes: move them instead. */
  public void setGeom (IGeomNode geom)
  {
  }

  public DisplayGeom getDisplayGeom (IDisplayProps props)
  {
    return new DisplayGeom(getGeom(), new IPrimProps.Edge(Color.BLUE, 2, 0, 0));
  }

  /**
   * Where FDS places the node: at the center of its vent when it opens at
   * one, else at its XYZ; null when unknown.
   */
  private static Point3d getLocation (HvacNode node)
  {
    if (node == null)
      return null;
    // A vent node sits at the vent's center even when it has an XYZ; without a vent it falls back
    // to XYZ.
    if (node.getNodeType() == HvacNode.NodeType.VENT && node.getVent() != null)
      return node.getVent().getBounds().getCenter();
    UnitPoint3D p = (UnitPoint3D) node.getProp("XYZ");
    return p == null ? null : p.getPoint3dValue(Geometry.LU);
  }

  // ================================ ISignalSink ================================

  /** The device or control that switches the duct's flow on and off (DEVC_ID, CTRL_ID). */
  public IInPin getInputPin ()
  {
    return d_input;
  }

  /** A copy with its own input, connected as this one's. */
  @Override
  public Object clone ()
  {
    HvacDuct copy = (HvacDuct) super.clone();
    // super.clone copies only the reference; without this the copy would share a pin that belongs
    // to this duct.
    copy.d_input = d_input.copyFor(copy);
    return copy;
  }

  /** Also the objects driving the input. */
  @Override
  public void takeDepSnapshot (DepList list)
  {
    super.takeDepSnapshot(list);
    d_input.takeDepSnapshot(list, DLink.WEAK);
  }

  /** What drives the input may be replaced by another signal source, or dropped. */
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements (T dep, Set<T> candidates)
  {
    if (d_input.isDrivenBy(dep))
      Util.keepIfNullOr(candidates, ISignalSource.class);
    else
      super.removeInvalidReplacements(dep, candidates);
  }

  /**
   * The fan or aircoil driving the flow may be replaced; when it goes, nothing
   * drives the flow any more.
   */
  @Override
  public Task taskReplaceDep (IPyroObject dep, IPyroObject replacement)
  {
    // Checked first: an object driving the input is replaced only on the pin, not in the
    // properties.
    if (d_input.isDrivenBy(dep))
      return d_input.taskReplaceSource(dep, replacement);
    final Task replace = super.taskReplaceDep(dep, replacement);
    // Read when the task is made, not when it runs; undo restores this value.
    final Object airflow = getProp("opt_none_damper_fan");
    // Only the object the current mode uses counts: a fan left in FAN_ID while the mode is AIRCOIL
    // is cleared without touching the mode.
    boolean drivesFlow = (airflow == AirflowObj.FAN && dep == getProp("FAN_ID"))
        || (airflow == AirflowObj.AIRCOIL && dep == getProp("AIRCOIL_ID"));
    // A replacement takes the same property, so the mode still holds.
    if (replacement != null || !drivesFlow)
      return replace;
    return new AUndoableTask()
    {
      public void run ()
      {
        pauseUpdates();
        replace.run();
        // Else the mode would name a fan or aircoil that replace has just cleared.
        setProp("opt_none_damper_fan", AirflowObj.NONE);
        resumeUpdates();
      }

      public void undo ()
      {
        pauseUpdates();
        // Undone in the reverse order of run.
        setProp("opt_none_damper_fan", airflow);
        replace.undo();
        resumeUpdates();
      }
    };
  }
}
