/*
 * Places an HVAC node measurement device at the XYZ point of the first HvacNode in its object
 * quantity. Empty geometry is returned when there is no node, for pressure-difference quantities,
 * or when the node lacks XYZ; the last case also logs to stderr.
 */
package eltabex.domain.devices.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;

import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.util.theUtil;

public class NodeDevice extends HvacDevice {
  static final long serialVersionUID = 1L;

  public NodeDevice(String name, IQuantity msr) {
    super(name, msr);
  }

  @Override
  public IGeom getDevcGeom() {
    // The cast throws ClassCastException for any quantity that is not an ObjectQuantity.
    ObjectQuantity objQ = (ObjectQuantity) getQuantity();
    Collection<?> hvacObjs = theUtil.filter(Arrays.asList(objQ.objects), HvacNode.class);

    // Handle case where quantity has no objects.
    if (hvacObjs.isEmpty())
      return EmptyGeom.INSTANCE;

    // A pressure difference spans two nodes, so no single point is drawn; the size check runs only
    // with assertions enabled.
    if (objQ.get() == Quantity.HVAC_NODE_PRESSURE_DIFFERENCE) { // exactly 2 nodes
      assert hvacObjs.size() == 2;
      return EmptyGeom.INSTANCE;
    } else { // Only select one node. XYZ is required.
      Iterator<?> objIt = hvacObjs.iterator();
      // Any nodes after the first are ignored.
      HvacNode hvacNode = (HvacNode) objIt.next();

      Point3d det = getPointForNode(hvacNode);
      if (det != null) {
        return new Point(det);
      } else {
        System.err.printf("[x] Unable to find location for NodeDevice (%s)%n", hvacNode.getName());
      }
    }
    return EmptyGeom.INSTANCE;
  }
}
