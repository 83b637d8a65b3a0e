package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

/**
 * Writes the model's solid profiles as PROF records. The temperature inside the wall is
 * written as FDS's profile QUANTITY 'TEMPERATURE'. The objects a profile's quantity is taken of
 * (e.g. a material) are dependencies of the profile: the material renderer writes them.
 */
public class ProfRenderer extends AFDS6Renderer {

    private final QuantityMap d_quantityMap;

    /**
     * @param matRdr the renderer of the materials, which writes those the profiles' quantities
     *        are taken of (they are the profiles' dependencies)
     */
    public ProfRenderer (QuantityMap quantityMap, MaterialRenderer matRdr) {
        d_quantityMap = quantityMap;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (ProfRec.class);
    }

    @Override
    protected boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
        ProfRec prof = (ProfRec) pyroObj;

        FDSRenderRecord rec = FDS6Const.newRenderRecord ("PROF");
        rec.setValue ("ID", prof.getName ());
        // This quantity is mapped here to the profile's "TEMPERATURE" and does not go through the
        // quantity map.
        if (prof.getQuantity ().get () == Quantity.INSIDE_WALL_TEMPERATURE) {
            rec.setValue ("QUANTITY", "TEMPERATURE");
        } else {
            d_quantityMap.renderQuantity (
                    rec, "QUANTITY", null, null, null, null, null,
                    prof.getQuantity ());
        }
        renderLoc (rec, "XYZ", prof.getPoint ());
        // IOR is the FDS direction the surface faces: an axis 1 to 3, signed.
        rec.setValue ("IOR", Integer.valueOf (prof.getIOR ()));
        renderer.render (rec, pyroObj);
        return true;
    }
}
