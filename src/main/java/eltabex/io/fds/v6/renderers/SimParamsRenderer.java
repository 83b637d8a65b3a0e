/*
 * Turns the single SimParams object into values on the FDS singleton records (HEAD, TIME, MISC,
 * DUMP, RADI, WIND) held by a SingletonRecords. fillSingletonRecords copies each settings group
 * onto its record, and settings that may be constants or ramps go through renderGeneralVariant or
 * renderVectorVariant. Every ramp met on the way is given a unique ID from the shared FDSNameMap
 * and stored in d_rampsUsed, with the ID written into the referencing field. doneRendering then
 * emits the collected ramps as their own records, so it has to run after the singleton records are
 * filled for those ramps to appear.
 */
package eltabex.io.fds.v6.renderers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;

public class SimParamsRenderer extends AFDS6Renderer {
    /**
     * Quantity mapper used only for the optional smoke quantity on the DUMP record.
     */
    private final QuantityMap d_msrMap;
    /**
     * Ramps referenced by this renderer's fields, keyed by generated ID; filled by renderRamp and
     * written out in doneRendering. Putting an existing ID again replaces the earlier ramp.
     */
    private Map<String, Ramp> d_rampsUsed;
    /**
     * Shared name map, so ramp IDs made here do not collide with IDs made by other renderers using
     * the same map.
     */
    private FDSNameMap d_uniqueNameMap;

    public SimParamsRenderer (QuantityMap msrMap, FDSNameMap uniqueNameMap) {
        d_msrMap         = msrMap;
        d_rampsUsed      = new HashMap<> ();
        d_uniqueNameMap  = uniqueNameMap;
    }

    @Override
    public void getPyroTypes (Set<Class<? extends IPyroObject>> types) {
        types.add (SimParams.class);
    }

