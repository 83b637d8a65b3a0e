/*
 * Holds what every output slice shares: the measured quantity, flow-vector and cell-centered
 * flags, and a visibility switch. Setters fire changedEvt so listeners see edits, and visibility
 * uses its own event. Geometry flows through getSliceGeom and setGeom(IGeom), which here yield
 * empty geometry and ignore input so subclasses supply the real shape; getGeom and getDisplayGeom
 * wrap whatever they return. The quantity is also recorded as a strong dependency, and replacing
 * it is routed back through setQuantity.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent {
    static final long serialVersionUID = 1L;
    
    private IQuantity d_measurement;
    private boolean d_includeFlowVector;
    private boolean d_visible;
    private boolean d_cellCentered;
    /**
     * Pink with alpha 150 of 255, so slice faces are drawn partly transparent.
     */
    private static final Color s_color = new Color(Color.PINK.getRed(),
                                                   Color.PINK.getGreen(),
                                                   Color.pink.getBlue(),
                                                   150);
    public Slice(final IQuantity measurement, final boolean includeFlowVector, final boolean cellCentered) {
        d_measurement = measurement;
        d_includeFlowVector = includeFlowVector;
        d_visible = true;
        d_cellCentered = cellCentered;
    }

    /**
     * d_visible is set before reading so it starts true; defaultReadObject then overwrites it with
     * any value the stream carries.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        d_visible = true;
        is.defaultReadObject();
    }

    public IQuantity getQuantity() {
        return d_measurement;
    }

    /**
     * Unlike the other setters, fires a change even when the same quantity is set again.
     */
    public void setQuantity(IQuantity q) {
        d_measurement = q;
        changedEvt();
    }

    public boolean includeFlowVector() {
        return d_includeFlowVector;
    }

    public void setIncludeFlowVector(boolean includeFlowVector) {
        if(d_includeFlowVector == includeFlowVector)
            return;
        d_includeFlowVector = includeFlowVector;
        changedEvt();
    }

    public boolean isCellCentered() {
        return d_cellCentered;
    }

    public void setCellCentered(boolean cellCentered) {
        if(d_cellCentered == cellCentered)
            return;
        d_cellCentered = cellCentered;
        changedEvt();
    }

    /**
     * Same test as equals: visibility is left out, so a hidden slice still matches a visible one
     * with the same quantity and flags.
     */
    public boolean isEquiv(Object obj) {
        if(obj == this)
            return true;

        if(obj instanceof Slice) {
            Slice rhs = (Slice)obj;
            return rhs.d_includeFlowVector == d_includeFlowVector &&
                   rhs.d_cellCentered == d_cellCentered &&
                   rhs.d_measurement.equals(d_measurement);
        }
        return false;
    }

    /**
     * Uses exactly the fields equals compares, so equal slices hash alike; with quantity hash h,
     * cell-centered false and flow vector true the result is ((7*31 + h)*31 + 0)*31 + 1.
     */
    public int hashCode() {
        int ret = 7;
        ret = 31*ret + d_measurement.hashCode();
        ret = 31*ret + (d_cellCentered ? 1 : 0);
        ret = 31*ret + (d_includeFlowVector ? 1 : 0);
        return ret;
    }

    public boolean equals(Object obj) {
        if(obj == this)
            return true;

        if(obj instanceof Slice) {
            Slice rhs = (Slice)obj;
            return rhs.d_includeFlowVector == d_includeFlowVector &&
                   rhs.d_cellCentered == d_cellCentered &&
                   rhs.d_measurement.equals(d_measurement);
        }
        return false;
    }

    public boolean isVisible() {
        return d_visible;
    }

    /**
     * Fires EVT_VISIBILITY_CHANGED rather than a plain change, and only when the value actually
     * flips.
     */
    public void setVisible(boolean visible) {
        if(d_visible == visible)
            return;
        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getSliceGeom());
    }

    public IGeom getSliceGeom() {
        return EmptyGeom.INSTANCE;
    }

    /**
     * Flattens the node so only its combined local geometry reaches setGeom(IGeom).
     */
    public void setGeom(IGeomNode geomNode) {
        setGeom(geomNode.flatten().getLocalGeom());
    }

    /**
     * Ignores the geometry here; subclasses override this to read edited geometry back.
     */
    public void setGeom(IGeom geom) {
    }

    public DisplayGeom getDisplayGeom(IDisplayProps dProps) {
        final IPrimProps pprops = new IPrimProps.Face(s_color, null, 0);
        return new DisplayGeom(getGeom(), pprops);
    }

    public void takeDepSnapshot(DepList depList) {
        QuantityUtil.takeDepSnapshot(depList, DLink.STRONG, getQuantity());
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T reqd, Set<T> replacements) {
        new QuantReplacer().removeInvalidReplacements(reqd, replacements, getQuantity());
    }

    /**
     * The returned task calls setQuantity through QuantReplacer, so the replacement also fires a
     * change event.
     */
    public Task taskReplaceDep(IPyroObject reqd, IPyroObject repl) {
        return new QuantReplacer().taskReplaceDep(reqd, repl, getQuantity());
    }

    public Task taskUpdateDep(IPyroObject rep, Collection<Object> unique) {
        return EmptyTask.INSTANCE;
    }

    private class QuantReplacer extends QuantityReplacer {
        public QuantReplacer() {
            // The domain is read when the replacer is built, once per call from
            // removeInvalidReplacements or taskReplaceDep.
            super((PyroMod)Slice.this.getDomain());
        }

        protected Task taskReplaceQuant(IQuantity oldQuant, IQuantity newQuant) {
            assert newQuant != null;
            return new AReplaceRefTask<IQuantity>(oldQuant, newQuant) {
                protected void set(IQuantity q) {
                    Slice.this.setQuantity(q);
                }
            };
        }
    }
}
