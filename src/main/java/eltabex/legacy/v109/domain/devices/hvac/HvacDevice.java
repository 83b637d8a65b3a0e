/*
 * Legacy HVAC devices that find their location from the HVAC objects held in their quantity, and
 * that are swapped for current-model duct or node devices on deserialization. Each subclass
 * implements getDevcGeom, which reads the "XYZ" property of the relevant HvacNode through
 * getPointForNode. getGeom wraps that result in a geometry node, and readResolve copies it onto
 * the replacement device. No geometry is stored here: setGeom ignores its argument and each call
 * recomputes the location, so the quantity must be an ObjectQuantity for either subclass to work.
 */
package eltabex.legacy.v109.domain.devices.hvac;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public abstract class HvacDevice
  extends ADevice
{
  // <b>protected members... </b>
  static final long serialVersionUID = 1L;

  /**
   * HVAC quantity
   */
  private IQuantity d_msr;

  // <b>constructors...</b>
  /**
   * Constructor.
   *
   * @param name name
   */
  public HvacDevice(String name, IQuantity msr) {
    super(name);
    d_msr = msr;
  }

  // <b>public methods... </b>
  public IQuantity getQuantity() {
    return d_msr;
  }

  /**
   * Overriden to set device's touch point to that of device it is located on
   * (for duct) or connecting (for node devices).
   */
  public IGeomNode getGeom() {
    // A new node is built on every call, so the location follows the current quantity objects;
    // when no location is found, the EmptyGeom from getDevcGeom is wrapped instead.
    return GeomNodeUtil.newNode(getDevcGeom());
  }

  // Geometry is derived from the HVAC objects, so nothing is set.
  public void setGeom(IGeomNode newGeom) {
  }

  // <i>ADevice overrides... </i>
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // HVAC devices here supply no display geometry of their own.
    return DisplayGeom.EMPTY;
  }

  /**
   * Gets geometry for device.
   *
   * @return device geometry
   */
  abstract protected IGeom getDevcGeom();

  /**
   * Gets and returns point coordinate for node.
   *
   * @param node node for which to get point
   * @return node point
   */
  private static Point3d getPointForNode(HvacNode node) {
    // Returns null rather than throwing when the node or its "XYZ" property is missing, so callers
    // can report the missing location and fall back to EmptyGeom.
    if (node == null || node.getProp("XYZ") == null) { return null; }

    // The property is cast to UnitPoint3D and converted to metres, so every device location is in
    // SI metres whatever unit was stored.
    return ( (UnitPoint3D) node.getProp("XYZ")).getPoint3dValue(SI.METER);
  }

  public static class DuctDevice
    extends HvacDevice
  {
    // <b>protected members...</b>
    static final long serialVersionUID = 1L;

    public DuctDevice(String name, IQuantity msr) {
      super(name, msr);
    }

    public IGeom getDevcGeom() {
      // Keeps only the HvacDuct entries of the quantity's object array; the cast to ObjectQuantity
      // throws if the quantity is of another kind.
      Collection<?> c = theUtil.filter(
          Arrays.asList( ( (ObjectQuantity) getQuantity() ).objects),
          HvacDuct.class);
      if (c.isEmpty()) {
        return EmptyGeom.INSTANCE;
      }

      // Only the first duct is used when the quantity lists several.
      HvacDuct node = (HvacDuct) c.iterator().next();
      // NODE_ID is read as a list of HvacNode objects; the casts below throw if an entry has
      // another type.
      List<?> nodeIds = (List<?>) node.getProp("NODE_ID");
      if (nodeIds == null || nodeIds.isEmpty() || nodeIds.get(0) == null) {
        // The bracketed tags [x], [xx] and [xxx] show which lookup failed: no usable node list, a
        // single node without a point, or an end pair missing a point.
        System.err.printf("[x] Unable to find location for DUCT (%s)%n",
                          node.getName());
        return EmptyGeom.INSTANCE;
      }

      // A list of one node takes this branch, while a list of three uses nodes 0 and 1 and ignores
      // the third.
      if (nodeIds.size() < 2) {
        Point3d targ = HvacDevice.getPointForNode( (HvacNode) nodeIds.get(0));
        if (targ != null) {
          return new Point(targ);
        }

        System.err.printf("[xx] Unable to find location for DUCT (%s)%n",
                          node.getName());
      }
      else {
        Point3d targ1 = HvacDevice.getPointForNode(
            (HvacNode) nodeIds.get(0));
        Point3d targ2 = HvacDevice.getPointForNode(
            (HvacNode) nodeIds.get(1));
        // Both ends need a point; if either is missing, no partial location is used.
        if (targ1 != null && targ2 != null) {
          Point3d midPt = Util3D.getMidPoint(targ1, targ2);
          return new Point(midPt);
        }

        System.err.printf("[xxx] Unable to find location for DUCT (%s)%n",
                          node.getName());
      }

      return EmptyGeom.INSTANCE;
    }

    // <i>serialization methods... </i>
    @SuppressWarnings("serial")
	private Object readResolve() throws ObjectStreamException
    {
      eltabex.domain.devices.hvac.DuctDevice dev;
      // The replacement keeps the name and quantity and is given the location computed now through
      // getGeom, because the current-model device takes its geometry explicitly.
      dev = new eltabex.domain.devices.hvac.DuctDevice(getName(), getQuantity());
      dev.setGeom(getGeom());
      return dev;
    }
  }

  public static class NodeDevice
    extends HvacDevice
  {
    // <b>protected members...</b>
    static final long serialVersionUID = 1L;

    public NodeDevice(String name, IQuantity msr) {
      super(name, msr);
    }

    public IGeom getDevcGeom() {
      ObjectQuantity quant = (ObjectQuantity) getQuantity();
      Collection<?> c = theUtil.filter(
          Arrays.asList(quant.objects), HvacNode.class);
      if (c.isEmpty()) {
        return EmptyGeom.INSTANCE;
      }

      // Pressure-difference quantities span two nodes and get no single location, so they fall
      // through to EmptyGeom; the assert checks that count only when assertions are enabled.
      if (quant.get() == Quantity.HVAC_NODE_PRESSURE_DIFFERENCE) {
        assert(c.size() == 2);
        // No location for pressure difference devices.
      }
      else {
        // Any other quantity is located at the first HvacNode in the object array.
        HvacNode node = (HvacNode) c.iterator().next();
        Point3d targ = HvacDevice.getPointForNode(node);
        if (targ != null) {
          return new Point(targ);
        }

        System.err.printf("[x] Unable to find location for NodeDevice (%s)%n",
                          node.getName());
      }

      return EmptyGeom.INSTANCE;
    }

    // <i>serialization methods... </i>
    @SuppressWarnings("serial")
	private Object readResolve() throws ObjectStreamException
    {
      eltabex.domain.devices.hvac.NodeDevice dev;
      // As for ducts, the name, quantity and freshly computed location are carried onto the
      // current-model device.
      dev = new eltabex.domain.devices.hvac.NodeDevice(getName(), getQuantity());
      dev.setGeom(getGeom());
      return dev;
    }
  }
}