    @Override
    public void fillSingletonRecords (SingletonRecords recs, IPyroObject pyroObj) {
        SimParams simp = (SimParams) pyroObj;

        recs.headRec.setValue ("TITLE", simp.getJobTitle (), false);

        final SimParams.Time time = simp.getTime ();

        recs.timeRec.setValue ("T_BEGIN"            , time.getStartTime          (), false);
        recs.timeRec.setValue ("T_END"              , time.getStopTime           (), false);
        recs.timeRec.setValue ("DT"                 , time.getInitTimeStep       (), false);
        recs.timeRec.setValue ("LOCK_TIME_STEP"     , time.lockTimeSteps         (), false);
        recs.timeRec.setValue ("RESTRICT_TIME_STEP" , time.restrictTimeSteps     (), false);
        recs.timeRec.setValue ("WALL_INCREMENT"     , time.getWallIncrement      (), false);
        recs.miscRec.setValue ("DT_HVAC"            , time.getHvacTimeStep       (), false);

        final SimParams.Environment env = simp.getEnvironment ();

        // Each gravity component may be a constant or a ramp. A ramped component resolves to the
        // default of 1 m/s², so, for example, a ramped z writes GVEC z = 1 and RAMP_GZ = the
        // generated ramp ID, and the ramp carries the actual values.
        renderVectorVariant (recs.miscRec, "GVEC", "RAMP_GX", "RAMP_GY", "RAMP_GZ", "GRAVITYX", "GRAVITYY", "GRAVITYZ",
                             env.getGravityX (),
                             env.getGravityY (),
                             env.getGravityZ (),
                             new UnitPoint3D (1, 1, 1, SI.METER.divide (SI.SECOND.pow (2))));
        recs.miscRec.setValue ("GROUND_LEVEL"      , env.getGroundLevel     (), false);
        recs.miscRec.setValue ("HUMIDITY"          , env.getRelHumidity     (), false);
        recs.miscRec.setValue ("P_INF"             , env.getAmbPressure     (), false);
        recs.miscRec.setValue ("TMPA"              , env.getAmbTemp         (), false);
        recs.miscRec.setValue ("Y_CO2_INFTY"       , env.getAmbMFCO2        (), false);
        recs.miscRec.setValue ("Y_O2_INFTY"        , env.getAmbMFO2         (), false);
        recs.miscRec.setValue ("MAXIMUM_VISIBILITY", env.getMaxVisibility   (), false);
        recs.miscRec.setValue ("VISIBILITY_FACTOR" , env.getVisibilityFactor(), false);

        final SimParams.Particles part = simp.getParticles ();

        recs.miscRec.setValue ("POROUS_FLOOR", part.isPourousFloor        (), false);
        recs.miscRec.setValue ("ALLOW_UNDERSIDE_PARTICLES", part.getAllowUndersideDroplets(), false);
        recs.dumpRec.setValue ("MAXIMUM_PARTICLES", part.getMaxParticlesPerMesh(), false);

        final SimParams.Calculations calc = simp.getCalculations ();

        // getCflRange is read as a two-element array: index 0 is the minimum, index 1 the maximum;
        // the VN range below follows the same layout.
        recs.miscRec.setValue ("CFL_MIN"                  , calc.getCflRange       ()[0], false);
        recs.miscRec.setValue ("CFL_MAX"                  , calc.getCflRange       ()[1], false);
        recs.miscRec.setValue ("C_SMAGORINSKY"            , calc.getCsmag          (), false);
        recs.miscRec.setValue ("DNS"                      , calc.calcDNS           (), false);
        // Prandtl and Schmidt numbers, the baroclinic flag and the initial unmixed fraction are
        // written only when DNS is off.
        if (!simp.getCalculations ().calcDNS ()) {
            recs.miscRec.setValue ("BAROCLINIC"           , calc.isCorrectBaroclinicTorque (), false);
            recs.miscRec.setValue ("PR"                   , calc.getPrandtlNum     (), false);
            recs.miscRec.setValue ("SC"                   , calc.getSchmidtNum     (), false);
            recs.miscRec.setValue ("INITIAL_UNMIXED_FRACTION", calc.getInitUnmixedFraction(), false);
        }
        recs.miscRec.setValue ("VN_MIN", calc.getVnRange  ()[0], false);
        recs.miscRec.setValue ("VN_MAX", calc.getVnRange  ()[1], false);

        final SimParams.RadiationTransport radi = simp.getRadiTransport ();

        // With radiation on, only its parameters are written and RADIATION is left out; with it
        // off, only RADIATION (false) is written.
        if (radi.isRadiationOn ()) {
            recs.radiRec.setValue ("ANGLE_INCREMENT"     , radi.getAngleIncrement    (), false);
            recs.radiRec.setValue ("KAPPA0"              , radi.getConstAbsorptionCoef (), false);
            recs.radiRec.setValue ("NMIEANG"             , radi.getNumPolarAngles    (), false);
            recs.radiRec.setValue ("NUMBER_RADIATION_ANGLES", radi.getNumSolidAngles    (), false);
            recs.radiRec.setValue ("PATH_LENGTH"         , radi.getRadCalcPathLen    (), false);
            recs.radiRec.setValue ("RADTMP"              , radi.getAssumedRadSourceTemp(), false);
            recs.radiRec.setValue ("TIME_STEP_INCREMENT" , radi.getTimeStepInc       (), false);
            recs.radiRec.setValue ("WIDE_BAND_MODEL"     , radi.isNonGrayGasAssumption      (), false);
        } else {
            recs.radiRec.setValue ("RADIATION"           , radi.isRadiationOn        (), false);
        }

        final SimParams.FileOutput fdat = simp.getFileOutput ();

        recs.dumpRec.setValue ("COLUMN_DUMP_LIMIT"  , fdat.isLimitCSVColumns              (), false);
        recs.dumpRec.setValue ("DT_BNDF"            , fdat.getDtBoundaryFile              (), false);
        recs.dumpRec.setValue ("DT_DEVC"            , fdat.getDtDeviceFiles               (), false);
        recs.dumpRec.setValue ("DT_HRR"             , fdat.getDtHeatReleaseRateFiles      (), false);
        recs.dumpRec.setValue ("DT_ISOF"            , fdat.getDtIsofFiles                 (), false);
        recs.dumpRec.setValue ("DT_MASS"            , fdat.getDtMassFiles                 (), false);
        recs.dumpRec.setValue ("DT_PART"            , fdat.getDtParticleFiles             (), false);
        recs.dumpRec.setValue ("DT_PL3D"            , fdat.getDtPlot3dFile                (), false);
        recs.dumpRec.setValue ("DT_PROF"            , fdat.getDtProfileDumpInterval       (), false);
        recs.dumpRec.setValue ("DT_RESTART"         , fdat.getDtRestartFile               (), false);
        recs.dumpRec.setValue ("DT_SLCF"            , fdat.getDtSliceFiles                (), false);
        recs.dumpRec.setValue ("DT_SL3D"            , fdat.getDtSlice3dFiles              (), false);
        recs.dumpRec.setValue ("NFRAMES"            , fdat.getNumOutputFrames             (), false);
        recs.dumpRec.setValue ("MASS_FILE"          , fdat.isWriteSpeciesMassFile                (), false);
        // WRITE_XYZ is derived, not stored: it is true exactly when a Plot3D output interval is
        // set.
        recs.dumpRec.setValue ("WRITE_XYZ"          , fdat.getDtPlot3dFile       () != null, false);
        recs.dumpRec.setValue ("SMOKE3D"            , fdat.isVisualize3dSmoke                    (), false);
        recs.dumpRec.setValue ("SUPPRESS_DIAGNOSTICS", fdat.isSuppressDiagnostics            (), false);
        // SMOKE3D_QUANTITY is written only when a smoke quantity is chosen; the null field names
        // tell renderQuantity there is no particle, material, duct or node field to fill.
        if (fdat.getSmokeQuantity () != null) {
            d_msrMap.renderQuantity (
                    recs.dumpRec, "SMOKE3D_QUANTITY", null, "SMOKE3D_SPEC_ID",
                    null, null, null,
                    fdat.getSmokeQuantity ());
        }

        final SimParams.Misc misc = simp.getMisc ();

        // The texture origin goes out as a three-element array of unit values.
        setUP3DValue (recs.miscRec, "TEXTURE_ORIGIN", misc.getTextureOrigin ());

        recs.miscRec.setValue ("RESTART", misc.getAndClearResume (), false);

        fillWindRecords (recs.windRec, simp.getWind ());

        // Custom user properties are applied after the standard fields, and only to these six
        // records; HEAD, INIT and PERS get none here.
        renderCustomFDSProps (recs.timeRec, simp);
        renderCustomFDSProps (recs.dumpRec, simp);
        renderCustomFDSProps (recs.miscRec, simp);
        renderCustomFDSProps (recs.radiRec, simp);
        renderCustomFDSProps (recs.presRec, simp);
        renderCustomFDSProps (recs.windRec, simp);
    }

