/*
 * Reads the simulation-wide records of an FDS 6 input file (HEAD, MISC, TIME, DUMP, RADI, PRES and
 * WIND) into the container's single SimParams object. process routes each record to a handler by
 * its type. Each handler except the HEAD handler first copies custom properties, then reads fields
 * into one or more SimParams groups and flags SimParams as added. Ramps named in a record are
 * resolved through the shared parsing info; a ramp that cannot be read gives a warning and a
 * fallback value. MISC records also rewrite an obstruction-flags word, which callers read after
 * parsing ends.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import eltabex.Intl;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;

/**
 * One instance handles every record type listed in getRecordTypes, and all of them write into the
 * same SimParams instance. A later record of a type therefore overwrites values set by an earlier
 * record of that type.
 */
public class SimParamsParser extends AFDS6Parser
{
  public SimParamsParser(FDS6ParsingInfo parsingInfo)
  {
    super(parsingInfo);
  }


  // Bit 0x10: BNDF_DEFAULT, bit 0x1: THICKEN_OBSTRUCTIONS
  private int d_obstDefaults = 0x10;


  /**
   * Not thread-safe. Do not call while parsing.  Value is only available
   * after parsing is complete.
   *
   * @return Flags obtained for this file.
   */
  public int getObstDefaults()
  {
    return d_obstDefaults;
  }


  @Override
  public void getRecordTypes(Set<String> types)
  {
    // Registering a type is what brings its records to process. PRES is registered, but process
    // has no branch for it, so a PRES record is accepted and none of its fields are read.
    types.add("HEAD");
    types.add("MISC");
    types.add("TIME");
    types.add("DUMP");
    types.add("RADI");
    types.add("PRES");
    types.add("WIND");
  }


