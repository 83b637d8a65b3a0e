/*
 * Serves as the base for devices that measure an HVAC quantity, holding that quantity as the
 * device's single dependency. Geometry is never stored: getGeom wraps whatever the subclass's
 * getDevcGeom computes from the quantity, and setGeom does nothing. For dependency tracking, the
 * quantity is recorded as a strong link. Replacements go through a fresh QuantReplacer whose task
 * writes the new quantity back into this device and fires changedEvt.
 */
package eltabex.domain.devices.hvac;

import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class HvacDevice extends ADevice implements IDirectDependent {
  static final long serialVersionUID = 1L;

  /**
   * The only dependency this device has; the snapshot and replacement methods below all act on it.
   */
  private IQuantity d_msr;

  public HvacDevice(String name, IQuantity msr) {
    super(name);
    d_msr = msr;
  }

  public IQuantity getQuantity() {
    return d_msr;
  }

  public void setQuantity(IQuantity q) {
    // Unlike the replacement task path, this setter fires no changedEvt.
    d_msr = q;
  }

  @Override
  public void setGeom(IGeomNode node) {

  }

  @Override
  public IGeomNode getGeom() {
    // Recomputed on every call, so changes to the quantity or node positions show up without extra
    // bookkeeping.
    return GeomNodeUtil.newNode(getDevcGeom());
  }

  protected abstract IGeom getDevcGeom();

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // HVAC devices supply no display geometry of their own.
    return DisplayGeom.EMPTY;
  }

  /** get point locations for hvac node */
  public static Point3d getPointForNode(HvacNode node) {
    // Reads the node's XYZ property as a UnitPoint3D in meters; a null node or missing XYZ yields
    // null, which the subclasses treat as an unknown location.
    if (node != null && node.getProp("XYZ") != null)
      return ((UnitPoint3D) node.getProp("XYZ")).getPoint3dValue(SI.METER);

    return null;
  }

  public static boolean isValidQuantity(IQuantity q) {
    // Only object quantities qualify, which matches the subclasses' cast of the quantity to
    // ObjectQuantity.
    if (!(q instanceof ObjectQuantity))
      return false;

    ObjectQuantity objQ = (ObjectQuantity) q;
    // Not just any object will suffice for HVAC.
    for (IPyroObject pO : objQ.objects)
      if (pO instanceof HvacDuct || pO instanceof HvacNode)
        return true;

    return false;
  }

  //
  //
  // Implementation of IDirectDependent
  //
  //

  @Override
  public void takeDepSnapshot(DepList deps) {
    // Checked only when assertions are enabled; otherwise a null quantity is passed straight on.
    assert d_msr != null;
    QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T pO, Set<T> validReplacements) {
    // A new replacer is made per call, so no state carries over between replacement requests.
    QuantReplacer qr = new QuantReplacer();
    qr.removeInvalidReplacements(pO, validReplacements, d_msr);
  }

  @Override
  public Task taskReplaceDep(IPyroObject pO, IPyroObject replacment) {
    QuantReplacer qr = new QuantReplacer();
    return qr.taskReplaceDep(pO, replacment, d_msr);
  }

  @Override
  public Task taskUpdateDep(IPyroObject pO, Collection<Object> idxUndo) {
    // There is nothing derived to refresh, so an empty task is returned.
    return EmptyTask.INSTANCE;
  }


  //
  //
  // QuantityReplacer for dependency management
  //
  //
  private class QuantReplacer extends QuantityReplacer {
    public QuantReplacer() {
      // The owning device's domain is cast to PyroMod, so these dependency calls expect the device
      // to belong to one.
      super((PyroMod) getDomain());
    }

    @Override
    protected Task taskReplaceQuant(IQuantity from, IQuantity to) {
      assert (to != null);

      return new AReplaceRefTask<IQuantity>(from, to) {
        @Override
        protected void set(IQuantity obj) {
          // Writes the outer device's field and fires the outer device's change event, so
          // listeners see the replaced quantity.
          d_msr = obj;
          changedEvt();
        }
      };
    }
  }
}
