package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

/**
 * Writes the quantities of the model's Plot3D output to the DUMP record: PLOT3D_QUANTITY (not
 * written when they are FDS's defaults), PLOT3D_SPEC_ID for those taken of a species, and
 * PLOT3D_VELO_INDEX for the sign of the velocity.
 */
public class Plot3dRenderer extends AFDS6Renderer {

    private final QuantityMap d_quantityMap;

    public Plot3dRenderer (QuantityMap quantityMap) {
        d_quantityMap = quantityMap;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (Plot3d.class);
    }

    @Override
    protected void fillSingletonRecords (SingletonRecords recs, IPyroObject pyroObj) {
        Plot3d plot3d = (Plot3d) pyroObj;

        List<String> names = new ArrayList<String> ();
        List<String> specs = new ArrayList<String> ();
        List<Integer> veloIndexes = new ArrayList<Integer> ();
        boolean hasSpecs = false;
        for (IQuantity quantity : plot3d.getQuantities ()) {
            // the quantity written alone, as any other record's quantity
            FDSRenderRecord qrec = FDS6Const.newRenderRecord ("ISOF");
            d_quantityMap.renderQuantity (qrec, "QUANTITY", null, "SPEC_ID", null, null, null, quantity);
            names.add (qrec.getString ("QUANTITY"));
            // Null entries are kept, so the species stay at the positions of their quantities.
            specs.add (qrec.getString ("SPEC_ID"));
            hasSpecs |= qrec.getString ("SPEC_ID") != null;
            // An index only for the velocity; null for others keeps the list in step with the
            // quantities.
            veloIndexes.add (quantity.get () == Quantity.VELOCITY
                    ? renderVelocitySign (plot3d.getVelocitySign ()) : null);
        }

        recs.dumpRec.setValue ("PLOT3D_QUANTITY", names, false);
        // PLOT3D_SPEC_ID is written only when at least one quantity is taken of a species.
        if (hasSpecs) {
            recs.dumpRec.setValue ("PLOT3D_SPEC_ID", specs);
        }
        recs.dumpRec.setValue ("PLOT3D_VELO_INDEX", veloIndexes);
    }
}