  @Override
  public void getUnsupportedFields(String recordType,
                                   Map<String, String> fieldsAndVersions)
  {

    // For misc params
    if(recordType.equals("MISC"))
    {
      // The value is either "UNSUPPORTED" or a version label (see SYNCHRONIZE and
      // RADIATIVE_FRACTION). Entries are keyed per record type, so a name such as STRATIFICATION
      // can appear under both MISC and WIND.
      fieldsAndVersions.put("ASSUMED_GAS_TEMPERATURE", "UNSUPPORTED");
      fieldsAndVersions.put("NOISE", "UNSUPPORTED");
      fieldsAndVersions.put("SOLID_PHASE_ONLY", "UNSUPPORTED");
      fieldsAndVersions.put("ALLOW_SURFACE_PARTICLES", "UNSUPPORTED");
      fieldsAndVersions.put("ASSUMED_GAS_TEMPERATURE_RAMP", "UNSUPPORTED");
      fieldsAndVersions.put("CNF_CUTOFF", "UNSUPPORTED");
      fieldsAndVersions.put("CONSTANT_SPECIFIC_HEAT_RATIO", "UNSUPPORTED");
      fieldsAndVersions.put("CFL_VELOCITY_NORM", "UNSUPPORTED");
      fieldsAndVersions.put("CHECK_HT", "UNSUPPORTED");
      fieldsAndVersions.put("CHECK_VN", "UNSUPPORTED");
      fieldsAndVersions.put("CLIP_MASS_FRACTION", "UNSUPPORTED");
      fieldsAndVersions.put("C_DEARDORFF", "UNSUPPORTED");
      fieldsAndVersions.put("C_VREMAN", "UNSUPPORTED");
      fieldsAndVersions.put("DRIFT_FLUX", "UNSUPPORTED");
      fieldsAndVersions.put("DT_MEAN_FORCING", "UNSUPPORTED");
      fieldsAndVersions.put("FLUX_LIMITER", "UNSUPPORTED");
      fieldsAndVersions.put("FORCE_VECTOR", "UNSUPPORTED");
      fieldsAndVersions.put("GAMMA", "UNSUPPORTED");
      fieldsAndVersions.put("GRAVITATIONAL_DEPOSITION", "UNSUPPORTED");
      fieldsAndVersions.put("GRAVITATIONAL_SETTLING", "UNSUPPORTED");
      fieldsAndVersions.put("LES_FILTER_WIDTH", "UNSUPPORTED");
      fieldsAndVersions.put("MAX_LEAK_PATHS", "UNSUPPORTED");
      fieldsAndVersions.put("MEAN_FORCING", "UNSUPPORTED");
      fieldsAndVersions.put("MPI_TIMEOUT", "UNSUPPORTED");
      fieldsAndVersions.put("NOISE_VELOCITY", "UNSUPPORTED");
      fieldsAndVersions.put("OVERWRITE", "UNSUPPORTED");
      fieldsAndVersions.put("PARTICLE_CFL", "UNSUPPORTED");
      fieldsAndVersions.put("PARTICLE_CFL_MAX", "UNSUPPORTED");
      fieldsAndVersions.put("PROJECTION", "UNSUPPORTED");
      fieldsAndVersions.put("RICHARDSON_ERROR_TOLERANCE", "UNSUPPORTED");
      fieldsAndVersions.put("RUN_AVG_FAC", "UNSUPPORTED");
      fieldsAndVersions.put("SECOND_ORDER_INTERPOLATED_BOUNDARY", "UNSUPPORTED");
      fieldsAndVersions.put("SHARED_FILE_SYSTEM", "UNSUPPORTED");
      fieldsAndVersions.put("SMOKE_ALBEDO", "UNSUPPORTED");
      fieldsAndVersions.put("STRATIFICATION", "UNSUPPORTED");
      fieldsAndVersions.put("SUPPRESSION", "UNSUPPORTED");
      fieldsAndVersions.put("THERMOPHORETIC_DEPOSITION", "UNSUPPORTED");
      fieldsAndVersions.put("NO_EVACUATION", "UNSUPPORTED");
      fieldsAndVersions.put("MAX_CHEMISTRY_ITERATIONS", "UNSUPPORTED");
      fieldsAndVersions.put("TURBULENCE_MODEL", "UNSUPPORTED");
      fieldsAndVersions.put("TURBULENT_DEPOSITION", "UNSUPPORTED");
      fieldsAndVersions.put("EVACUATION_DRILL", "UNSUPPORTED");
      fieldsAndVersions.put("EVACUATION_MC_MODE", "UNSUPPORTED");
      fieldsAndVersions.put("EVAC_PRESSURE_ITERATIONS", "UNSUPPORTED");
      fieldsAndVersions.put("EVAC_SURF_DEFAULT", "UNSUPPORTED");
      fieldsAndVersions.put("EVAC_TIME_ITERATIONS", "UNSUPPORTED");
    }

    // For dump params
    if(recordType.equals("DUMP"))
    {
      fieldsAndVersions.put("FLUSH_FILE_BUFFERS", "UNSUPPORTED");
      fieldsAndVersions.put("CLIP_RESTART_FILES", "UNSUPPORTED");
      fieldsAndVersions.put("CTRL_COLUMN_LIMIT", "UNSUPPORTED");
      fieldsAndVersions.put("DEBUG", "UNSUPPORTED");
      fieldsAndVersions.put("DEVC_COLUMN_LIMIT", "UNSUPPORTED");
      fieldsAndVersions.put("DT_CTRL", "UNSUPPORTED");
      fieldsAndVersions.put("DT_DEVC_LINE", "UNSUPPORTED");
      fieldsAndVersions.put("DT_FLUSH", "UNSUPPORTED");
      fieldsAndVersions.put("EB_PART_FILE", "UNSUPPORTED");
      fieldsAndVersions.put("SIG_FIGS", "UNSUPPORTED");
      fieldsAndVersions.put("SIG_FIGS_EXP", "UNSUPPORTED");
      fieldsAndVersions.put("STATUS_FILES", "UNSUPPORTED");
      fieldsAndVersions.put("TIMING", "UNSUPPORTED");
      fieldsAndVersions.put("UVW_TIMER", "UNSUPPORTED");
      fieldsAndVersions.put("VELOCITY_ERROR_FILE", "UNSUPPORTED");
    }

    // For time params
    if(recordType.equals("TIME"))
    {
      fieldsAndVersions.put("SHRINK_FACTOR", "UNSUPPORTED");
      // A version label takes the place of "UNSUPPORTED" for fields that are tied to that FDS
      // version.
      fieldsAndVersions.put("SYNCHRONIZE", "FDS Version 6.3");
    }

    // For radi params
    if(recordType.equals("RADI"))
    {
      fieldsAndVersions.put("BAND_LIMITS", "UNSUPPORTED");
      fieldsAndVersions.put("MIE_MAXIMUM_DIAMETER", "UNSUPPORTED");
      fieldsAndVersions.put("MIE_MINIMUM_DIAMETER", "UNSUPPORTED");
      fieldsAndVersions.put("MIE_NDG", "UNSUPPORTED");
      fieldsAndVersions.put("RADIATIVE_FRACTION", "FDS Version 6.3");
    }

    // For pressure params
    if(recordType.equals("PRES"))
    {
      fieldsAndVersions.put("CHECK_POISSON", "UNSUPPORTED");
      fieldsAndVersions.put("FISHPAK_BC", "UNSUPPORTED");
      fieldsAndVersions.put("MAX_PRESSURE_ITERATIONS", "UNSUPPORTED");
      fieldsAndVersions.put("PRESSURE_RELAX_TIME", "UNSUPPORTED");
      fieldsAndVersions.put("RELAXATION_FACTOR", "UNSUPPORTED");
      fieldsAndVersions.put("VELOCITY_TOLERANCE", "UNSUPPORTED");
    }


    // for wind params
    if(recordType.equals("WIND"))
    {
      fieldsAndVersions.put("INITIALIZATION_ONLY", "UNSUPPORTED");
      fieldsAndVersions.put("STRATIFICATION", "UNSUPPORTED");
      fieldsAndVersions.put("SPONGE_CELLS", "UNSUPPORTED");
      fieldsAndVersions.put("DT_MEAN_FORCING", "UNSUPPORTED");
    }

  }


