package eltabex.io.fds.v6.parsers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the BNDF records (one per quantity) into the model's boundary output. Two quantities
 * take parameters from the PROP record their PROP_ID names: the characteristic velocity of the
 * pressure coefficient (CHARACTERISTIC_VELOCITY) and the temperature and emissivity of the gauge
 * of the gauge heat flux (GAUGE_TEMPERATURE, GAUGE_EMISSIVITY); without PROP_ID they are FDS's
 * defaults. This parser also takes the PROP records, only to find those. A BNDF record the
 * boundary output can't hold (cell centered, unknown parameters, a PROP_ID for another
 * quantity) is kept as text.
 */
public class BoundariesParser extends AFDS6Parser {

    /** The PROP records of the file, by ID. */
    private final Map<String, FDSParseRecord> d_props = new HashMap<String, FDSParseRecord>();

    /** The quantities of the file's BNDF records, in order. */
    private final Set<IQuantity> d_quantities = new LinkedHashSet<IQuantity>();

    /** The PROP records read into the boundary output. */
    private final Set<FDSParseRecord> d_usedProps = new LinkedHashSet<FDSParseRecord>();

    /** The parameters of a PROP record that the boundary output holds. */
    private static final Set<String> PROP_PARAMS = new HashSet<String>(Arrays.asList(
            "ID", "CHARACTERISTIC_VELOCITY", "GAUGE_TEMPERATURE", "GAUGE_EMISSIVITY"));

    public BoundariesParser(FDS6ParsingInfo info) {
        super(info);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("BNDF");
        recordTypes.add("PROP");
    }

    /** Indexes the PROP records first: a BNDF record may come before the PROP it names. */
    @Override
    public void process(Collection<FDSParseRecord> recordsToProcess, Collection<FDSParseRecord> additionalRecords)
            throws FDSRecordFormatException {
        for (FDSParseRecord rec : recordsToProcess) {
            String id = rec.getType().equals("PROP") ? rec.getString("ID") : null;
            if (id != null && !d_props.containsKey(id)) {
                d_props.put(id, rec);
            }
        }
        super.process(recordsToProcess, additionalRecords);
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (!rec.getType().equals("BNDF")) {
            return true; // PROP records are the device parsers'
        }

        if (!rec.getUnknownProps().isEmpty()) {
            addWarning(rec, String.format(Intl.intl("BNDF parameter %s is not supported."),
                    rec.getUnknownProps().get(0).key),
                    Intl.intl("Adding boundary quantity to additional records section."));
            return false;
        }
        if (rec.getBoolean("CELL_CENTERED", true)) {
            addWarning(rec, Intl.intl("Cell centered boundary quantities are not supported."),
                    Intl.intl("Adding boundary quantity to additional records section."));
            return false;
        }

        IQuantity quantity = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null,
                QuantityUtil.OUT_BNDF, Intl.intl("Adding boundary quantity to additional records section."), true,
                false);
        if (quantity == null) {
            return false;
        }

        Quantity q = quantity.get();
        String propId = rec.getString("PROP_ID");
        FDSParseRecord prop;
        if (propId == null) {
            // FDS's defaults
            prop = new FDSParseRecord(FDS6Const.getRecordSpecs().get("PROP"), null);
        } else {
            prop = d_props.get(propId);
            if (prop == null) {
                addWarning(rec, String.format(Intl.intl("PROP record, %s, could not be found."), propId),
                        Intl.intl("Adding boundary quantity to additional records section."));
                return false;
            }
            if (q != Quantity.PRESSURE_COEFFICIENT && q != Quantity.GAUGE_HEAT_FLUX) {
                addWarning(rec, String.format(Intl.intl("PROP_ID of boundary quantity %s is not supported."),
                        rec.getString("QUANTITY")),
                        Intl.intl("Adding boundary quantity to additional records section."));
                return false;
            }
            if (!PROP_PARAMS.containsAll(prop.getProperties().keySet()) || !prop.getUnknownProps().isEmpty()) {
                addWarning(rec, String.format(
                        Intl.intl("PROP record, %s, has parameters boundary quantities don't use."), propId),
                        Intl.intl("Adding boundary quantity to additional records section."));
                return false;
            }
            d_usedProps.add(prop);
        }

        if (!d_quantities.add(quantity)) {
            addWarning(rec, Intl.intl("Invalid BNDF record: Duplicate definition"),
                    Intl.intl("Ignoring duplicate record."));
            return true;
        }

        Boundaries bndf = getContainer().getBoundaryOutput();
        if (q == Quantity.PRESSURE_COEFFICIENT) {
            UnitDouble vel = prop.getUnitDouble("CHARACTERISTIC_VELOCITY", true);
            bndf.setPressCoeffCharVel(SIUS.newud(vel.getValue(SIUS.unit(8)), 8));
        } else if (q == Quantity.GAUGE_HEAT_FLUX) {
            UnitDouble temp = prop.getUnitDouble("GAUGE_TEMPERATURE", false);
            bndf.setGaugeTemperature(temp == null ? null : SIUS.newud(temp.getValue(SIUS.unit(1)), 1));
            bndf.setGaugeEmissivty(prop.getDouble("GAUGE_EMISSIVITY", true));
        }
        return true;
    }

    /** Adds the file's quantities to those of the model's boundary output. */
    @Override
    protected void done() throws FDSRecordFormatException {
        if (d_quantities.isEmpty()) {
            return;
        }
        Boundaries bndf = getContainer().getBoundaryOutput();
        Set<IQuantity> quantities = new LinkedHashSet<IQuantity>(bndf.getQuantities());
        quantities.addAll(d_quantities);
        bndf.setQuantities(quantities);
        flagObjectAdded(bndf);
    }

    /**
     * The PROP records read into the boundary output are written again with it: none of them is
     * kept as text, even when no device uses it (the PROP parser then leaves it unparsed).
     */
    @Override
    public void postProcess() throws FDSRecordFormatException {
        getResult().unparsedRecords.removeAll(d_usedProps);
    }
}