    /**
     * Packs the three unit components of a point into one FDSArray value, in x, y, z order.
     */
    private static void setUP3DValue (FDSRenderRecord rec, String name, UnitPoint3D p) {
        rec.setValue (name, new FDSArray (new Object[]{p.xu (), p.yu (), p.zu ()}), false);
    }

    @Override
    public void doneRendering (IFDSRecordRenderer renderer) {
        // The base step runs first, then every ramp gathered while filling the records is emitted.
        super.doneRendering (renderer);

        RampRenderer.render (renderer, d_rampsUsed, null);
    }

    private void fillWindRecords (FDSRenderRecord rec, SimParams.Wind wind) {
        rec.setValue ("LAPSE_RATE", wind.get(SimParams.Wind.LAPSE_RATE), false);
        // Only the ramp form of the temperature profile is rendered; its ramp ID is built from the
        // "WIND" part and written to RAMP_TMP0_Z.
        renderGeneralVariant (rec, null, "RAMP_TMP0_Z", "WIND", wind.get(SimParams.Wind.TMP0Z_RAMP));

        rec.setValue ("GROUND_LEVEL", wind.get(SimParams.Wind.GROUND_LEVEL), false);
        rec.setValue ("L"           , wind.get(SimParams.Wind.L           ), false);
        rec.setValue ("Z_0"         , wind.get(SimParams.Wind.Z0          ), false);
        rec.setValue ("THETA_STAR"  , wind.get(SimParams.Wind.THETASTAR   ), false);
        rec.setValue ("U_STAR"      , wind.get(SimParams.Wind.USTAR       ), false);
        rec.setValue ("Z_REF"       , wind.get(SimParams.Wind.ZREF        ), false);

        // The initial speed option selects either the SPEED/DIRECTION pair or the U0/V0 pair; any
        // other option writes neither. W0 below is written in every case.
        switch (wind.get(SimParams.Wind.INITSPEEDOPT)) {
            case SPEED:
                rec.setValue ("SPEED", wind.get(SimParams.Wind.SPEED), false);
                rec.setValue ("DIRECTION", wind.get(SimParams.Wind.DIRECTION), false);
                break;
            case UV:
                rec.setValue ("U0", wind.get(SimParams.Wind.U0), false);
                rec.setValue ("V0", wind.get(SimParams.Wind.V0), false);
                break;
        }

        rec.setValue ("W0", wind.get(SimParams.Wind.W0), false);

        // Applies renderGeneralVariant with no constant field to each wind ramp property, so only
        // ramp-valued properties produce output.
        BiConsumer<String, IPropertySet.Property<Variant>> cons =
                (s, m) -> renderGeneralVariant (rec, null, s, "WIND", wind.get (m));
        cons.accept ("RAMP_SPEED"    , SimParams.Wind.SPEED_RAMP    );
        cons.accept ("RAMP_DIRECTION", SimParams.Wind.DIRECTION_RAMP);
        cons.accept ("RAMP_U0_T"     , SimParams.Wind.U0T           );
        cons.accept ("RAMP_V0_T"     , SimParams.Wind.V0T           );
        cons.accept ("RAMP_W0_T"     , SimParams.Wind.W0T           );
        cons.accept ("RAMP_U0_Z"     , SimParams.Wind.U0Z           );
        cons.accept ("RAMP_V0_Z"     , SimParams.Wind.V0Z           );
        cons.accept ("RAMP_W0_Z"     , SimParams.Wind.W0Z           );

        // Zero default for the force vector in Pa/m, so a ramped force component resolves to 0 in
        // FORCE_VECTOR while its ramp ID goes to the matching RAMP_FV*_T field.
        UnitPoint3D forceDefault =
                new UnitPoint3D (0, 0, 0, SI.PASCAL.divide (SI.METER));
        renderVectorVariant (
                rec, "FORCE_VECTOR", "RAMP_FVX_T", "RAMP_FVY_T", "RAMP_FVZ_T",
                "WIND", "WIND", "WIND",
                wind.get (SimParams.Wind.FORCEX),
                wind.get (SimParams.Wind.FORCEY),
                wind.get (SimParams.Wind.FORCEZ),
                forceDefault);
    }