  @Override
  public boolean process(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    // Matching is exact and case-sensitive on the record type. Any type without a branch,
    // including PRES, falls through to the final return.
    if(rec.getType().equals("HEAD"))
      return processHead(rec);

    if(rec.getType().equals("MISC"))
      return processMisc(rec);

    if(rec.getType().equals("TIME"))
      return processTime(rec);

    if(rec.getType().equals("DUMP"))
      return processDump(rec);

    if(rec.getType().equals("RADI"))
      return processRadi(rec);

    if(rec.getType().equals("WIND"))
      return processWind(rec);

    // Every handler also returns true, so this method never reports a record as rejected.
    // Malformed content is reported by throwing FDSRecordFormatException instead.
    return true;
  }



  private boolean processHead(FDSParseRecord record)
    throws FDSRecordFormatException
  {
    // HEAD skips parseCustomFDSProps and reads only TITLE. A missing TITLE leaves the current job
    // title as it is.
    SimParams simParams = getContainer().getSimParams();

    String s = record.getString("TITLE");
    if(s != null)
      simParams.setJobTitle(s);

    flagObjectAdded(simParams);
    return true;
  }


  private boolean processTime(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    // Custom properties are copied before the known fields are read. Every handler that calls this
    // does so as its first step.
    parseCustomFDSProps(getContainer().getSimParams(), rec);

    SimParams.Time time = getContainer().getSimParams().getTime();

    // Both lock flags are set in one call, so they are always updated together.
    time.setTimeStepLocks(rec.getBoolean("LOCK_TIME_STEP", true),
        rec.getBoolean("RESTRICT_TIME_STEP", true));

    time.setInitTimeStep(rec.getUnitDouble("DT", true));
    time.setStartTime(rec.getUnitDouble("T_BEGIN", true));
    time.setStopTime(rec.getUnitDouble("T_END", true));

    time.setWallIncrement(rec.getInteger("WALL_INCREMENT", true));

    flagObjectAdded(getContainer().getSimParams());
    return true;
  }


