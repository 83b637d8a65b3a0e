package eltabex.io.fds.v6.parsers;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.StatisticMap;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitPoint3D;

/**
 * Statistics Parser
 * 
 *
 */
public class StatisticsParser extends AFDS6Parser {

    /**
     * Container for unique solid phase statistics.
     */
    private Map<StatHash, Set<Integer>> d_solidStatMap = new LinkedHashMap<>();

    /**
     * Container for unique gas phase statistics.
     */
    private Map<StatHash, Set<Integer>> d_gasStatMap = new LinkedHashMap<>();

    /**
     * Constructs a new StatisticsParser.
     * 
     * @param info a FDS6ParsingInfo.
     */
    public StatisticsParser(FDS6ParsingInfo info) {
        super(info);
    }

    /** {@inheritDoc} */
    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("DEVC");
    }

    /** {@inheritDoc} */
    @Override
    public void getUnsupportedFields(String recordType, Map<String, String> fields) {
        DeviceParser.getUnsupported(recordType, fields);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // A null stat is the normal case for a plain device.
        String stat = (String) rec.get("STATISTICS", false);
        boolean line = rec.contains("POINTS");
        boolean timeHistory = (Boolean) rec.getOptional("TIME_HISTORY").orElse(false);

        /* If this is not a statistics record, return. */
        if (stat == null && !line) {
            // A plain device record produces no warning here.
            return true;
        }

        /* Line records without a statistic are steady state measurements. */
        if (stat == null && line) {
            // This null branch must come first: the branches below call stat.equals and would fail
            // on null.
            stat = "STEADY STATE";
        }

        /* Adjust for Eltabex line measurements. */
        else if (stat.equals("RMS") && line) {
            // Lines use their own RMS name, so StatisticMap resolves the line variant.
            stat = "LINE RMS";
        }

        /* Unsupported line statistics. */
        else if (line && (stat.equals("COV") || stat.equals("CORRCOEF"))) {
            addWarning(rec, String.format(Intl.intl("%s statistics are not yet supported."), stat),
                    Intl.intl("Adding statistic to additional records section."));
            return false;
        }

        /*
         * Time history measurements (lines, points, areas and volumes) are supported by regular
         * devices.
         */
        if (line && timeHistory) {
            // This check comes after the COV and CORRCOEF check, so those still warn even with
            // TIME_HISTORY.
            return true;
        }

        /* Find steady state or time average statistic type. */
        Integer statFlag = StatisticMap.getPyroVal(stat);
        if (statFlag == null) {
            addWarning(rec, String.format(Intl.intl("Unrecognized statistic: %s"), stat),
                    Intl.intl("Ignoring statistic."));
            return true;
        }

        IQuantity msr = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID",
                "NODE_ID", statFlag, Intl.intl("Ignoring statistic."), true, false);
        if (msr == null) {
            return true;
        }

        // && binds tighter than ||, so this rejects a quantity that is neither GAS nor SOLID, or
        // one whose outputTypes lacks the lowest bit.
        if (msr.get().quantityType != QuantityType.GAS
                && msr.get().quantityType != QuantityType.SOLID
                || (msr.get().outputTypes & 1) != 1) {
            addWarning(rec,
                    String.format(Intl
                            .intl("Statitistics can only be measured for solid and gas phase quantities.")),
                    Intl.intl("Ignoring statistic."));
            return true;
        }

        // Every bit of statFlag must be set in outputTypes. For example, outputTypes 5 (binary
        // 101) allows a flag of 4 but rejects a flag of 2.
        if ((msr.get().outputTypes & statFlag.intValue()) != statFlag.intValue()) {
            addWarning(rec,
                    String.format(Intl.intl("Invalid statistic for quantity %s."),
                            rec.getString("QUANTITY")),
                    Intl.intl("Ignoring statistic."));
            return true;
        }

        // The geometry is built only after the quantity is validated, so its warnings come only
        // for usable quantities.
        IGeom geom = parseGeom(rec, msr, stat, statFlag);
        if (geom == null) {
            return true;
        }

        if (msr.get().quantityType == QuantityType.SOLID) {
            parseSolidStat(rec, msr, statFlag, geom);
        }

        else {
            parseGasStat(rec, msr, statFlag, geom);
        }
        return true;
    }

    /**
     * Builds a geometry object to define the statistic region for a statistic record.
     * 
     * @param rec a FDSParseRecord.
     * @param msr a Measurement.
     * @param stat the statistic name.
     * @param statFlag the flag value for the statistic method.
     * @return a IGeom object, or null if no geometry could be found.
     */
    private IGeom parseGeom(FDSParseRecord rec, IQuantity msr, String stat, int statFlag)
            throws FDSRecordFormatException {
        IGeom geom = null;

        UnitPoint3D loc = null;
        UnitPoint3D[] minMax = null;
        UnitPoint3D centerPoint = null;

        // POINTS may be null; it is passed unchanged to LinearArrayGeom.
        Integer points = rec.getInteger("POINTS", false);

        /* Get geometry for the statistic. */
        if (rec.contains("XB")) {
            // The XB midpoint is kept for the point-style branch in case no XYZ is given.
            minMax = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
            Point3d midPoint = Util3D.getMidPoint(minMax[0].getPoint3dValue(Geometry.LU),
                    minMax[1].getPoint3dValue(Geometry.LU));
            centerPoint = new UnitPoint3D(midPoint, Geometry.LU);
        }

        if (rec.contains("XYZ")) {
            loc = parseLoc(rec, "DEVC", "XYZ", true);
        }

        // When both XB and XYZ are present, each branch below decides which one wins.
        if (minMax == null && loc == null) {
            addWarning(rec, Intl.intl("Statistics must define either an XB or XYZ."),
                    Intl.intl("Ignoring statistic."));
            return null;
        }

        /* Get statistic geometry from the statistic flag. */
        if (statFlag == 33554432 || statFlag == 1073741824) {
            if (minMax == null) {
                addWarning(rec, String.format(Intl.intl("%s statistics must specify an XB."),
                        stat), Intl.intl("Ignoring statistic."));
                return null;
            }

            geom = new StatGeom.LinearArrayGeom(minMax[0].getPoint3dValue(Geometry.LU),
                    minMax[1].getPoint3dValue(Geometry.LU), points);
        }

        else if (statFlag == 4194304) {
            // toRect returns null when only an XYZ was given.
            AARectangle aArea = toRect(minMax);
            if (aArea == null) {
                addWarning(rec, String.format(Intl.intl("%s statistics must specify an area."),
                        stat), Intl.intl("Ignoring statistic."));
                return null;
            }

            geom = aArea;
        }

        else if (statFlag == 16777216 || statFlag == 134217728) {
            // XYZ takes priority over the XB midpoint.
            if (loc != null) {
                geom = new Point(loc.getPoint3dValue(Geometry.LU));
            }

            else {
                // The earlier check guarantees minMax, and therefore centerPoint, is set when loc
                // is null.
                assert centerPoint != null;
                geom = new Point(centerPoint.getPoint3dValue(Geometry.LU));
            }
        }

        else {
            /* If bounds were found, use these. */
            if (minMax != null) {
                // For all other flags, XB gives a box; without one, the statistic covers the whole
                // grid holding the XYZ point.
                geom = new AABoxGeom(toBox(minMax).getValue(Geometry.LU));
            }

            else {
                // loc is non-null here because minMax is null and the earlier check passed.
                Grid grid = getGridForPoint(loc);
                if (grid == null) {
                    addWarning(rec,
                            String.format(Intl.intl("Could not find grid for point %s."),
                                    loc.toString()),
                            Intl.intl("Ignoring statistic."));
                    return null;
                }

                geom = new StatGeom.GridGeom(grid);
            }
        }

        return geom;
    }

    /**
     * Gets the custom properties for a record.
     * 
     * @param rec a FDSParseRecord.
     * @return a Map<String, String> containing custom properties.
     */
    private Map<String, String> getCustomProps(FDSParseRecord rec) {
        Map<String, String> customProps = getCustomVals(rec).getProps();

        String propId = rec.getString("PROP_ID");
        if (propId != null) {
            // The map is copied before PROP_ID is added, so the map from getCustomVals is never
            // modified.
            customProps = new HashMap<>(customProps);
            // PROP_ID is stored quoted, and it takes part in StatHash equality. Records that
            // differ only in PROP_ID stay separate statistics.
            customProps.put("PROP_ID", "'" + propId + "'");
        }

        return customProps;
    }

    /**
     * Parses record for gas statistic parameters.
     * 
     * @param rec a FDSParseRecord.
     * @param msr a Measurement.
     * @param statFlag the flag value of the statistic method.
     * @param geom a IGeom that defines the statistic region.
     */
    private void parseGasStat(FDSParseRecord rec, IQuantity msr, int statFlag, IGeom geom)
            throws FDSRecordFormatException {
        /* Add statistic to container of gas stats. */
        StatHash stat = new StatHash(rec, geom, msr, getCustomProps(rec));

        /* For now, flag all statistic records for later processing. */
        getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);

        // Records with equal geometry, quantity and custom properties share one entry, and their
        // flags accumulate. The first record stays the key, so its ID names the merged statistic.
        Set<Integer> methods = d_gasStatMap.get(stat);
        if (methods == null) {
            methods = new HashSet<>();
            d_gasStatMap.put(stat, methods);
        }

        methods.add(statFlag);
    }

    /**
     * Builds an AARect for a bounds.
     * 
     * @param minMax points defining a bounds (in any order).
     * @return a AARect object or null if minMax is null.
     */
    private AARectangle toRect(UnitPoint3D[] minMax) {
        if (minMax != null) {
            return AARectangle.construct(minMax[0].getPoint3dValue(Geometry.LU),
                    minMax[1].getPoint3dValue(Geometry.LU), false);
        }

        return null;
    }

    /**
     * Builds a UnitAABox for a bounds.
     * 
     * @param minMax points defining a bounds (in any order).
     * @return a UnitAABox object, or null if minMax is null.
     */
    private UnitAABox toBox(UnitPoint3D[] minMax) {
        if (minMax != null) {
            UnitAABox box = new UnitAABox(minMax[0], minMax[1]);
            return box;
        }

        return null;
    }

    /**
     * Parses record for solid statistic parameters.
     * 
     * @param rec a FDSParseRecord.
     * @param msr a Measurement.
     * @param statFlag the flag value of the statistic method.
     * @param geom a IGeom that defines the statistic region.
     */
    private void parseSolidStat(FDSParseRecord rec, IQuantity msr, int statFlag, IGeom geom)
            throws FDSRecordFormatException {
        /* Add statistic to container of solid stats. */
        StatHash stat = new StatHash(rec, geom, msr, getCustomProps(rec));

        /* For now, flag all statistic records for later processing. */
        getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);

        // Same merging rule as for gas statistics, kept in a separate map.
        Set<Integer> methods = d_solidStatMap.get(stat);
        if (methods == null) {
            methods = new HashSet<>();
            d_solidStatMap.put(stat, methods);
        }

        methods.add(statFlag);
    }

    /**
     * Returns a grid that contains a point.
     * 
     * @param point a UnitPoint3D.
     * @return a Grid object or null if no such grid could be found.
     */
    private Grid getGridForPoint(UnitPoint3D point) {
        // Comparison is in meters with inclusive bounds, so a point on a shared face matches the
        // first grid found, in container and flatten order.
        Point3d locM = point.getValue(SI.METER);
        for (PyroMod container : getParsingInfo().getSourceContainers()) {
            for (Grid grid : container.getGridManager().flatten()) {
                Point3d minM = grid.getMinPoint().getValue(SI.METER);
                Point3d maxM = grid.getMaxPoint().getValue(SI.METER);

                if (locM.x >= minM.x && locM.x <= maxM.x && locM.y >= minM.y && locM.y <= maxM.y
                        && locM.z >= minM.z && locM.z <= maxM.z) {
                    return grid;
                }
            }
        }

        return null;
    }

    /**
     * Outputs resultant measurement statistic objects.
     * 
     * @throws FDSRecordFormatException
     */
    @Override
    protected void done() throws FDSRecordFormatException {
        // done runs after all records are seen, so merged flag sets are complete. LinkedHashMap
        // order outputs solids first, then gases, each in first-seen order.
        BiConsumer<StatHash, AMsrStat> parseStat = (hash, stat) -> {
            /* Parse custom properties. */
            stat.setCustomFDSProps(CustomFDSProps.get(hash.customProps));

            /* Add a statistic object to the measurement statistics. */
            getContainer().getMsrStatMgr().add(stat);
            flagObjectAdded(stat);
        };

        /* Add solid measurement stats. */
        for (Map.Entry<StatHash, Set<Integer>> stat : d_solidStatMap.entrySet()) {
            StatHash statHash = stat.getKey();
            String name = getName(statHash.rec);

            SolidMsrStat statObj = new SolidMsrStat(name, statHash.msr, statHash.geom,
                    Collections.<Integer> emptyList(), stat.getValue());

            /* parse class specific stuff. */
            parseStat.accept(statHash, statObj);
        }

        /* Add Gas measurement stats. */
        for (Map.Entry<StatHash, Set<Integer>> stat : d_gasStatMap.entrySet()) {
            StatHash statHash = stat.getKey();

            String name = getName(statHash.rec);
            GasMsrStat statObj = new GasMsrStat(name, statHash.msr, statHash.geom, stat.getValue());

            /* parse class specific stuff. */
            parseStat.accept(statHash, statObj);
        }
    }

    /**
     * Gets a valid name for a statistic measurement.
     * 
     * @param rec a FDSParseRecord.
     * @return a valid measurement statistic name.
     */
    private String getName(FDSParseRecord rec) {
        String name = rec.getString("ID", false);
        String stat = rec.getString("STATISTICS");
        if (stat == null) {
            if (rec.contains("POINTS")) {
                stat = "STEADY STATE";
            }

            else {
                assert false;
            }
        }

        // A missing ID gets a generated name with a warning, and the suffix trimming is skipped.
        if (name == null) {
            /* Give a name and warn. */
            String newName = getNames(IMeasurementStat.class).generateName();
            addWarning(rec, Intl.intl("Statistic has no name."),
                    String.format(Intl.intl("Assigning name to \"%s.\""), newName));
            return newName;
        }

        /* trim additional suffix used for uniquing. */
        if (name.length() > stat.length() + 1 && name.endsWith("_" + stat)) {
            name = name.substring(0, name.lastIndexOf("_" + stat));
        }

        /* Make a derived name for the measurement. */
        String uniqueName = getNames(IMeasurementStat.class).generateValidName(name);
        if (!uniqueName.equals(name)) {
            addWarning(rec, Intl.intl("Statistic did not have a unique name."),
                    String.format(Intl.intl("Changing name from \"%1$s\" to \"%2$s.\""), name,
                            uniqueName));
        }

        return uniqueName;
    }

    /**
     * Measurement Statistic hash class.
     * 
     * 
     */
    private static class StatHash {
        /**
         * The record.
         */
        public final FDSParseRecord rec;

        /**
         * The geometry.
         */
        public final IGeom geom;

        /**
         * The measurement type.
         */
        public final IQuantity msr;

        /**
         * Container for custom properties.
         */
        public final Map<String, String> customProps;

        /**
         * Constructs a new StatHash.
         * 
         * @param rec the FDSParseRecord.
         * @param geom the geometry.
         * @param msr the Measurement.
         * @param customProps a Map<String, String> containing custom properties.
         */
        public StatHash(FDSParseRecord rec, IGeom geom, IQuantity msr,
                Map<String, String> customProps) {
            super();
            this.rec = rec;
            this.geom = geom;
            this.msr = msr;
            this.customProps = customProps;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // The record is left out of both hashCode and equals, so identity is only geometry,
            // quantity and properties; the two methods must stay in step.
            return geom.hashCode() + msr.hashCode() + customProps.hashCode();
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            StatHash other = (StatHash) obj;
            return geom.equals(other.geom) && msr.equals(other.msr)
                    && customProps.equals(other.customProps);
        }
    }
}