    /**
     * A constant variant writes its value under constName; a ramp variant registers the ramp and
     * writes its ID under rampName; any other kind writes nothing.
     */
    private void renderGeneralVariant (
            FDSRenderRecord rec, String constName, String rampName, String idPart,
            Variant v) {
        if (v.isConstant ()) {
            rec.setValue (constName, v.val, false);
        }
        if (v.isRamp ()) {
            renderRamp (rec, (Ramp) v.val, rampName, idPart);
        }
    }

    /**
     * Writes a three-component field plus per-component ramp fields. When all three variants are
     * default nothing is written. Otherwise each component is resolved, and the array is written
     * only if the result differs from the field's own spec default, so a vector equal to that
     * default is omitted.
     */
    private void renderVectorVariant (
            FDSRenderRecord rec, String xName, String xRampName, String yRampName, String zRampName,
            String xIdPart, String yIdPart, String zIdPart,
            Variant x, Variant y, Variant z,
            UnitPoint3D defaultVal) {

        if (x.isDefault () && y.isDefault () && z.isDefault ()) {
            return;
        }

        // xName must name an array field in the record's spec; its default comes either from a
        // whole-array initial value or from a single element default repeated three times.
        FDSRecordSpec.ArrayFld af = (FDSRecordSpec.ArrayFld) rec.getSpec ().fields.get (xName);
        UnitPoint3D initialValue;
        if (af.initialValue != null) {
            FDSArray arr   = (FDSArray) af.initialValue;
            initialValue = new UnitPoint3D (
                    (UnitDouble) arr.get (0),
                    (UnitDouble) arr.get (1),
                    (UnitDouble) arr.get (2));
        } else {
            UnitDouble ev = (UnitDouble) af.elementChecker.initialValue;
            initialValue = new UnitPoint3D (ev, ev, ev);
        }

        UnitDouble nx = renderVectorVariantComp (rec, xRampName, xIdPart, x, defaultVal.xu (), initialValue.xu ());
        UnitDouble ny = renderVectorVariantComp (rec, yRampName, yIdPart, y, defaultVal.yu (), initialValue.yu ());
        UnitDouble nz = renderVectorVariantComp (rec, zRampName, zIdPart, z, defaultVal.zu (), initialValue.zu ());

        // Compares against the spec default, not against defaultVal. With gravity, if the spec
        // default were (0, 0, -9.81) and all components matched it, GVEC would be left out.
        if (!nx.equals (initialValue.xu ()) || !ny.equals (initialValue.yu ()) || !nz.equals (initialValue.zu ())) {
            setUP3DValue(rec, xName, new UnitPoint3D (nx, ny, nz));
        }
    }

    /**
     * Resolves one component. A constant gives its own value. A plain ramp gives
     * defaultVariantValue. A fractional ramp registers its fractional ramp and gives its constant
     * input. A default variant gives the spec default, so on its own it never forces the array to
     * be written.
     */
    private UnitDouble renderVectorVariantComp(
            FDSRenderRecord rec, String rampName, String idPart, Variant v,
            UnitDouble defaultVariantValue, UnitDouble specifierDefaultValue) {
        if (v.isConstant ()) {
            return (UnitDouble) v.val;
        }
        if (v.isRamp ()) {
            renderRamp (rec, (Ramp) v.val, rampName, idPart);
            return defaultVariantValue;
        }
        if (v.isFractionalRamp ()) {
            Variant.FractionalRamp fr = (Variant.FractionalRamp) v.val;
            renderRamp (rec, fr.fractionalRamp, rampName, idPart);
            return fr.constInput;
        }
        return specifierDefaultValue;
    }

    private void renderRamp (FDSRenderRecord rec, Ramp ramp, String initialId, String idPart) {
        // The ID is built from the name map, the ID part and the field name, then recorded for
        // doneRendering and written into the field that refers to the ramp.
        String id = RampRenderer.createID (d_uniqueNameMap, idPart, initialId);
        d_rampsUsed.put (id, ramp);
        rec.setValue (initialId, id, false);
    }
}