  private boolean processMisc(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    parseCustomFDSProps(getContainer().getSimParams(), rec);

    // DT_HVAC comes from the MISC record but is stored in the Time group, not in Calculations.
    getContainer().getSimParams().getTime().setHvacTimeStep(
        rec.getUnitDouble("DT_HVAC", true));

    SimParams.Calculations calc = getContainer().getSimParams()
        .getCalculations();
    calc.setCorrectBaroclinicTorque(
        rec.getBoolean("BAROCLINIC", true));

    // The minimum and maximum are passed as a pair; VN_MIN and VN_MAX below follow the same
    // pattern.
    calc.setCflRange(rec.getDouble("CFL_MIN", true),
        rec.getDouble("CFL_MAX", true));

    calc.setCsmag(rec.getDouble("C_SMAGORINSKY", true));

    calc.setCalcDNS(rec.getBoolean("DNS", true));

    calc.setPrandtlNum(rec.getDouble("PR", true));

    calc.setSchmidtNum(rec.getDouble("SC", true));

    calc.setInitUnmixedFraction(rec.getDouble(
        "INITIAL_UNMIXED_FRACTION", true));

    calc.setVnRange(rec.getDouble("VN_MIN", true),
        rec.getDouble("VN_MAX", true));

    SimParams.Environment env = getContainer().getSimParams().getEnvironment();

    readGravity(env, rec);

    env.setGroundLevel(rec.getUnitDouble("GROUND_LEVEL", true));
    env.setRelHumidity(rec.getUnitDouble("HUMIDITY", true));
    env.setAmbPressure(rec.getUnitDouble("P_INF", true));
    env.setAmbTemp(rec.getUnitDouble("TMPA", true));
    env.setAmbMFO2(rec.getUnitDouble("Y_O2_INFTY", true));
    env.setAmbMFCO2(rec.getUnitDouble("Y_CO2_INFTY", true));

    env.setMaxVisibility(
        rec.getUnitDouble("MAXIMUM_VISIBILITY", true));
    env.setVisibilityFactor(
        rec.getDouble("VISIBILITY_FACTOR", true));

    SimParams.Particles part = getContainer().getSimParams().getParticles();
    part.setPourousFloor(rec.getBoolean("POROUS_FLOOR", true));
    part.setAllowUndersideDroplets(rec.getBoolean(
        "ALLOW_UNDERSIDE_PARTICLES", true));

    SimParams.Misc misc = getContainer().getSimParams().getMisc();
    // The surface is looked up by name among objects the parser already knows, so the matching
    // surface has to be known before this record is processed. An unknown name throws and aborts
    // the rest of this MISC record, including the flag updates below.
    String evacPeopleSurf = rec.getString("EVAC_SURF_DEFAULT", true);
    if(evacPeopleSurf != null)
    {
      Surface surf = findObject(Surface.class, evacPeopleSurf);

      if(surf == null)
        throw new FDSRecordFormatException(rec,
            "The specified default surface, \"" +
                evacPeopleSurf + ",\" does not exist.");

      misc.setEvacProp("EVAC_SURF_DEFAULT", surf);
    }

    // When the array is present, its components are flattened into a three-element array to build
    // the point.
    FDSArray pos = rec.getArray("TEXTURE_ORIGIN", true);
    if(pos != null)
    {
      misc.setTextureOrigin(new UnitPoint3D(pos.toFlatArray(
          new UnitDouble[3])));
    }

    // Both flags are read before either bit is changed. Each bit is then explicitly set or
    // cleared, so no value left from an earlier MISC record survives.
    boolean bndfDefault = rec.getBoolean("BNDF_DEFAULT", true);
    boolean thickenObstructions = rec.getBoolean(
        "THICKEN_OBSTRUCTIONS", true);
    if(bndfDefault)
      d_obstDefaults |= 0x10;
    else
      d_obstDefaults &= ~0x10;

    if(thickenObstructions)
      d_obstDefaults |= 1;
    else
      d_obstDefaults &= ~1;

    flagObjectAdded(getContainer().getSimParams());
    return true;
  }


