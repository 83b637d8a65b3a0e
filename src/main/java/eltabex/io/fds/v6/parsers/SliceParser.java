/*
 * Turns each SLCF record into either a planar slice or a volume slice, and adds it to the matching
 * slice list of the container. The plane fields are checked in the order PBX, PBY, PBZ. XB bounds
 * are read only when none of them is present. A record is left unhandled (false) in these cases:
 * its quantity can't be parsed, it carries AGL_SLICE, it repeats a slice already in the list, or
 * it yields neither form.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;

/**
 * Slice Parser
 * 
 *
 */
public class SliceParser extends AFDS6Parser {

    /**
     * Constructs a new SliceParser.
     * 
     * @param info a ParsingInfo.
     */
    public SliceParser(FDS6ParsingInfo info) {
        super(info);
    }

    /** {@inheritDoc} */
    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        // SLCF is the only record type this parser claims.
        recordTypes.add("SLCF");
    }

    /** {@inheritDoc} */
    @Override
    public void getUnsupportedFields(String recordType, Map<String, String> fields) {
        // recordType is not checked, so the same six fields are marked for any record type asked
        // about.
        fields.put("MAXIMUM_VALUE", "UNSUPPORTED");
        fields.put("MESH_NUMBER", "UNSUPPORTED");
        fields.put("MINIMUM_VALUE", "UNSUPPORTED");
        fields.put("QUANTITY2", "UNSUPPORTED");
        fields.put("VELO_INDEX", "UNSUPPORTED");
        fields.put("AGL_SLICE", "UNSUPPORTED");
    }

    /** {@inheritDoc} */
    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        boolean vector = rec.getBoolean("VECTOR", true);
        boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);
        IQuantity msr = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null,
                128, Intl.intl("SLCF ignored"), true, false);
        // A null quantity ends processing here, before any other field is read for slice shape.
        if (msr == null) {
            return false;
        }

        // Any AGL_SLICE value rejects the record, even when a plane or XB is also given.
        if (rec.getUnitDouble("AGL_SLICE") != null) {
            addWarning(rec, String.format("%s slices are not yet supported.", "AGL_SLICE"),
                    Intl.intl("Adding slice to additional records section."));
            return false;
        }

        PlanarSlice planarSlice = null;
        // The axis index is 0, 1 or 2 for X, Y or Z. Only the first plane field found counts, so a
        // record with both PBY and PBZ gives axis 1.
        if (rec.contains("PBX")) {
            planarSlice = new PlanarSlice(0, rec.getUnitDouble("PBX"), msr, vector, cellCentered);
        } else if (rec.contains("PBY")) {
            planarSlice = new PlanarSlice(1, rec.getUnitDouble("PBY"), msr, vector, cellCentered);
        } else if (rec.contains("PBZ")) {
            planarSlice = new PlanarSlice(2, rec.getUnitDouble("PBZ"), msr, vector, cellCentered);
        }

        /* If a planar slice was found, add it to the list of slices. */
        if (planarSlice != null) {
            SliceList slices = getContainer().getSlcfList();
            // The duplicate test uses the list's contains, so it depends on how PlanarSlice
            // defines equality.
            if (slices.contains(planarSlice)) {
                addWarning(rec, Intl.intl("Invalid SLCF record: Duplicate definition"),
                        Intl.intl("Ignoring duplicate record."));
                return false;
            }

            slices.add(planarSlice);
            flagObjectAdded(planarSlice);
            return true;
        }

        // Reached only when no PBX, PBY or PBZ field was present.
        AABoxGeom bounds = parseXBGeom(rec, "SLCF", "XB", true);
        if (bounds != null) {
            // The name comes from the quantity description, passed through the VolumeSlice name
            // generator. It is created before the duplicate check below.
            String name = getNames(VolumeSlice.class).generateValidName(msr.getDescription());
            VolumeSlice slice = new VolumeSlice(name, bounds, msr, vector, cellCentered);
            Slice3dList slices = getContainer().getSlcf3dList();
            if (slices.contains(slice)) {
                addWarning(rec, Intl.intl("Invalid SLCF record: Duplicate definition"),
                        Intl.intl("Ignoring duplicate record."));
                return false;
            }

            slices.add(slice);
            flagObjectAdded(slice);
            return true;
        }

        // The record had no plane field and no usable XB.
        addWarning(rec, Intl.intl("Unsupported Slice type encountered."),
                Intl.intl("Ignoring Slice record."));
        return false;
    }
}
