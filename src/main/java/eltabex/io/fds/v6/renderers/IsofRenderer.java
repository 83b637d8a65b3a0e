/*
 * Takes the quantity through the shared quantity map, which fills QUANTITY and SPEC_ID, then
 * converts each contour to the SI unit of the quantity's unit type and writes one ISOF record per
 * isosurface.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Writes the model's isosurfaces as ISOF records: the quantity, its contour values in the
 * quantity's FDS unit, and the sign of the velocity (VELO_INDEX).
 */
public class IsofRenderer extends AFDS6Renderer {

    private final QuantityMap d_quantityMap;

    public IsofRenderer (QuantityMap quantityMap) {
        d_quantityMap = quantityMap;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (Isosurface.class);
    }

    @Override
    protected boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
        Isosurface isof = (Isosurface) pyroObj;

        FDSRenderRecord rec = FDS6Const.newRenderRecord ("ISOF");
        d_quantityMap.renderQuantity (
                rec, "QUANTITY", null, "SPEC_ID", null, null, null,
                isof.getQuantity ());

        // The contours carry their own units, so each is converted to the SI unit of the
        // quantity's unit type; a contour given in °C for a temperature quantity, for example, is
        // written in that SI unit instead.
        int unitType = isof.getQuantity ().get ().unitType;
        List<Double> values = new ArrayList<Double> ();
        for (UnitDouble contour : isof.getContours ()) {
            values.add (contour.getValue (SIUS.unit (unitType)));
        }
        rec.setValue ("VALUE", values);

        rec.setValue ("VELO_INDEX", renderVelocitySign (isof.getVelocitySign ()), false);
        renderer.render (rec, pyroObj);
        return true;
    }
}