  private void readGravity(SimParams.Environment env, FDSParseRecord rec)
  {
    // Gravity uses unit type 6, with no fractional ramps and no Variant.def(). So a component with
    // no readable ramp and no value in the file becomes a constant holding the record's fallback
    // GVEC component.
    final Variant[] vec = parseVectorVariant(rec, "GVEC",
        "RAMP_GX", "RAMP_GY",
        "RAMP_GZ", 6, false, false);

    env.setGravityAccel(vec[0], vec[1], vec[2]);
  }


  /**
   * The result is null in three cases: the ramp name has no RampInfo, getRampInput finds no input
   * column, or getRamp returns null. In each case one "Ramp Ignored" warning is added, and the
   * caller must handle the null.
   */
  private Ramp readRamp(String tag, int unitType, FDSParseRecord rec)
  {
    Ramp ramp = null;
    String rampName = rec.getString(tag);
    FDS6ParsingInfo.RampInfo info = getParsingInfo().getRampInfo(rampName);

    if(info != null)
    {
      IRampInput input = getRampInput(info);

      if(input != null)
        ramp = getParsingInfo().getRamp(rampName, input, unitType, false);
    }

    if(ramp == null)
    {
      addWarning(rec,
          String.format(Intl.intl("Unable to read RAMP record \"%s\"."), rampName),
          Intl.intl("Ramp Ignored"));
    }

    return ramp;
  }


  /**
   * The checks run in a fixed order (T, then X, then Z), and the first field present wins. For
   * example, a RAMP record holding both T and Z is treated as time-based. A record with none of
   * the three yields null, which readRamp turns into a warning.
   */
  private static IRampInput getRampInput(FDS6ParsingInfo.RampInfo rampInfo)
  {
    if(rampInfo.rec.contains("T"))
      return RampInputs.TIME;

    if(rampInfo.rec.contains("X"))
      return RampInputs.XPOS;

    if(rampInfo.rec.contains("Z"))
      return RampInputs.ZPOS;

    return null;
  }


  private boolean processRadi(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    parseCustomFDSProps(getContainer().getSimParams(), rec);

    SimParams.RadiationTransport radi = getContainer().getSimParams()
        .getRadiTransport();

    radi.setRadiationOn(rec.getBoolean("RADIATION", true));
    // ANGLE_INCREMENT, NMIEANG, NUMBER_RADIATION_ANGLES and TIME_STEP_INCREMENT are read as
    // integers. The other numeric RADI fields carry units.
    radi.setAngleIncrement(rec.getInteger("ANGLE_INCREMENT",
        true));
    radi.setConstAbsorptionCoef(rec.getUnitDouble("KAPPA0",
        true));
    radi.setNumPolarAngles(rec.getInteger("NMIEANG", true));
    radi.setNumSolidAngles(rec.getInteger(
        "NUMBER_RADIATION_ANGLES", true));
    radi.setRadCalcPathLen(rec.getUnitDouble("PATH_LENGTH",
        true));
    radi.setAssumedRadSourceTemp(rec.getUnitDouble("RADTMP",
        true));
    radi.setTimeStepInc(rec.getInteger("TIME_STEP_INCREMENT",
        true));
    radi.setNonGrayGasAssumption(rec.getBoolean(
        "WIDE_BAND_MODEL", true));

    flagObjectAdded(getContainer().getSimParams());
    return true;
  }


