/*
 * Emits DEVC records for measurement statistics. Each chosen statistic of a gas statistic gives
 * one record. A solid statistic gives one record per statistic for each of its surfaces, or per
 * statistic with no surface when the list is empty. newStatRecord builds every record: a unique ID
 * from the shared name map, the quantity, the STATISTICS value and a location taken from the
 * statistic's flattened geometry.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.io.fds.v6.common.StatisticMap;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitPoint3D;

public class StatisticsRenderer  extends AFDS6Renderer {
    private final QuantityMap d_msrMap;
    private final FDSNameMap d_nameMap;

    public StatisticsRenderer (QuantityMap msrMap, FDSNameMap nameMap) {
        d_msrMap = msrMap;
        d_nameMap = nameMap;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (IMeasurementStat.class);
    }

    @Override
    protected boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
        IMeasurementStat stat = (IMeasurementStat) pyroObj;

        // Any statistic that is not solid is treated as a gas statistic.
        if (stat instanceof SolidMsrStat) {
            return renderSolidStat(renderer, (SolidMsrStat) stat);
        } else {
            assert  stat instanceof GasMsrStat;
            return renderGasStat(renderer, (GasMsrStat) stat);
        }
    }

    private FDSRenderRecord newStatRecord (
            String baseID, IMeasurementStat stat, String statFDSName) {

        // The base ID is passed through the name map, so repeated names still yield distinct DEVC
        // IDs.
        String id = d_nameMap.generateName("DEVC", baseID);

        FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
        rec.setValue("ID", id);

        d_msrMap.renderQuantity(
                rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID",
                "DUCT_ID", "NODE_ID", stat.getQuantity());

        // STEADY STATE writes no STATISTICS field. LINE RMS writes the value StatisticMap gives
        // for a fixed code in place of its own name. Every other name is written as it is.
        if (statFDSName.equals("STEADY STATE") ||
                statFDSName.equals("LINE RMS")) {
            if (statFDSName.equals("LINE RMS")) {
                rec.setValue("STATISTICS", StatisticMap.getFDSVal(134217728));
            }
        } else {
            rec.setValue("STATISTICS", statFDSName);
        }

        IGeom geom = stat.getGeom ().flatten ().getLocalGeom ();
        AABox aa = geom.getBoundingBox (new AABox ());

        // A linear array spans its box as XB with POINTS for its count. A box of zero size becomes
        // a single XYZ point in length units, and any other box becomes XB.
        if (geom instanceof StatGeom.LinearArrayGeom) {
            renderXB(
                    rec, "XB", aa.getMin(), aa.getMax());
            rec.setValue("POINTS", ((StatGeom.LinearArrayGeom) geom).d_numPoints);

        } else if (aa.getMin().equals(aa.getMax())) {
            Point3d unitPt3D = aa.getCenter();
            UnitPoint3D uPt = new UnitPoint3D(unitPt3D, Geometry.LU);
            renderLoc(rec, "XYZ", uPt);
        } else {
            renderXB (rec, "XB", aa.getMin (), aa.getMax ());
        }

        renderCustomFDSProps(rec, stat);
        return rec;
    }

    private boolean renderGasStat (IFDSRecordRenderer renderer, GasMsrStat stat) {
        boolean rendered = false;
        for (Integer statType : stat.getStats ()) {
            String statFDSName = StatisticMap.getFDSVal (statType);
            // The ID is built as name_statistic, so one gas statistic with two statistics gives
            // two records with different IDs.
            String baseID = stat.getName () + "_" + statFDSName;
            renderer.render (newStatRecord (baseID, stat, statFDSName), stat);
            rendered = true;
        }
        return rendered;
    }

    private boolean renderSolidStat (IFDSRecordRenderer renderer, SolidMsrStat solidStat) {
        // With no surfaces, the records are built once with no surface, so no SURF_ID is set.
        if (solidStat.getSurfaces ().size () == 0) {
            return renderSolidStat(renderer, null, solidStat);
        }
        boolean rendered = false;

        for (Surface surf : solidStat.getSurfaces ()) {
            // The results are ORed, so the method reports true if any surface produced a record.
            rendered |= renderSolidStat(renderer, surf, solidStat);
        }
        return rendered;
    }

    private boolean renderSolidStat (IFDSRecordRenderer renderer, Surface surf, SolidMsrStat stat) {
        boolean rendered = false;
        for (Integer statType : stat.getStats ()) {
            String statFDSName = StatisticMap.getFDSVal (statType);
            String baseID = stat.getName ();
            // With a surface, its name sits between the statistic's name and the statistic value
            // in the ID and is also written as SURF_ID, giving one record per surface and
            // statistic.
            if (surf != null) {
                baseID += "_" + surf.getName ();
            }
            baseID += "_" + statFDSName;
            FDSRenderRecord rec = newStatRecord (baseID, stat, statFDSName);
            if (surf != null) rec.setValue ("SURF_ID", surf.getName ());
            renderer.render (rec, stat);
            rendered = true;
        }
        return rendered;
    }
}
