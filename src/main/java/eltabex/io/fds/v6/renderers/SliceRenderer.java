/*
 * Emits one SLCF record for each Slice object. The quantity, flow-vector and cell-centering
 * settings are always written. A planar slice is then placed by the coordinate of its plane, and a
 * volume slice by its bounding box and name.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.units.UnitAABox;

public class SliceRenderer extends AFDS6Renderer {

    private final QuantityMap d_quantityMap;

    public SliceRenderer (QuantityMap msrQuantity) {
        d_quantityMap = msrQuantity;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (Slice.class);
    }

    @Override
    public boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
        Slice slc = (Slice) pyroObj;

        // A new record is made for every slice and handed to the renderer, and the method always
        // reports it as rendered.
        FDSRenderRecord rec = FDS6Const.newRenderRecord ("SLCF");
        d_quantityMap.renderQuantity (
                rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null,
                slc.getQuantity ());
        rec.setValue ("VECTOR", slc.includeFlowVector (), false);
        rec.setValue ("CELL_CENTERED", slc.isCellCentered (), false);
        // For a planar slice, only the field for its normal axis is set. For example, plane 2 with
        // location 1.5 m writes PBZ = 1.5.
        if (slc instanceof PlanarSlice) {
            PlanarSlice planar = (PlanarSlice) slc;
            String fldName;
            // plane index: 0 = x, 1 = y, 2 = z
            switch (planar.getPlane ()) {
                case 0:
                    fldName = "PBX";
                    break;
                case 1:
                    fldName = "PBY";
                    break;
                case 2:
                    fldName = "PBZ";
                    break;
                default:
                    assert false;
                    fldName = "";
            }
            rec.setValue (fldName, planar.getLocation ());
        } else if (slc instanceof VolumeSlice) {
            VolumeSlice volume = (VolumeSlice) slc;
            UnitAABox aabox = GeomUtil.getUnitBounds (volume);
            renderXB (rec, "XB", aabox.getMin (), aabox.getMax ());
            rec.setValue ("FYI", volume.getName ());
        }
        renderer.render (rec, pyroObj);
        return true;
    }
}