  private boolean processWind(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    parseCustomFDSProps(getContainer().getSimParams(), rec);

    SimParams.Wind wind = getContainer().getSimParams().getWind();

    // The three wind parts write disjoint properties, so their order does not change the result.
    // parseWindSpeed reads U_STAR from the record again rather than from the profile value already
    // set.
    parseWindProfile(rec, wind);
    parseWindSpeed(rec, wind);
    parseWindForce(rec, wind);

    flagObjectAdded(getContainer().getSimParams());
    return true;
  }


  private void parseWindForce(FDSParseRecord rec, SimParams.Wind wind)
  {
    // Force components use fractional ramps and Variant.def(). A component with neither a value
    // nor a readable ramp therefore stays at the default instead of becoming a constant.
    final Variant[] vec = parseVectorVariant(
        rec, "FORCE_VECTOR",
        "RAMP_FVX_T", "RAMP_FVY_T", "RAMP_FVZ_T",
        92, true, true);

    wind.set(SimParams.Wind.FORCEX, vec[0]);
    wind.set(SimParams.Wind.FORCEY, vec[1]);
    wind.set(SimParams.Wind.FORCEZ, vec[2]);
  }


  private Variant[] parseVectorVariant(final FDSParseRecord rec,
      String vectorParam,
      String xRampParam, String yRampParam, String zRampParam,
      final int unitType, final boolean isFractional, final boolean useDefault)
  {
    // The same field is read twice. The first array supplies components as written, which may be
    // null and are passed as the factor. The second supplies fallback components, which are passed
    // as the default value. For example, if only the x component is written, x gets its factor
    // while y and z see a null factor.
    final FDSArray vecGiven = rec.getArray(vectorParam, false);
    final FDSArray vecValues = rec.getArray(vectorParam, true);
    final UnitDouble[] givenVector = vecGiven.toFlatArray(new UnitDouble[3]);

    final Variant[] results = new Variant[3];
    // The lambda writes each component into results by its index. The calls below fill slots 0, 1
    // and 2 in x, y, z order.
    BiConsumer<String, Integer> componentParser = (paramName, index) ->
    {
      Variant value = parseVecComponent(rec, givenVector[index],
          (UnitDouble) vecValues.get(index), paramName,
          unitType, isFractional, useDefault);
      results[index] = value;
    };

    componentParser.accept(xRampParam, 0);
    componentParser.accept(yRampParam, 1);
    componentParser.accept(zRampParam, 2);

    return results;
  }



  private Variant parseVecComponent(FDSParseRecord rec,
      UnitDouble factor,
      UnitDouble defaultValue, String rampParamName, int unitType,
      boolean isFractional,
      boolean useDefault)
  {
    UnitDouble scaleFactor;

    // Precedence runs as follows: a readable ramp, then a written value, then the fallback
    // constant or Variant.def(). A named ramp that cannot be read adds a warning and falls through
    // to the later cases. Worked example for wind force (fractional, using defaults): FORCE_VECTOR
    // x=2 with a readable RAMP_FVX_T gives fracRamp(2, ramp); y with no ramp and no value gives
    // Variant.def().
    if(rec.contains(rampParamName))
    {
      // Fractional ramps are read with unit type 28 and keep their scale factor separate.
      // Non-fractional ramps are read in the component's own unit type.
      Ramp ramp = readRamp(rampParamName,
          (isFractional ? 28 : unitType), rec);

      if(ramp != null)
      {
        scaleFactor = (factor != null) ? factor : defaultValue;

        if(isFractional)
          return Variant.fracRamp(scaleFactor, ramp);

        // The ramp is scaled by the factor's value in the SI unit for unitType. For example, a
        // factor of 9.81 multiplies every ramp value by 9.81.
        return Variant.ramp(ramp.scaleF(
            scaleFactor.getValue(SIUS.unit(unitType))));
      }
    }

    if(factor != null)
      return Variant.constant(factor);

    if(!useDefault)
      return Variant.constant(defaultValue);

    return Variant.def();
  }



