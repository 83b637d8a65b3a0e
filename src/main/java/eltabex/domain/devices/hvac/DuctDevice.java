package eltabex.domain.devices.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.util.theUtil;

/**
 * Places a duct gage at the duct's nodes: the midpoint of two, the node itself for one, or empty
 * geometry.
 */
public class DuctDevice extends HvacDevice {
  static final long serialVersionUID = 1L;

  public DuctDevice(String name, IQuantity msr) {
    super(name, msr);
  }

  @Override
  public IGeom getDevcGeom() {
    // Assumes an ObjectQuantity, as isValidQuantity requires. Any other IQuantity throws
    // ClassCastException here.
    ObjectQuantity objQ = (ObjectQuantity) getQuantity();
    Collection<?> hvacObjs = theUtil.filter(Arrays.asList(objQ.objects), HvacDuct.class);

    // Handle case where quantity has no objects.
    if (hvacObjs.isEmpty())
      return EmptyGeom.INSTANCE;

    // Extract the HVAC duct object.
    Iterator<?> objIt = hvacObjs.iterator();
    // Only the first duct in the quantity is used.
    HvacDuct hvacDuct = (HvacDuct) objIt.next();

    // Find the start & end node of duct.
    List<HvacNode> hvacNodes = (List<HvacNode>) hvacDuct.getProp("NODE_ID");
    // A missing list, an empty list or a null first node all leave the location unknown.
    if (hvacNodes == null || hvacNodes.isEmpty() || hvacNodes.get(0) == null) {
      // Case 1: No usable node defined, location unknown.
      System.err.printf("[x] Unable to find location for DUCT (%s)%n", hvacDuct.getName());
    } else if (hvacNodes.size() < 2) {
      // Case 2: Only one node defined, put gage at that node.
      HvacNode hvacNodeS = hvacNodes.get(0);
      Point3d det = getPointForNode(hvacNodeS);
      if (det != null) {
        return new Point(det);
      } else {
        System.err.printf("[xx] Unable to find location for DUCT (%s)%n", hvacDuct.getName());
      }
    } else {
      // Case 3: 2 sets of XYZ (normal defined), put gage at middle of start and end node.
      HvacNode hvacNodeS = hvacNodes.get(0);
      // Nodes beyond the second are ignored.
      HvacNode hvacNodeE = hvacNodes.get(1);
      Point3d s = getPointForNode(hvacNodeS);
      Point3d e = getPointForNode(hvacNodeE);
      if (s != null && e != null) {
        // Example: nodes at (0,0,0) and (2,4,6) put the gage at (1,2,3).
        Point3d det = Util3D.getMidPoint(s, e);
        return new Point(det);
      } else {
        System.err.printf("[xxx] Unable to find location for DUCT (%s)%n", hvacDuct.getName());
      }
    }
    // Every failed case logs and then ends here, so callers get empty geometry rather than null.
    return EmptyGeom.INSTANCE;
  }
}
