package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.units.UnitDouble;

/**
 * Writes the model's boundary output as BNDF records, one per quantity. The characteristic
 * velocity of the pressure coefficient and the gauge of the gauge heat flux, when they are not
 * FDS's defaults, are written to a PROP record of their own that the BNDF record names
 * (PROP_ID).
 */
public class BoundariesRenderer extends AFDS6Renderer {

    private final QuantityMap d_quantityMap;
    private final FDSNameMap d_nameMap;

    public BoundariesRenderer (QuantityMap quantityMap, FDSNameMap nameMap) {
        d_quantityMap = quantityMap;
        d_nameMap = nameMap;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (Boundaries.class);
    }

    @Override
    protected boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
        Boundaries bndf = (Boundaries) pyroObj;
        boolean rendered = false;
        // One BNDF per quantity; with no quantities nothing is written and false is returned.
        for (IQuantity quantity : bndf.getQuantities ()) {
            FDSRenderRecord rec = FDS6Const.newRenderRecord ("BNDF");
            d_quantityMap.renderQuantity (
                    rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null,
                    quantity);

            // The PROP record is rendered before the BNDF record, which names it by the PROP's ID.
            FDSRenderRecord prop = createPropRecord (bndf, quantity.get (), rec.getString ("QUANTITY"));
            if (prop != null) {
                renderer.render (prop, pyroObj);
                rec.setValue ("PROP_ID", prop.getString ("ID"));
            }
            renderer.render (rec, pyroObj);
            rendered = true;
        }
        return rendered;
    }

    /**
     * The PROP record of the quantity's parameters, or null when the quantity has none or they
     * are FDS's defaults.
     */
    private FDSRenderRecord createPropRecord (Boundaries bndf, Quantity quantity, String fdsName) {
        UnitDouble charVel = null;
        UnitDouble gaugeTemp = null;
        Double gaugeEmissivity = null;
        if (quantity == Quantity.PRESSURE_COEFFICIENT) {
            charVel = bndf.getPressCoeffCharVel ();
            // No PROP record when the characteristic velocity is not given or equals FDS's
            // default.
            if (charVel == null || isDefault ("CHARACTERISTIC_VELOCITY", charVel)) {
                return null;
            }
        } else if (quantity == Quantity.GAUGE_HEAT_FLUX) {
            gaugeTemp = bndf.getGaugeTemperature ();
            gaugeEmissivity = bndf.getGaugeEmissivity ();
            // An emissivity equal to FDS's default is dropped, but the gauge temperature alone
            // still calls for a PROP record.
            if (gaugeEmissivity != null
                    && gaugeEmissivity.equals (propField ("GAUGE_EMISSIVITY").initialValue)) {
                gaugeEmissivity = null;
            }
            if (gaugeTemp == null && gaugeEmissivity == null) {
                return null;
            }
        } else {
            return null;
        }

        FDSRenderRecord prop = FDS6Const.newRenderRecord ("PROP");
        // The ID is "BNDF_" plus the quantity's FDS name with spaces as underscores ("A B" gives
        // BNDF_A_B), made unique by the name map.
        prop.setValue ("ID", d_nameMap.generateName ("PROP", "BNDF_" + fdsName.replace (' ', '_')));
        prop.setValue ("CHARACTERISTIC_VELOCITY", charVel);
        // a gauge temperature given is written even when it is FDS's default: none is the ambient temperature
        prop.setValue ("GAUGE_TEMPERATURE", gaugeTemp);
        prop.setValue ("GAUGE_EMISSIVITY", gaugeEmissivity);
        return prop;
    }

    private static FDSRecordSpec.Field propField (String param) {
        return FDS6Const.getRecordSpecs ().get ("PROP").fields.get (param);
    }

    /** Whether the value is the FDS default of the PROP parameter. */
    private static boolean isDefault (String param, UnitDouble value) {
        UnitDouble def = (UnitDouble) propField (param).initialValue;
        // Compared in the default's unit and exactly; a value in an incompatible unit is never the
        // default, so it is written.
        return def != null && value.isCompatible (def.getUnit ())
                && Double.compare (value.getValue (def.getUnit ()), def.getValueNoUnit ()) == 0;
    }
}