  private void parseWindProfile(FDSParseRecord rec, SimParams.Wind wind)
  {
    wind.set(SimParams.Wind.ZREF, rec.getUnitDouble("Z_REF", true));
    wind.set(SimParams.Wind.USTAR, rec.getUnitDouble("U_STAR", true));
    wind.set(SimParams.Wind.THETASTAR, rec.getUnitDouble("THETA_STAR", true));
    wind.set(SimParams.Wind.Z0, rec.getUnitDouble("Z_0", true));
    wind.set(SimParams.Wind.L, rec.getUnitDouble("L", true));
    wind.set(SimParams.Wind.LAPSE_RATE,
        rec.getUnitDouble("LAPSE_RATE", true));

    // The temperature profile ramp is read with unit type 28. It falls back to Variant.def() when
    // the ramp is absent or cannot be read.
    wind.set(SimParams.Wind.TMP0Z_RAMP, readRampOrDefault(rec, "RAMP_TMP0_Z",
        28));

    wind.set(SimParams.Wind.GROUND_LEVEL,
        rec.getUnitDouble("GROUND_LEVEL", true));
  }


  private void parseWindSpeed(FDSParseRecord rec, SimParams.Wind wind)
  {
    // The start option depends on U0 and V0 only; W0 plays no part. With neither U0 nor V0
    // present, the option is SPEED. If either is present, the option is SPEED when SPEED > 0, or
    // when U_STAR is present and > 0; otherwise it is UV. For example, V0=2 with SPEED=5 gives
    // SPEED, while V0=2 with SPEED=0 and no U_STAR gives UV.
    if(rec.contains("U0") || rec.contains("V0"))
      if(rec.getUnitDouble("SPEED", true).gt(SIUS.newud(0.0,
          8), 0.0) || (rec.contains("U_STAR") && rec
          .getUnitDouble("U_STAR").gt(SIUS.newud(0.0,
          8), 0.0)))
        wind.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.SPEED);
      else
        wind.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.UV);
    else
      wind.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.SPEED);

    wind.set(SimParams.Wind.SPEED, rec.getUnitDouble("SPEED", true));

    wind.set(SimParams.Wind.SPEED_RAMP, readRampOrDefault(rec, "RAMP_SPEED",
        8));

    wind.set(SimParams.Wind.DIRECTION, rec.getUnitDouble("DIRECTION", true));

    // Direction ramps use unit type 29, unlike the type-8 speed ramp and the type-28 component
    // ramps.
    wind.set(SimParams.Wind.DIRECTION_RAMP,
        readRampOrDefault(rec, "RAMP_DIRECTION", 29));

    parseVectorWindComponent(wind, rec, SimParams.Wind.U0, "U0", SimParams.Wind.U0T,
        "RAMP_U0_T",
        SimParams.Wind.U0Z, "RAMP_U0_Z");

    parseVectorWindComponent(wind, rec, SimParams.Wind.V0, "V0", SimParams.Wind.V0T,
        "RAMP_V0_T",
        SimParams.Wind.V0Z, "RAMP_V0_Z");

    parseVectorWindComponent(wind, rec, SimParams.Wind.W0, "W0", SimParams.Wind.W0T,
        "RAMP_W0_T",
        SimParams.Wind.W0Z, "RAMP_W0_Z");
  }


  private void parseVectorWindComponent(SimParams.Wind wind, FDSParseRecord rec,
      IPropertySet.Prop<UnitDouble> vecParam, String vecParamName,
      IPropertySet.Prop<Variant> timeRampParam,
      String timeRampName,
      IPropertySet.Prop<Variant> verticalRampParam,
      String verticalRampName)
  {
    // Each wind component stores three separate properties: a constant value, a time ramp and a
    // height ramp. The two ramps each default to Variant.def() on their own.
    wind.set(vecParam, rec.getUnitDouble(vecParamName, true));
    wind.set(timeRampParam,
        readRampOrDefault(rec, timeRampName, 28));
    wind.set(verticalRampParam,
        readRampOrDefault(rec, verticalRampName, 28));
  }


  private Variant readRampOrDefault(FDSParseRecord rec, String tag,
      int unitType)
  {
    // The ramp is read only when the tag is present, so an absent tag gives no warning. A tag that
    // is present but cannot be read gets a warning from readRamp and still returns Variant.def().
    if(rec.contains(tag))
    {
      Ramp ramp = readRamp(tag, unitType, rec);
      if(ramp != null)
        return Variant.ramp(ramp);
    }

    return Variant.def();
  }


  private boolean processDump(FDSParseRecord rec)
    throws FDSRecordFormatException
  {
    parseCustomFDSProps(getContainer().getSimParams(), rec);

    SimParams.FileOutput fout = getContainer().getSimParams().getFileOutput();

    fout.setSuppressDiagnostics(rec.getBoolean("SUPPRESS_DIAGNOSTICS",
        true));

    // COLUMN_DUMP_LIMIT is stored as a boolean switch, while the related column-limit fields are
    // listed as unsupported.
    fout.setLimitCSVColumns(rec.getBoolean("COLUMN_DUMP_LIMIT", true));

    fout.setDtBoundaryFile(rec.getUnitDouble("DT_BNDF", true));
    fout.setDtDeviceFiles(rec.getUnitDouble("DT_DEVC", true));
    fout.setDtHeatReleaseRateFiles(rec.getUnitDouble("DT_HRR", true));
    fout.setDtIsofFiles(rec.getUnitDouble("DT_ISOF", true));
    fout.setDtMassFiles(rec.getUnitDouble("DT_MASS", true));
    fout.setDtParticleFiles(rec.getUnitDouble("DT_PART", true));
    fout.setDtPlot3dFile(rec.getUnitDouble("DT_PL3D", true));
    fout.setDtProfileDumpInterval(rec.getUnitDouble("DT_PROF", true));
    fout.setDtRestartFile(rec.getUnitDouble("DT_RESTART", true));
    fout.setDtSliceFiles(rec.getUnitDouble("DT_SLCF", true));
    fout.setNumOutputFrames(rec.getInteger("NFRAMES", true));
    fout.setVisualize3dSmoke(rec.getBoolean("SMOKE3D", true));
    fout.setWriteSpeciesMassFile(rec.getBoolean("MASS_FILE", true));
    fout.setDtSlice3dFiles(rec.getUnitDouble("DT_SL3D", true));

    // The result is null when no smoke quantity can be built, and then the current smoke quantity
    // is left untouched.
    IQuantity smokeQuantity = parseQuantity(rec, "SMOKE3D_QUANTITY", null,
        "SMOKE3D_SPEC_ID", null, null, null, 0,
        Intl.intl("Ignoring custom smoke."), false, false);

    if(smokeQuantity != null)
    {
      // An invalid quantity adds a warning naming the raw SMOKE3D_QUANTITY text and is not stored,
      // so an earlier valid value remains.
      if(!SimParams.FileOutput.isValidSmokeQuantity(smokeQuantity.get()))
      {
        addWarning(rec,
            String.format(Intl.intl("%s is not a valid Smoke3D quantity."),
                rec.getString("SMOKE3D_QUANTITY")),
            Intl.intl("Ignoring custom smoke."));
      }
      else
      {
        fout.setSmokeQuantity(smokeQuantity);
      }
    }

    // MAXIMUM_PARTICLES comes from the DUMP record but is stored in the Particles group.
    getContainer().getSimParams().getParticles().setMaxParticlesPerMesh(
        rec.getInteger("MAXIMUM_PARTICLES", true));

    flagObjectAdded(getContainer().getSimParams());
    return true;
  }
}
