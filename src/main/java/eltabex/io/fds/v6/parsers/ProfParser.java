package eltabex.io.fds.v6.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitPoint3D;

/**
 * Reads the PROF records into the model's solid profiles: the point of the boundary (XYZ), the
 * orientation of its face (IOR) and the quantity profiled through the solid. FDS's QUANTITY
 * 'TEMPERATURE' of a profile is the temperature inside the wall. A record with parameters a
 * profile doesn't hold (FORMAT_INDEX other than 1, unknown ones) is kept as text.
 */
public class ProfParser extends AFDS6Parser {

    public ProfParser(FDS6ParsingInfo info) {
        super(info);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("PROF");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Returning false leaves the record as an additional record, kept as written.
        if (!rec.getUnknownProps().isEmpty()) {
            addWarning(rec, String.format(Intl.intl("PROF parameter %s is not supported."),
                    rec.getUnknownProps().get(0).key),
                    Intl.intl("Adding profile to additional records section."));
            return false;
        }
        // A missing FORMAT_INDEX counts as 1.
        Integer format = rec.getInteger("FORMAT_INDEX", true);
        if (format != null && format.intValue() != 1) {
            addWarning(rec, String.format(Intl.intl("PROF FORMAT_INDEX %d is not supported."), format),
                    Intl.intl("Adding profile to additional records section."));
            return false;
        }

        UnitPoint3D point = parseLoc(rec, "PROF", "XYZ", true);
        Integer ior = rec.getInteger("IOR", false);
        // IOR must be one of ±1, ±2 or ±3: -3 is valid, while 0, 4 or a missing IOR fail the
        // record.
        if (ior == null || ior.intValue() == 0 || Math.abs(ior.intValue()) > 3) {
            throw new FDSRecordFormatException(rec,
                    Intl.intl("PROF must specify the orientation of the boundary (IOR: -3 to 3, not 0)."));
        }

        IQuantity quantity;
        String fdsName = rec.getString("QUANTITY");
        // A profile's TEMPERATURE is the temperature inside the wall. It is matched here, ignoring
        // case and surrounding spaces, before the general lookup.
        if (fdsName != null && fdsName.trim().equalsIgnoreCase("TEMPERATURE")) {
            quantity = Quantity.INSIDE_WALL_TEMPERATURE.create();
        } else {
            quantity = parseQuantity(rec, "QUANTITY", null, null, null, null, null, QuantityUtil.OUT_PROF,
                    Intl.intl("Adding profile to additional records section."), true, false);
            // Null means a warning was added; the record stays an additional record.
            if (quantity == null) {
                return false;
            }
        }

        String name = parseName(rec, "ID", ProfRec.class, NAMEOPT_WARN_EMPTY);
        ProfRec prof = new ProfRec(name, ior.intValue(), quantity, point);
        getContainer().getProfList().add(prof);
        flagObjectAdded(prof);
        return true;
    }
}
