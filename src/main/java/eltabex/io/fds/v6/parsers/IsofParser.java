/*
 * Turns each ISOF record into an isosurface in the container's list after four checks, in order:
 * no unknown parameters, a quantity that resolves, at least one non-null VALUE, and no equal
 * isosurface already listed. A failed check among the first three returns false, leaving the
 * record in the additional records; a duplicate returns true, so the record counts as handled but
 * adds nothing.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the ISOF records into the model's isosurfaces: the quantity (QUANTITY, SPEC_ID), its
 * contour values (VALUE, in the quantity's FDS unit) and the sign of the velocity (VELO_INDEX).
 * A record with parameters an isosurface doesn't hold is kept as text.
 */
public class IsofParser extends AFDS6Parser {

    public IsofParser(FDS6ParsingInfo info) {
        super(info);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("ISOF");
    }

    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Only the first unknown parameter is named in the warning, even when there are several.
        if (!rec.getUnknownProps().isEmpty()) {
            addWarning(rec, String.format(Intl.intl("ISOF parameter %s is not supported."),
                    rec.getUnknownProps().get(0).key),
                    Intl.intl("Adding isosurface to additional records section."));
            return false;
        }

        IQuantity quantity = parseQuantity(rec, "QUANTITY", null, "SPEC_ID", null, null, null,
                QuantityUtil.OUT_ISOF, Intl.intl("Adding isosurface to additional records section."), true,
                false);
        // A null quantity ends the parse here without any further warning from this method.
        if (quantity == null) {
            return false;
        }

        List<UnitDouble> contours = new ArrayList<UnitDouble>();
        // Null entries are skipped, so VALUE(2) alone still gives one contour.
        for (Object v : rec.getList("VALUE", false)) {
            if (v != null) {
                // Each number is read in the quantity's unit type.
                contours.add(SIUS.newud(((Number) v).doubleValue(), quantity.get().unitType));
            }
        }
        if (contours.isEmpty()) {
            addWarning(rec, Intl.intl("ISOF record has no VALUE."),
                    Intl.intl("Adding isosurface to additional records section."));
            return false;
        }

        Isosurface isof = new Isosurface(quantity, contours);
        isof.setVelocitySign(parseVelocitySign(rec, rec.getInteger("VELO_INDEX", false)));

        IsosurfaceMgr isofs = getContainer().getIsofList();
        // Whether an isosurface is a duplicate is decided by the manager's contains check.
        if (isofs.contains(isof)) {
            addWarning(rec, Intl.intl("Invalid ISOF record: Duplicate definition"),
                    Intl.intl("Ignoring duplicate record."));
            // True here keeps the duplicate out of the additional records as well.
            return true;
        }

        isofs.add(isof);
        flagObjectAdded(isof);
        return true;
    }
}
