package eltabex.io.fds.v6.parsers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.SimParams;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Reads the Plot3D quantities of the DUMP record (PLOT3D_QUANTITY, PLOT3D_SPEC_ID,
 * PLOT3D_VELO_INDEX) into the model's Plot3D output. The other DUMP parameters are the
 * simulation parameters' ({@link SimParamsParser}). FDS writes five quantities: those not
 * given are its defaults. When a quantity can't be read, the Plot3D parameters are kept as they
 * were written, as custom parameters of the DUMP record.
 */
public class Plot3dParser extends AFDS6Parser {

    private static final String[] PARAMS = { "PLOT3D_QUANTITY", "PLOT3D_SPEC_ID", "PLOT3D_VELO_INDEX" };

    public Plot3dParser(FDS6ParsingInfo info) {
        super(info);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("DUMP");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // A DUMP record with none of the Plot3D parameters leaves the Plot3D output untouched; its
        // other parameters are read by the simulation parameters' parser.
        if (!rec.contains("PLOT3D_QUANTITY") && !rec.contains("PLOT3D_SPEC_ID")
                && !rec.contains("PLOT3D_VELO_INDEX")) {
            return true;
        }

        FDSArray<String> names = rec.getArray("PLOT3D_QUANTITY", true);
        FDSArray<String> specs = rec.getArray("PLOT3D_SPEC_ID", false);
        FDSArray<Integer> veloIndexes = rec.getArray("PLOT3D_VELO_INDEX", false);

        // Keeps the order written; a quantity equal to one already added is kept once.
        Set<IQuantity> quantities = new LinkedHashSet<IQuantity>();
        VelocitySign sign = VelocitySign.ALWAYS_POSITIVE;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            // An index left empty in PLOT3D_QUANTITY adds no quantity.
            if (name == null) {
                continue;
            }
            // The species may be null when PLOT3D_SPEC_ID has no value at this index.
            IQuantity quantity = parseQuantity(rec, name, specs.get(i));
            // One unreadable quantity keeps all of the Plot3D parameters as custom parameters, and
            // the Plot3D output is left as it was.
            if (quantity == null) {
                keepAsCustomProps(rec);
                return true;
            }
            // Only a velocity's index sets the sign; when several velocities have one, the last
            // wins.
            if (quantity.get() == Quantity.VELOCITY && veloIndexes.get(i) != null) {
                sign = parseVelocitySign(rec, veloIndexes.get(i));
            }
            quantities.add(quantity);
        }

        Plot3d plot3d = getContainer().getPlot3d();
        plot3d.setQuantities(quantities);
        plot3d.setVelocitySign(sign);
        flagObjectAdded(plot3d);
        return true;
    }

    /**
     * The Plot3D quantity of the FDS name and species, or null (with a warning) when it is no
     * Plot3D quantity.
     */
    private IQuantity parseQuantity(FDSParseRecord rec, String name, String specId) {
        // a record with the quantity alone, read as any other record's quantity
        FDSParseRecord qrec = new FDSParseRecord(FDS6Const.getRecordSpecs().get("ISOF"), rec.getDebugInfo());
        qrec.setValue("QUANTITY", name);
        qrec.setValue("SPEC_ID", specId);
        IQuantity quantity;
        try {
            quantity = getQuantityMap().parseQuantity(getParsingInfo(), qrec, "QUANTITY", null, "SPEC_ID",
                    null, null, null, true);
        } catch (FDSRecordFormatException e) {
            addWarning(rec, e.getError(), Intl.intl("Keeping the Plot3D quantities as custom parameters."));
            return null;
        }
        if (!QuantityUtil.canOutputAll(quantity.get(), QuantityUtil.OUT_PL3D)) {
            addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for output."), name),
                    Intl.intl("Keeping the Plot3D quantities as custom parameters."));
            return null;
        }
        return quantity;
    }

    /** Adds the Plot3D parameters given, as written, to the custom parameters of the DUMP record. */
    private void keepAsCustomProps(FDSParseRecord rec) {
        FDSRenderProps renderProps = EltaBex.getApp().getFDSRenderProps();
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (String param : PARAMS) {
            Object val = rec.get(param);
            if (val != null) {
                collectCustomVal(props, rec.getSpec().fields.get(param).render(renderProps, val));
            }
        }
        SimParams simParams = getContainer().getSimParams();
        simParams.setCustomFDSProps("DUMP",
                CustomFDSProps.union(simParams.getCustomFDSProps("DUMP"), CustomFDSProps.get(props)));
        flagObjectAdded(simParams);
    }
}
