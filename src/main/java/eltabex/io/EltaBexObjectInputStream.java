/*
 * Reads saved models from a Java object stream and upgrades data written by older formats to the
 * current one. The constructor reads a fixed-length format code right after the standard
 * serialization header, then, for formats from 30 on, a TECI version int and a revision string.
 * While readModel deserializes the graph, d_version decides which legacy classes resolveClass
 * substitutes and which objects resolveObject swaps. After deserialization readModel fills newly
 * added fields, runs the version-gated migrations in updateData, and finally repairs surface
 * references. The migrations edit the model in place and add each user-visible change to the
 * shared WarningReport returned by getWarnings; many also exist as public static methods that take
 * an explicit report.
 */
package eltabex.io;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatGeom;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.renderers.CorrRenderer;
import eltabex.io.fds.v6.renderers.DoorRenderer;
import eltabex.io.fds.v6.renderers.EntrRenderer;
import eltabex.io.fds.v6.renderers.EvacRenderer;
import eltabex.io.fds.v6.renderers.EvhoRenderer;
import eltabex.io.fds.v6.renderers.EvssRenderer;
import eltabex.io.fds.v6.renderers.ExitRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PersRenderer;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;
import eltabex.io.fds.v6.renderers.SingletonRecords;
import eltabex.io.fds.v6.renderers.SurfaceRenderer;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.TeciIO;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * All per-stream state is fixed in the constructor: d_version, the TECI version and the legacy
 * class table are read or built only there. A stream therefore describes exactly one file.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
    /**
     * Format version written into FORMAT_CODE. A file whose parsed version is above this makes
     * isNewer return true. Every gate in updateData and initSerFields tests a smaller number, so a
     * file at this version skips all of them and gets only the two fixes that always run.
     */
    public static final int CURR_VERSION = 116;
    /**
     * Companion number for TeciIO. The version actually used while reading comes from the stream,
     * or is 1 for old files, not from this constant.
     */
    public static final int TECI_VERSION = 16;
    /**
     * Seven ASCII bytes built in the static block, such as "PSM0116" for version 116. Its length
     * also sets how many header bytes the constructor reads from every file.
     */
    public static final byte[] FORMAT_CODE;
    
    /**
     * Format version parsed from the file's format code. Every version-dependent branch in this
     * class compares against it.
     */
    private final int d_version;
    /**
     * Set to 1 for files older than format 30, which carry no such field; otherwise it is the int
     * that follows the format code.
     */
    private final int d_teciVersion;
    /**
     * Revision string stored after the version ints. It is empty for files older than format 30,
     * or when it cannot be read.
     */
    private String d_revision;
    
    /**
     * Handles the object and class resolution that this stream does not do itself. It is built
     * with d_teciVersion, so it follows the file's TECI version rather than the current one.
     */
    private final TeciIO d_teciio;
    
    /**
     * Collects every problem/solution pair the migrations add while loading. Callers read it
     * through getWarnings after readModel returns.
     */
    private final WarningReport<Warning> d_warnings =
            new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

    /**
     * Pools that map a value to the first equal instance seen, which is the form getExisting takes
     * as its pool. Each pool starts empty for every stream.
     */
    private final Map<UnitPoint3D, UnitPoint3D> d_pointMap = new HashMap<>();
    private final Map<Point3d, Point3d> d_point3dMap = new HashMap<>();
    private final Map<Color, Color> d_colorMap = new HashMap<>();
    private final Map<String, String> d_strMap = new HashMap<>();

    /**
     * Legacy class substitutions keyed by the first format version that no longer needs them.
     * initLegClasses fills it and resolveClass searches it.
     */
    private final NavigableMap<Integer, Map<String, Class>> d_classLookup;

    /**
     * Built lazily by isObscurationUnit on its first call, and null until then.
     */
    private Set<Unit> d_obscurationUnits;
    
    /**
     * Pair of an output pin and the input pin it feeds. The fixed serialVersionUID keeps
     * serialized instances matched to this class when its fields stay the same.
     */
    private static class PinReplacement extends Pair<IOutPin, IInPin> {
        private static final long serialVersionUID = -5478775037381610444L;

        public PinReplacement(IOutPin op, IInPin ip) {
            super(op, ip);
        }
    }
    
    static {
        // The number is zero-padded to four digits, so 116 gives "PSM0116", seven characters. A
        // version of 10000 or more would widen the code and trip the assertion when assertions are
        // enabled.
        String fc = String.format("PSM%04d", CURR_VERSION);
        assert fc.length() <= 7;
        FORMAT_CODE = fc.getBytes();
    }
    
    public EltaBexObjectInputStream(InputStream in) throws IOException {
        super(in);

        // The buffer is sized from the current FORMAT_CODE, so every file is expected to carry a
        // code of exactly this length. The superclass constructor has already consumed the
        // standard serialization header, so these bytes are the first application data.
        byte[] fc = new byte[FORMAT_CODE.length];
        read(fc);
        // Example: the bytes "PSM0116" become a string, substring(3) gives "0116", and parseInt
        // yields 116. A non-numeric code makes parseInt throw NumberFormatException out of the
        // constructor.
        d_version = Integer.parseInt(new String(fc).substring(3));
        // Files before format 30 stored neither a TECI version nor a revision. Defaults are used,
        // and nothing more is read from the header.
        if (d_version < 30) {
            d_teciVersion = 1;
            d_revision = "";
        } else {
            d_teciVersion = readInt();
            try {
                // Read before enableResolveObject(true) is called, so resolveObject is not applied
                // to the revision string.
                d_revision = (String) readObject();
            } catch (ClassNotFoundException cnfe) {
                // A String needs no class lookup, so this path is not expected. With assertions
                // off, the revision falls back to empty and loading goes on.
                assert false;
                d_revision = "";
            }
        }
        // Must exist before any object of the model is read, because resolveObject and
        // resolveClass both delegate to it.
        d_teciio = new TeciIO(d_teciVersion);

        // Without this call ObjectInputStream never invokes resolveObject, and the pre-90
        // sprinkler pin and clock swaps would not happen.
        enableResolveObject(true);

        // A TreeMap lets resolveClass take the ascending tail of versions above the file's
        // version. It is filled right after the stream state is set up.
        d_classLookup = new TreeMap<>();
        initLegClasses();
    }

    /**
     * Lets serializable classes ask which format they are being read from. Any stream that is not
     * this class reports Integer.MAX_VALUE, so checks such as version < N take the current-format
     * path.
     */
    public static int getVersion(ObjectInputStream ois) {
        return ois instanceof EltaBexObjectInputStream ?
                ((EltaBexObjectInputStream)ois).getVersion() : Integer.MAX_VALUE;
    }

	/**
	 * Format 49 is the oldest this reader can open at all; isSupported applies a stricter limit.
	 */
	public boolean canOpenVersion() {
		return d_version >= 49; 
	}
	
	/**
	 * True for files written with a format newer than CURR_VERSION, whose classes may not match
	 * the ones loaded here.
	 */
	public boolean isNewer() {
		return d_version > CURR_VERSION; 
	}
	
	/**
	 * Returns false for format 50 and below, and true for every later format, including formats
	 * newer than CURR_VERSION.
	 */
	public boolean isSupported () {
	    //	versions up to 50 are unsupported
	    if (d_version <= 50) return false;
	    if (d_version == 51) return true;
	    
	    return true;
	}
	
	public String getRevision () { return d_revision; }

	public int getVersion() {
		return d_version;
	}

	/**
	 * Load a model, applying migration code as needed to support legacy models.
	 * 
	 * @return A Serialized referencing the loaded model.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public Serialized readModel() throws IOException, ClassNotFoundException {
	    System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n",
	            d_version, d_teciVersion);
		
		// resolveClass and resolveObject already swap legacy classes and objects during this call.
		// The steps after it work on the fully built graph, in a fixed order: new fields first,
		// then migrations, then surface identity.
		Serialized model = (Serialized) readObject();
        // Runs right after deserialization, before any migration touches the model.
        initSerFields(model);
        updateData(model);
        // Runs last, after migrations that can add or replace surfaces, so obstruction and vent
        // references end up pointing into the surface manager.
        fixSurfRefs(model);

		return model;
	}

    /**
     * Finds objects listed under more than one group of the obstruction tree and keeps each one
     * only in the first group where mapParents found it. Example: object X met in G1 and then G3
     * gets parents [G1, G3], so X is removed from G3 and only G3 counts as affected. The printed
     * count is of groups, not objects.
     */
    private void removeObjsFromInvalidGroups(Serialized model) {
        Map<IPyroObject, List<Composite>> parents = new LinkedHashMap<>();
        mapParents(model.obstructions, parents);

        Set<Composite> affected = new HashSet<>();
        for (Map.Entry<IPyroObject, List<Composite>> e : parents.entrySet()) {
            if (e.getValue().size() > 1) {
                for (int ii = 1; ii < e.getValue().size(); ++ii) {
                    Composite parent = e.getValue().get(ii);
                    parent.remove(e.getKey());
                    affected.add(parent);
                }
            }
        }

        System.out.printf("Removed duplicate objects from %d groups.%n", affected.size());
    }
    
    /**
     * Depth-first walk that records, for each object, the groups listing it in visiting order. A
     * group is added once per object, so an object listed twice in the same group has one entry. A
     * nested group is recorded as a member before its own members are walked.
     */
    private static void mapParents(Composite root,
            Map<IPyroObject, List<Composite>> map) {
        for (IPyroObject obj : root.getMembers(IPyroObject.class)) {
            List<Composite> refs = map.get(obj);
            if (refs == null)
                map.put(obj, refs = new ArrayList<>(2));
            if (!refs.contains(root))
                refs.add(root);

            if (obj instanceof Composite)
                mapParents((Composite) obj, map);
        }
    }

    /**
     * Each call names fields added at the given format, so files written before that format get
     * them initialized. The thresholds are independent: a format 77 file initializes all four
     * groups, while a format 105 file initializes only hvacLeakNames.
     */
    private void initSerFields(Serialized model) {
        if (d_version < 78) {
            model.initNewFields(true, "views", "viewNames");
        }
        if (d_version < 100) {
            model.initNewFields(true, "slices3d");
        }
        if (d_version < 104) {
            model.initNewFields(true, "slice3dNames");
        }
        if (d_version < 109) {
            model.initNewFields(true, "hvacLeakNames");
        }
    }

    /**
     * Migrations run in the listed order, which is not strictly ascending. The periodic surface
     * step gated at 67 runs before the steps for 52, and the HVAC control step gated at 96 runs
     * before the one at 94. Each step sees the model as earlier steps left it, so a new step
     * belongs after the steps whose output it reads.
     */
    private void updateData(Serialized model) {
		if (d_version < 67) addPeriodicSurface(model);
		if (d_version < 52) {
			removePre52deprecatedQuants(model);
			fixPre52ThermocoupleQuants(model);
		}
		if (d_version < 54) {
			removePre54HRRPUA(model);
			fixPre54OperatingPressure(model);
			fixPre54DefaultSurfs(model);
		}
		if (d_version < 56) migratePre56TempRegToAdvanced(model);
		if (d_version < 57) fixPre57Species(model);
        if (d_version < 58) {
        	//nothing to do.
        }
		if (d_version < 59) fixPre59Species(model);
		if (d_version < 60) removePre60InitVaporFlux(model);
		if (d_version < 62) reorganizePre62HVAC(model);
		if (d_version < 63) updatePre63Surfs(model);
		if (d_version < 65) updatePre65Surfs(model);
		if (d_version < 66) removeSolidPartSizeDist(model);
		if (d_version < 68) fixPre68SprayModels(model);
		if (d_version < 69) updatePre69Adiabatic(model);
        if (d_version < 72) fixPre72ClonedPins(model);
        if (d_version < 73) fixPre73SprayModels(model);
        if (d_version < 75) fixPre75FireSpreadVents(model);
        if (d_version < 76) fixPre76SliceDuplicates(model);
        // Only files saved at exactly format 76 get this fix; older and newer files skip it.
        if (d_version == 76) fix76BurnerVents(model);
        // This and several following steps call the public static forms directly, passing the
        // stream's report.
        if (d_version < 80) fixMissingJets(model, d_warnings);
        if (d_version < 82) fixPre82FanCurves(model);
        if (d_version < 83) fixPre83CableFailDetector(model, d_warnings);
        if (d_version < 84) fixPre84Evac(model, d_warnings);
        if (d_version < 85) fds_6_3_update(model, d_warnings);
        if (d_version < 86) manuallyConvertPre86AtmGradUnits(model, d_warnings);
        if (d_version < 87) generatePre87Elements(model, d_warnings);
        if (d_version < 88) reorganizePre88UV(model);
        if (d_version < 89) {
            fixPre89ImportedSurfs(model);
            fixPre89BadObstSurfs(model);
        }
        if (d_version < 91) warnPre91SingleSprkDryPipe(model, d_warnings);
        if (d_version < 96) warnPre92HvacCtrls(model, d_warnings);
        if (d_version < 94) warnPre94OutflowSurfs(model, d_warnings);
        if (d_version < 95) fixPre95MultipleReacs(model, d_warnings);
        if (d_version < 99) bakePre99Transforms(model, d_warnings);
        if (d_version < 102) udpateDefaultDTs3d(model, d_warnings);
        if (d_version < 103) fixDanglingGridRefs(model, d_warnings);
        if (d_version < 105) purgeMutantDevices(model, d_warnings);
        if (d_version < 106) fixPre106CyclicControls(model, d_warnings);
        if (d_version < 107) fixPre107SurfDepDevcs(model, d_warnings);
        if (d_version < 111) fixPre111HvacRefs(model, d_warnings);
        if (d_version < 112) fixPre112HvacDevices(model, d_warnings);
        if (d_version < 114) fixPre114SprayAndSprinklerLinkModels(model, d_warnings);
        // Only formats 113 to 115 get this warning; files older or newer than that range skip it.
        if (d_version >= 113 && d_version < 116) warnPre116WindRecords(model, d_warnings);
        
        // these fix existing data.
		fixBadSpecInj(model);
		fixBadDeviceRefs(model);
	}
	
	/**
	 * Instance wrappers like this one pass the stream's own report to the public static form,
	 * which other callers can use with a report of their own.
	 */
	private void removePre52deprecatedQuants(Serialized model) {
	    removePre52deprecatedQuants(model, d_warnings); 
	}
	/**
	 * remove MASS_LOSS quantities
	 */
	public static void removePre52deprecatedQuants(Serialized model, WarningReport report) {
		PyroMod pm = new PyroMod(model, false, false);
		
		// A set holding one freshly created MASS_LOSS quantity, so contains and removeAll depend
		// on quantity equality rather than on identity.
		final Set MASS_LOSS = new LinkedHashSet<>();
		MASS_LOSS.add(Quantity.MASS_LOSS.create());
		List statsToDel = new ArrayList<>();
		
		// The break means a measurer is collected once, even if several of its measurements use
		// MASS_LOSS.
		for (IMeasurer msr : model.devices.flatten(IMeasurer.class)) {
			for (int ii = 0; ii < msr.getNumMeasurements(); ++ii) {
				if (MASS_LOSS.contains(msr.getQuantity(ii))) {
					statsToDel.add(msr);
					break;
				}
			}
		}
		for (IMeasurementStat sa : model.msrStats.flatten()) { 
			if (MASS_LOSS.contains(sa.getQuantity())) statsToDel.add(sa);
		}

		// True when anything refers to MASS_LOSS, either objects to delete or boundary output
		// quantities, and decides whether the single warning is added.
		boolean community = !statsToDel.isEmpty();

		// Works on a copy of the quantities and writes it back only if removeAll changed it.
		Set bquants = new LinkedHashSet<>(model.boundaryOutput.getQuantities());
		boolean hadBquant = bquants.removeAll(MASS_LOSS);
		if (hadBquant) {
			community = true;
			model.boundaryOutput.setQuantities(bquants);
		}

		if (community) report.addWarning(new Warning(
				Intl.intl("Quantity MASS_LOSS is no longer supported."),
				Intl.intl("All references to MASS_LOSS have been removed.")));
		
		// Deletes the collected objects and cascades to their dependents, using the dependency
		// snapshot of the PyroMod built above. An empty list removes nothing.
		removeObjs(pm, pm.getDependencies(), statsToDel, report);

		// Like the other migrations here that build a PyroMod for dependency data, this ends by
		// setting the model's domain to null.
		model.setDomain(null);
	}

	private void fixPre52ThermocoupleQuants(Serialized model) {
	    fixPre52ThermocoupleQuants(model, d_warnings);
	}
    /**
     * remove THERMOCOUPLE quantities that are not used by devices
     */
    public static void fixPre52ThermocoupleQuants(Serialized model, WarningReport report) {
		PyroMod pm = new PyroMod(model, false, false);
		
		// Only slices, isosurfaces and PLOT3D output lose THERMOCOUPLE; devices measuring it are
		// not collected.
		final Set THERMOCOUPLE = new LinkedHashSet<>();
		THERMOCOUPLE.add(Quantity.THERMOCOUPLE.create());
		List slicesToDel = new ArrayList<>();
		
		for (Slice sc : model.slices.flatten()) {
			if (THERMOCOUPLE.contains(sc.getQuantity())) slicesToDel.add(sc);
		}
		for (Isosurface sc : model.isosurfaces.flatten()) {
			if (THERMOCOUPLE.contains(sc.getQuantity())) slicesToDel.add(sc);
		}

		boolean community = !slicesToDel.isEmpty();

		Set bquants = new LinkedHashSet<>(model.plot3d.getQuantities());
		boolean hadBquant = bquants.removeAll(THERMOCOUPLE);
		if (hadBquant) {
			community = true;
			model.plot3d.setQuantities(bquants);
		}

		if (community) report.addWarning(new Warning(
				Intl.intl("Quantity THERMOCOUPLE is only supported as a device."),
				Intl.intl("All invalid references to THERMOCOUPLE have been removed.")));
		
		// Removes only the collected slices and isosurfaces. Their dependents follow the cascade
		// rules of removeObjs.
		removeObjs(pm, pm.getDependencies(), slicesToDel, report);
        
		model.setDomain(null);
    }
    
    private void removePre54HRRPUA(Serialized model) {
        removePre54HRRPUA(model, d_warnings);
    }
    /**
     * remove HRRPUA quantities
     */
    public static void removePre54HRRPUA(Serialized model, WarningReport report) {
		// HRRPUA is handled in three places: slice and isosurface objects are deleted, while the
		// boundary output and PLOT3D quantity sets are edited in place.
		PyroMod pm = new PyroMod(model, false, false);
		
		final Set HRRPUA = new LinkedHashSet<>();
		HRRPUA.add(Quantity.HRRPUA.create());
		List slicesToDel = new ArrayList<>();
		
		for (Slice sc : model.slices.flatten()) {
			if (HRRPUA.contains(sc.getQuantity())) slicesToDel.add(sc);
		}
		for (Isosurface sc : model.isosurfaces.flatten()) {
			if (HRRPUA.contains(sc.getQuantity())) slicesToDel.add(sc);
		}

		boolean community = !slicesToDel.isEmpty();

		Set bquants = new LinkedHashSet<>(model.boundaryOutput.getQuantities());
		boolean hadBquant = bquants.removeAll(HRRPUA);
		if (hadBquant) {
			community = true;
			model.boundaryOutput.setQuantities(bquants);
		}

		// A separate copy for PLOT3D, so either set can change without the other; each change sets
		// the flag for the warning.
		Set pquants = new LinkedHashSet<>(model.plot3d.getQuantities());
		boolean hadPquant = pquants.removeAll(HRRPUA);
		if (hadPquant) {
			community = true;
			model.plot3d.setQuantities(pquants);
		}
		
		if (community) report.addWarning(new Warning(
				Intl.intl("Quantity HRRPUA is only supported as a device."),
				Intl.intl("All invalid references to HRRPUA have been removed.")));
		
		removeObjs(pm, pm.getDependencies(), slicesToDel, report);
        
		model.setDomain(null);
    }

    private void fixPre54OperatingPressure(Serialized model) {
    	
        // Pressurized flow rates keep their raw number but are rebuilt with SIUS unit code 12, and
        // every such spray model gets a warning. Varying flow rates instead have each pressure
        // ramp entry examined and the ramp rebuilt.
        for (SprayModel sprayModel : model.sprayModels.flatten()) {
        	SprayModel.FlowRate f = sprayModel.getFlowRate();
        	if(f instanceof SprayModel.PressurizedFlowRate){
        		SprayModel.PressurizedFlowRate fr = (SprayModel.PressurizedFlowRate) f;
            	// The raw number is read without its unit and attached to the new unit; the K
            	// factor and ramp carry over unchanged.
            	sprayModel.setFlowRate(new SprayModel.PressurizedFlowRate(
            			SIUS.newud(fr.d_opPressure.getValueNoUnit(), 12), fr.d_kFactor, fr.d_ramp));
         
        		d_warnings.addWarning(new Warning(
        				String.format(Intl.intl("Spray Model %s used an Operating Pressure of the wrong unit."), sprayModel.getName()),
        				String.format(Intl.intl("Please verify values for %s are correct."), sprayModel.getName())));

        	}
        	else if(f instanceof SprayModel.VaryingFlowRate){
        		SprayModel.VaryingFlowRate fr = (SprayModel.VaryingFlowRate) f;
        		Ramp d_pressureRamp = fr.d_pressureRamp;
        		
        		List<Ramp.Entry> es = d_pressureRamp.getRecords();
        		List<Ramp.Entry> entries = new ArrayList<>();
        		boolean changed = false;
        		
        		for(Ramp.Entry e:es) {
        			UnitDouble nf = e.f;
        			// A value stored as pascals is relabeled, not converted: 3 Pa becomes 3 atm.
        			if (e.f.getUnit().equals(SI.PASCAL)) {
        				nf = new UnitDouble(e.f.getValueNoUnit(), NonSI.ATMOSPHERE);
        				changed = true;
        			} else if (e.f.getUnit().equals(NonSI.BAR)) {
        				double nv = e.f.getValue(NonSI.ATMOSPHERE);
        				nf = new UnitDouble(nv, NonSI.ATMOSPHERE);
        				changed = true;
        			}
        			// Entries in any other unit are copied unchanged, and every entry keeps its
        			// time value.
        			entries.add(new Ramp.Entry(e.t, nf));
        		}
        		
        		if (changed) {
        			d_warnings.addWarning(new Warning(
        					String.format(Intl.intl("Spray Model, %s, contained incorrectly stored units for Pipe Pressure Ramp."), sprayModel.getName()),
        					String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), sprayModel.getName())));
        			
        		}
        		// The ramp and flow rate are rebuilt even when no entry changed; only the warning
        		// depends on the changed flag. The new ramp keeps the old default input and input.
        		Ramp nr = new Ramp(entries, d_pressureRamp.getDefaultInput(), d_pressureRamp.getInput(), 12);
        		sprayModel.setFlowRate(new SprayModel.VaryingFlowRate(nr, fr.d_opPressure, fr.d_kFactor, fr.d_rate, fr.d_ramp));
            }
        }
    	
    }
    
    private void fixPre54DefaultSurfs(Serialized model) {
        fixPre54DefaultSurfs(model, d_warnings);
    }
    
    /**
     * Default surface must not be a predefined surface other than INERT. Reset to INERT if so.
     * @param model
     */
    public static void fixPre54DefaultSurfs(Serialized model, WarningReport report) {
    	// Relies on the surface manager holding INERT. A predefined default that is INERT itself
    	// is left in place and no warning is added.
    	SimParams.Misc m = model.simParams.getMisc();
    	Surface sd = m.getSurfDefault();
        if (sd.isPredefined() && !sd.equals(model.surfmgr.get("INERT"))) {
            m.setSurfDefault(model.surfmgr.get("INERT"));
        
            report.addWarning(new Warning(
                    Intl.intl("The following surfaces cannot be set as default: OPEN, MIRROR, HVAC."),
                    Intl.intl("Default Surface set as INERT")));
        }
    }
    
    private void migratePre56TempRegToAdvanced(Serialized model) {
        // Ramps used by burner temperature regulation come back as rendered record text, which is
        // appended to the model's unprocessed records.
        String addedRecs = migrateBurnerTempRegToAdvanced(model.surfmgr.flatten(), d_warnings);
        model.unprocessedRecords += addedRecs;
    }
    
    private void fixPre57Species(Serialized model) {
    	// Ramp-valued fields end up here under generated IDs and are rendered into additional
    	// records after the loop.
    	Map<String, Ramp> customRamps = new HashMap<>();
    	// One name map is shared by all species, so ramp IDs made for different species cannot
    	// clash.
    	FDSNameMap nm = new FDSNameMap();
    	
        for (ExSpec sp : model.exSpecs.flatten()) {
            // A species whose name matches a predefined one is forced back to the predefined
            // values. Each field that differed is written as a custom FDS parameter before the
            // field is reset.
            if (ExSpecList.isPredefinedSpecies(sp.getName())) {
            	if (!ExSpecList.equalsPredefinedSpecies(sp)) {
            		d_warnings.addWarning(new Warning(
                            Intl.intl("EltaBex no longer supports modifying predefined species."),
                            String.format(Intl.intl("Non-default fields for Species %s moved to Advanced Parameters."), sp.getName())));
                    
            		Map<String, String> customFDSProps = new HashMap<>();
            		ExSpec vspec = ExSpecList.getPredefinedSpecies(sp.getName());

            		// Check each field against the predefined species field
            		if (!sp.getMolecularWeight().equals(vspec.getMolecularWeight())) {
            			customFDSProps.put("MW", Double.toString(sp.getMolecularWeight().getValue(SI.GRAM.divide(SI.MOLE))));
            			sp.setMolecularWeight(vspec.getMolecularWeight());
            		}
            		if (!sp.getChemFormula().equals(vspec.getChemFormula())) {
            			// Text values are wrapped in single quotes, while numbers and logical
            			// values are written bare.
            			customFDSProps.put("FORMULA", '\''+sp.getChemFormula()+'\'');
            			sp.setChemFormula(vspec.getChemFormula());
            		}
            		ExSpec.PrimitiveParams pp = sp.getPrimParams();
            		ExSpec.PrimitiveParams vpp = vspec.getPrimParams();
            		if (!pp.getDiffusivity().isDefault()) {
            			if(pp.getDiffusivity().isRamp()) {
            				// The ramp itself goes into customRamps under the generated ID, and
            				// the property only refers to that ID.
            				String id = RampRenderer.createID(nm,sp.getName(),"RAMP_D");
            				customRamps.put(id,(Ramp)pp.getDiffusivity().val);
            				customFDSProps.put("RAMP_D", '\''+id+'\'');
            			} else {
            				customFDSProps.put("DIFFUSIVITY", Double.toString(((UnitDouble)pp.getDiffusivity().val).getValue(SI.METER.pow(2).divide(SI.SECOND))));
            			}
            			pp.setDiffusivity(Variant.def());
            		}
            		if (!pp.getViscosity().isDefault()) {
            			if(pp.getViscosity().isRamp()) {
            				String id = RampRenderer.createID(nm,sp.getName(),"RAMP_MU");
            				customRamps.put(id,(Ramp)pp.getViscosity().val);
            				customFDSProps.put("RAMP_MU", '\''+id+'\'');
            			} else {
            				customFDSProps.put("VISCOSITY", Double.toString(((UnitDouble)pp.getViscosity().val).getValue(SI.KILOGRAM.divide(SI.METER.multiply(SI.SECOND)))));
            			}
            			pp.setViscosity(Variant.def());
            		}
            		// These values carry their own set flag. After moving, the value is zeroed and
            		// marked unset, so it no longer counts as set.
            		if (pp.isSigmaLJSet()) {
            			customFDSProps.put("SIGMALJ", Double.toString(pp.getSigmaLJ()));
            			pp.setSigmaLJ(0,false);
            		}
            		if(pp.isEpsilonKLJSet()) {
            			customFDSProps.put("EPSILONKLJ", Double.toString(pp.getEpsilonKLJ()));
            			pp.setEpsilonKLJ(0, false);
            		}
            		if (!pp.getRadCalSurrogate().equals(vpp.getRadCalSurrogate())) {
            			customFDSProps.put("RADCAL_ID",'\''+pp.getRadCalSurrogate()+'\'');
            			pp.setRadCalSurrogate(vpp.getRadCalSurrogate());
            		}
            		// Solid aerosol fields are compared only when the species is an aerosol. The
            		// AEROSOL flag is written to custom properties but stays set on the species.
            		if (pp.isAerosol()) {
            			customFDSProps.put("AEROSOL", ".TRUE.");
            			if (!pp.getDensitySolid().equals(vpp.getDensitySolid())) {
            				customFDSProps.put("DENSITY_SOLID", Double.toString(pp.getDensitySolid().getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
            				pp.setDensitySolid(vpp.getDensitySolid());
            			}
            			if (!pp.getConductivitySolid().equals(vpp.getConductivitySolid())) {
            				customFDSProps.put("CONDUCTIVITY_SOLID", Double.toString(pp.getConductivitySolid().getValue(SI.WATT.divide(SI.KELVIN.multiply(SI.METER)))));
            				pp.setConductivitySolid(vpp.getConductivitySolid());
            			}
            			if (!pp.getMeanDiameter().equals(vpp.getMeanDiameter())) {
            				customFDSProps.put("MEAN_DIAMETER", Double.toString(pp.getMeanDiameter().getValue(SI.METER)));
            				pp.setMeanDiameter(vpp.getMeanDiameter());
            			}
            		}       		
            		if (!pp.getSpecHeat().isDefault()) {
            			if(pp.getSpecHeat().isRamp()) {
            				String id = RampRenderer.createID(nm,sp.getName(),"RAMP_CP");
            				customRamps.put(id,(Ramp)pp.getSpecHeat().val);
            				customFDSProps.put("RAMP_CP", '\''+id+'\'');
            			} else {
            				customFDSProps.put("SPECIFIC_HEAT", Double.toString(((UnitDouble)pp.getSpecHeat().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
            			}
            			pp.setSpecHeat(Variant.def());
            		}
            		// Only the set flag decides the move here; the value is restored from the
            		// predefined species and marked unset.
            		if (pp.isRefTempSet()) {
            			customFDSProps.put("REFERENCE_TEMPERATURE", Double.toString(pp.getRefTemp().getValue(SI.CELSIUS)));
            			pp.setRefTemp(vpp.getRefTemp(),false);
            		}
            		if (pp.isRefEnthalpySet()) {
            			// Only a constant reference enthalpy is moved; a ramp or other
            			// non-constant value stays on the species.
            			if (pp.getRefEnthalpy().isConstant()) {
            				customFDSProps.put("REFERENCE_ENTHALPY", Double.toString(((UnitDouble)pp.getRefEnthalpy().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
            				pp.setRefEnthalpy(null);
            			}
            		}
            		if (!pp.getSpecHeatLiquid().isDefault()) {
            			if(pp.getSpecHeatLiquid().isRamp()) {
            				String id = RampRenderer.createID(nm,sp.getName(),"RAMP_CP_L");
            				customRamps.put(id,(Ramp)pp.getSpecHeatLiquid().val);
            				customFDSProps.put("RAMP_CP_L", '\''+id+'\'');
            			} else {
            			customFDSProps.put("SPECIFIC_HEAT_LIQUID", Double.toString(((UnitDouble)pp.getSpecHeatLiquid().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
            			}
            			pp.setSpecHeatLiquid(Variant.def());
            		}
            		// These fields are cleared to null rather than reset to the predefined value.
            		if (pp.isDensityLiquidSet()) {
            			customFDSProps.put("DENSITY_LIQUID", Double.toString(((UnitDouble)pp.getDensityLiquid().val).getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
            			pp.setDensityLiquid(null);
            		}
            		if (pp.isVapTempSet()) {
            			customFDSProps.put("VAPORIZATION_TEMPERATURE", Double.toString(((UnitDouble)pp.getVapTemp().val).getValue(SI.CELSIUS)));
            			pp.setVapTemp(null);
            		}
            		if (pp.isMeltingTempSet()) {
            			customFDSProps.put("MELTING_TEMPERATURE", Double.toString(((UnitDouble)pp.getMeltTemp().val).getValue(SI.CELSIUS)));
            			pp.setMeltingTemp(null);
            		}
            		if (pp.isHoVaporizationSet()) {
            			customFDSProps.put("HEAT_OF_VAPORIZATION", Double.toString(((UnitDouble)pp.getHoVaporization().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
            			pp.setHoVaporization(null);
            		}
            		if (pp.isEoFormationSet()) {
            			customFDSProps.put("ENTHALPY_OF_FORMATION", Double.toString(((UnitDouble)pp.getEoFormation().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
            			pp.setEoFormation(null);
            		}
            		if (pp.isHVRefTempSet()) {
            			customFDSProps.put("H_V_REFERENCE_TEMPERATURE",Double.toString(((UnitDouble)pp.getHVRefTemp().val).getValue(SI.CELSIUS)));
            			pp.setHVRefTemp(null);
            		}
            		// AIR is dropped first, so it never appears among the SPEC_ID entries.
            		// Components are numbered from 1 in the map's iteration order: a type 2
            		// composition {N2: 0.7, O2: 0.3} yields SPEC_ID(1)='N2', MASS_FRACTION(1)=0.7,
            		// SPEC_ID(2)='O2', MASS_FRACTION(2)=0.3. Type 3 writes VOLUME_FRACTION
            		// instead, and other types write only SPEC_ID.
            		if (sp.getComposition().size() > 0) {
            			fixAirReferences(model.exSpecs.get("AIR"), sp, d_warnings);

            			int n = 1;
            			for (Map.Entry<ExSpec, Double> comp : sp.getComposition().entrySet()) {
            				customFDSProps.put(String.format("%s(%d)", "SPEC_ID", n), '\''+comp.getKey().getName()+'\'');
            				if (sp.getType() == 2)
            					customFDSProps.put(String.format("%s(%d)", "MASS_FRACTION", n), comp.getValue().toString());
            				else if (sp.getType() == 3)
            					customFDSProps.put(String.format("%s(%d)", "VOLUME_FRACTION", n), comp.getValue().toString());
            				++n;
            			}
            			// The composition is emptied once its entries are held in custom
            			// properties.
            			sp.setComposition(0, new LinkedHashMap<ExSpec, Double>());
            		}
            		
            		// The new properties are merged with whatever custom properties the species
            		// already had.
            		sp.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(customFDSProps), sp.getCustomFDSProps()));
            	}
            	// Runs for every species with a predefined name, modified or not, so the AIR check
            	// below returns at once for them.
            	sp.setType(0);
            }
            
            // For user species this is the only AIR check; predefined ones were handled above.
            fixAirReferences(model.exSpecs.get("AIR"), sp, d_warnings);
            fixEnthalpyOfFormation(sp);
        }
        
        //report unsupported ramps
        if (!customRamps.isEmpty()) {
        	d_warnings.addWarning(new Warning(
                    Intl.intl("EltaBex no longer supports modifying predefined species."),
                    Intl.intl("Unsupported ramps moved to Additional Records.")));
        	// Uses the running application's render settings when there is an application, and
        	// default settings otherwise, so the migration also works without one.
        	FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : 
                new FDSRenderProps();
        	PinConnectionRenderer cr = new PinConnectionRenderer(nm);
        	FDSStringRenderer sr = new FDSStringRenderer(props);
            RampRenderer.render(sr, customRamps, cr);
            model.unprocessedRecords += sr.toString();
        }
        
        // Runs once, after every species has been processed.
        model.exSpecs.addDefaults();
    }
    
    private void fixAirReferences(ExSpec air, ExSpec us, WarningReport report) {
        // Only species of type 2 or 3 have their composition checked. A null AIR, as when the
        // model has no species named AIR, turns the check off.
        if (us.getType() != 2 && us.getType() != 3) return;
        if (air == null) return;
        
        // The map returned by getComposition is edited in place, so the removal changes the
        // species directly.
        Map<ExSpec, Double> comp = us.getComposition();
        if (comp.containsKey(air)) {
            report.addWarning(new Warning(
                    Intl.intl("The lumped species AIR can not be used as a component of another lumped species."),
                    String.format(Intl.intl("AIR removed from the composition of species %s."), us.getName())));
            comp.remove(air);
        }
    }
    
    /**
     * Migrate Enthalpy of Formation to new units
     * @param sp
     */
    private void fixEnthalpyOfFormation(ExSpec sp) {
        // For a type 1 species with a constant value, the number is read in kJ/kg and stored
        // unchanged as kJ/mol: 100 kJ/kg becomes 100 kJ/mol. Ramp and default values are left
        // alone.
        if (sp.getType() == 1) {
            Variant eof = sp.getPrimParams().getEoFormation();
            if (eof.isConstant()) {
                double eofold = ((UnitDouble)eof.val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
                sp.getPrimParams().setEoFormation(new UnitDouble(eofold, SI.KILO(SI.JOULE).divide(SI.MOLE)));
            }
        }
    }
    
    private void fixPre59Species(Serialized model) {
        fixPre59Species(model, d_warnings);
    }    
    private static void fixPre59Species(Serialized model, WarningReport report) {
        // collects unmodified predefined species; the list is not used further
        List<ExSpec> modified = new ArrayList<>();
        for (ExSpec sp : model.exSpecs.flatten()) {
            if (ExSpecList.equalsPredefinedSpecies(sp) == true) {
                modified.add(sp);
            }
        }
    }
    
    private void removePre60InitVaporFlux(Serialized model) {
        // Each material with liquid pyrolysis gets INITIAL_VAPOR_FLUX, converted with
        // SIUS.unit(73), in its custom properties and one warning.
        for (Material m : model.matmgr.flatten()) {
            if (m.getPyrolysis() instanceof LiquidPyrolysis ) {
                Map<String,String> ipmap = new HashMap<String,String>();
                ipmap.put("INITIAL_VAPOR_FLUX", Double.toString(((LiquidPyrolysis)m.getPyrolysis()).d_iniVaporFlux.getValue(SIUS.unit(73))));
                m.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(ipmap), m.getCustomFDSProps()));
                d_warnings.addWarning(new Warning(
                        "The variable Initial Vapor Flux is no longer supported.",
                        String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."), m.getName())));
            }
        }
    }
    
    private void reorganizePre62HVAC(Serialized model) {
        // Moves every geometric HVAC component out of the HVAC system tree into a new HVAC group
        // under obstructions, recreating each component's group path. It returns early when there
        // is nothing to move, so no empty group is created.
        Collection<IHvacGeomComp> hvacc = model.hvacSystem.flatten(IHvacGeomComp.class);
        if (hvacc.isEmpty()) return;
        
        // A separate list is used because moving components changes the tree that flatten read.
        Collection<IHvacGeomComp> ducts = new ArrayList<IHvacGeomComp>(hvacc);
        Composite newRoot = model.obstructions.newGroup(Intl.intl("HVAC"));
        model.obstructions.add(newRoot);
        
        // An identity map, so groups with equal contents stay distinct. The HVAC system root maps
        // straight to the new group.
        Map<Composite, Composite> copyMap = new IdentityHashMap<Composite, Composite>();
        copyMap.put(model.hvacSystem, newRoot);
        
        new PyroMod(model, false, false);
        
        for (IHvacGeomComp hgc : ducts) {
            IPyroObject parent = hgc.getParent();
            // Components whose parent is not a group are not moved.
            if (!(parent instanceof Composite)) continue;
            Composite newParent = getCopyParent(model, copyMap, hgc);
            ((Composite) parent).remove(hgc);
            newParent.add(hgc);
        }
        
        // The groups recorded in copyMap are passed to prune as a filter once their members have
        // moved.
        model.hvacSystem.prune(Filters.accept(copyMap.keySet()));
        
        model.setDomain(null);

        d_warnings.addWarning(new Warning(
                String.format(Intl.intl("HVAC ducts and nodes are now stored in the \"%s\" group."), 
                        model.obstructions.getName()),
                String.format(Intl.intl("Ducts and nodes have been moved to \"%s\"."), model.obstructions.getName()+"->"+newRoot.getName())));
    }
    
    /**
     * Returns the copy of obj's parent group under the new root, creating missing copies on the
     * way. Example: a duct in system root, then A, then B, with only the root mapped: recursion
     * reaches A, creates A' in the new root, then B' in A', records both, and returns B'. A later
     * duct in B finds B' directly. An object whose parent is not a group goes to the obstructions
     * root.
     */
    private static Composite getCopyParent(Serialized model,
            Map<Composite, Composite> copyParents, IPyroObject obj) {
        IPyroObject parent0 = obj.getParent();
        if (!(parent0 instanceof Composite))
            return model.obstructions;

        Composite parent = (Composite) parent0;
        Composite mapped = copyParents.get(parent);
        if (mapped != null)
            return mapped;

        Composite p2 = getCopyParent(model, copyParents, parent);
        Composite cnew = p2.newGroup(Util.getName(parent));
        p2.add(cnew);
        copyParents.put(parent, cnew);

        return cnew;
    }
    
    private void updatePre63Surfs(Serialized model) {
        updatePre63Surfs(model, d_warnings);
    }
    /**
     * Updates adiabatic surfaces.
     */
    public static void updatePre63Surfs(Serialized model, WarningReport report) {
        // For adiabatic surfaces the slip condition becomes a custom property: free or no slip as
        // logical flags, and rough slip only when its roughness is above zero, written in meters.
        for (Surface surf : model.surfmgr.flatten()) {
            if (surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
                // this is to handle the special case that there exists an adiabatic surface with tangential bcs
                Map<String,String> props = new LinkedHashMap<String, String>(surf.getCustomFDSProps().getProps());
                SurfDescStatic.Adiabatic sd = (SurfDescStatic.Adiabatic) surf.getSurfDesc();
                if (sd.slip instanceof ISlip.FreeSlip) {
                    props.put("FREE_SLIP", ".TRUE.");
                } else if (sd.slip instanceof ISlip.NoSlip) {
                    props.put("NO_SLIP", ".TRUE.");
                } else if (((ISlip.RoughSlip) sd.slip).roughness.getValueNoUnit() > 0.0) {
                    props.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip) sd.slip).roughness.getValue(SI.METER)));
                }
                
                // Predefined surfaces are reset to a plain adiabatic description with no custom
                // properties, whatever they held.
                if (surf.isPredefined()) {
                    surf.setSurfDesc(new SurfDescStatic.Adiabatic());
                    surf.setCustomFDSProps(CustomFDSProps.EMPTY);
                }
                
                if (props.size() > 0) {
                    if (surf.isPredefined()) {
                        report.addWarning(new Warning(
                                Intl.intl("The default surface ADIABATIC can no longer be modified."),
                                Intl.intl("Slip conditions and custom properties removed from surface, ADIABATIC.")));
                    } else {
                        // A user surface with content becomes a heater/cooler surface holding an
                        // adiabatic regulation. One without content stays adiabatic here and is
                        // converted by updatePre69Adiabatic, which every file below 63 also runs.
                        surf.setCustomFDSProps(CustomFDSProps.get(props));
                        surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null,false),new ParticleInjection(),IGeometry.DEFAULT));
                        report.addWarning(new Warning(
                                Intl.intl("Adiabatic surfaces are now specified using the Heater/Cooler type."),
                                String.format(Intl.intl("Surface %s is being converted to a Heater/Cooler surface type."), surf.getName())));
                    }
                } 
            }
        }
    }
    
    private void updatePre69Adiabatic(Serialized model) {
        updatePre69Adiabatic(model, d_warnings);
    }

    public static void updatePre69Adiabatic(Serialized model, WarningReport report) {
        // Converts each remaining user adiabatic surface to the heater/cooler form with an
        // adiabatic regulation and default particle injection and geometry. Predefined adiabatic
        // surfaces are untouched, and no warning is added.
        for (Surface surf : model.surfmgr.flatten()) {
            if (surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
                if (!surf.isPredefined()){
                    surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null,false),
                            new ParticleInjection(),IGeometry.DEFAULT));
                }
            }
        }
    }
    
    private void updatePre65Surfs(Serialized model) {
        updatePre65Surfs(model, d_warnings);
    }

    /**
     * Moves tangential boundary conditions of layered surfaces to custom properties
     * and converts their geometry settings.
     * @param model
     */
    public static void updatePre65Surfs(Serialized model, WarningReport report) {
        for (Surface surf : model.surfmgr.flatten()) {
            if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
                LayeredSurfDesc sd = (LayeredSurfDesc) surf.getSurfDesc();
                
                // Slip data goes into a fresh map that is merged with the existing custom
                // properties. A rough slip with zero roughness adds nothing and causes no warning.
                Map<String, String> props = new HashMap<String, String>();
                if (sd.d_slip instanceof ISlip.FreeSlip) {
                    props.put("FREE_SLIP", ".TRUE.");
                } else if (sd.d_slip instanceof ISlip.NoSlip) {
                    props.put("NO_SLIP", ".TRUE.");
                } else if (((ISlip.RoughSlip) sd.d_slip).roughness.getValueNoUnit() > 0.0) {
                    props.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip) sd.d_slip).roughness.getValue(SI.METER)));
                }
                if (props.size() > 0) {
                    surf.setCustomFDSProps(CustomFDSProps.union(
                            surf.getCustomFDSProps(), CustomFDSProps.get(props)));
                    
                    report.addWarning(new Warning(
                            Intl.intl("Tangential boundary conditions can no longer be specified on layered surface."),
                            String.format(Intl.intl("Tangential boundary conditions for %s moved to Advanced."), surf.getName())));
                }
                
                UnitDouble length = new UnitDouble(0, SI.METER);
                UnitDouble width = new UnitDouble(0, SI.METER);
                UnitDouble radius = new UnitDouble(0, SI.METER);
                // Geometry sizes are read back from custom properties as plain meter values. A
                // missing key leaves 0 m, and a non-numeric value makes parseDouble throw.
                Map<String, String> cr = new LinkedHashMap<String, String>(surf.getCustomFDSProps().getProps());
                if (cr.containsKey("LENGTH")) {
                    length = new UnitDouble(Double.parseDouble(cr.get("LENGTH")), SI.METER);
                }
                if (cr.containsKey("WIDTH")) {
                    width = new UnitDouble(Double.parseDouble(cr.get("WIDTH")), SI.METER);
                }
                if (cr.containsKey("INNER_RADIUS")) {
                    radius = new UnitDouble(Double.parseDouble(cr.get("INNER_RADIUS")), SI.METER);
                }
                
                IGeometry geom = IGeometry.DEFAULT;
                
                // Example: a cylindrical surface with INNER_RADIUS=0.01 and LENGTH=2 gives
                // Cylindrical(0.01 m, null, constant 2 m) and drops both keys, keeping any WIDTH.
                // Flat keeps INNER_RADIUS, and spherical keeps LENGTH and WIDTH.
                if (sd.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) { 
                    geom = new IGeometry.Cylindrical(radius, null, Variant.constant(length));
                    if(cr.containsKey("INNER_RADIUS")) cr.remove("INNER_RADIUS");
                    if(cr.containsKey("LENGTH")) cr.remove("LENGTH");
                } else if (sd.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
                    geom = new IGeometry.Spherical(radius, null);
                    if(cr.containsKey("INNER_RADIUS")) cr.remove("INNER_RADIUS");
                } else if (sd.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
                    geom = new IGeometry.Cartesian(length, width);
                    if(cr.containsKey("LENGTH")) cr.remove("LENGTH");
                    if(cr.containsKey("WIDTH")) cr.remove("WIDTH");
                }
                    
                // The rebuilt description takes the new geometry and a default temperature
                // regulation; the other layered fields carry over.
                surf.setSurfDesc(new LayeredSurfDesc(geom, sd.d_iReac, sd.d_surfComp, sd.d_specInj,
                        sd.d_partInj, sd.d_burnAway, sd.d_leakPath, TempRegulation.newDefault()));
                // cr was read after the slip merge above, so the rewritten properties still hold
                // any slip entries.
                surf.setCustomFDSProps(CustomFDSProps.get(cr));
            }
        }
    }
    
    /**
     * Warns about size distribution data on solid particles.
     */
    private void removeSolidPartSizeDist(Serialized model) {
        for (Particle part : model.particles.flatten()) {
            if (part.getType() == Particle.Type.SOLID) {
                if (!part.getDistribution().equals(Particle.Distribution.CONST)) {
                    d_warnings.addWarning(new Warning(
                            Intl.intl("Solid particles do not support size distribution."),
                            Intl.intl("Size distribution data removed from solid particles.")));
                    // Stops at the first solid particle with a non-constant distribution, so at
                    // most one warning is added.
                    break;
                }
            }
        }
    }
    
    private void addPeriodicSurface(Serialized model) {
        addPeriodicSurface(model, d_warnings);
    }
    /**
     * Adds the periodic surface to existing models
     * @param model the eltabex Serialized model
     */
    public static void addPeriodicSurface(Serialized model, WarningReport report) {
        // A missing PERIODIC name means the predefined surfaces have not been added yet, so they
        // are simply added. If a user surface already has the name, it is renamed first so
        // addPredefined does not clash with it.
        if (model.surfmgr.get(PredefSurf.PERIODIC.toString()) == null){
            //the model does not include the predefined surfaces yet
            model.surfmgr.addPredefined();
        } else {
            //the model contains a user defined surface PERIODIC:
            //rename it and generate predefined surfaces

            NameGenerator ng = new NameGenerator("Surfaces");
            // Every existing name is registered, so generateValidName cannot return a name already
            // in use.
            for (Surface srf : model.surfmgr.flatten()) {
                ng.registerName(srf.getName());
            }

            String newName = ng.generateValidName(PredefSurf.PERIODIC.toString());
            model.surfmgr.get(PredefSurf.PERIODIC.toString()).setName(newName);
            model.surfmgr.addPredefined();
            
            report.addWarning(new Warning(
                    String.format(Intl.intl("The surface name %s conflicts with a reserved FDS surface name."), PredefSurf.PERIODIC.toString()),
                    String.format(Intl.intl("User defined surface %s renamed as %s."), PredefSurf.PERIODIC.toString(), newName)));
        }
    }
    
    private void fixPre68SprayModels(Serialized model) {
        fixPre68SprayModels(model, d_warnings);
    }
    
    /**
     * Replaces a single jet spanning a full 360 degree longitude range
     * with a jet without longitude limits.
     */
    public static void fixPre68SprayModels(Serialized model, WarningReport report) {
        for (SprayModel sprayModel : model.sprayModels.flatten()) {
            // Models with zero jets or several jets are skipped.
            if (sprayModel.getJets().size() != 1) continue;
            
            SprayModel.Jet jet = sprayModel.getJets().get(0);
            if (jet.d_long1 != null && jet.d_long2 != null) {
                double l1 = jet.d_long1.getValue(NonSI.DEGREE_ANGLE);
                double l2 = jet.d_long2.getValue(NonSI.DEGREE_ANGLE);
                
                // Example: longitudes -180 and 180 differ by 360, so the jet is replaced by one
                // with no longitude limits and a flow fraction of 1.0. Longitudes 0 and 359.99 are
                // 0.01 away from 360 and are kept.
                if (Math.abs(Math.abs(l1-l2) - 360) < 1e-5) {
                    SprayModel.Jet fixjet = new SprayModel.Jet(jet.d_velocity, jet.d_orificeDiam, 1.0, jet.d_lat1, jet.d_lat2);
                    sprayModel.setJets(Arrays.asList(fixjet));
                }
            }
        }
    }
    
    private void fixPre72ClonedPins(Serialized model) {
        fixPre72ClonedPins(model, d_warnings);
    }
    
    /**
     * This will change the attachedSource to the parent object for each output pin.
     *
     * @param model
     */
    public static void fixPre72ClonedPins(Serialized model, WarningReport report) {
        //update all controls
        for (ControlBridge ctrl : model.controls.flatten()) {
            for (IOutPin outpin : ctrl.getOutputPins()) {
                // Compared by identity: an output pin whose attached source is any other object is
                // re-pointed at the control that lists it.
                if (outpin.getAttachedSource() != ctrl) outpin.setSource(ctrl);
            }
        }
        
        //Update all devices
        for (IDevice dev : model.devices.flatten()) {
            // Only devices that are signal sources have output pins to check.
            if (dev instanceof ISignalSource) {
                for (IOutPin outpin : ((ISignalSource) dev).getOutputPins()) {
                    if (outpin.getAttachedSource() != dev) outpin.setSource((ISignalSource) dev);
                }
            }
        }
    }
    
    private void fixPre73SprayModels(Serialized model) {
        fixPre73SprayModels(model, d_warnings);
    }
    
    /**
     * Fix spray models.
     *
     * A single jet that defines neither velocity nor orifice diameter
     * gets a velocity of 5 m/s.
     */
    public static void fixPre73SprayModels(Serialized model, WarningReport report) {
        for (SprayModel sprayModel : model.sprayModels.flatten()) {
            // Only a model with exactly one jet is considered. If that jet has neither orifice
            // diameter nor velocity, it is replaced by a copy at 5 m/s; otherwise validJets stays
            // empty and the jets are kept.
            if (sprayModel.getJets().size() == 1) {
                List<SprayModel.Jet> validJets = new ArrayList<>();
                for (SprayModel.Jet jet : sprayModel.getJets()) {
                    if (jet.d_orificeDiam == null && jet.d_velocity == null) {
                        validJets.add(new SprayModel.Jet(new UnitDouble(5, SI.METER.divide(SI.SECOND)), null, jet.d_flowFrac, 
                                jet.d_long1, jet.d_long2, jet.d_lat1, jet.d_lat2));
                    }
                }
                if (!validJets.isEmpty()) sprayModel.setJets(validJets);
            }
        }
    }
    
    private void fixPre75FireSpreadVents(Serialized model) {
        fixPre75FireSpreadVents(model, d_warnings);
    }
    
    public static void fixPre75FireSpreadVents(Serialized model, WarningReport report) {
		//Intentionally does nothing.
    }
    
    private void fixPre76SliceDuplicates(Serialized model) {
        fixPre76SliceDuplicates(model, d_warnings);
    }
    
    /**
     * Fixes planar duplicate slices.
     * Only one of the duplicates is kept.
     *
     * @param model
     */
    public static void fixPre76SliceDuplicates(Serialized model, WarningReport report) {
		// Built before the slice lists are changed, like the other migrations here that end with
		// setDomain(null).
		new PyroMod(model, false, false);
		Map<PlanarSlice.PlanarSliceHash, List<Slice>> duplicates = new HashMap<PlanarSlice.PlanarSliceHash, List<Slice>>();
		
		//1. Sort Slices into lists according to their hash
		for (Slice sl : model.slices.flatten()) {
		    // Every slice is cast to PlanarSlice, so this step requires all slices in such files
		    // to be planar.
		    PlanarSlice ps = (PlanarSlice) sl;
		    // Slices are grouped by plane, location and quantity, the three fields PlanarSliceHash
		    // takes.
		    PlanarSlice.PlanarSliceHash psh = new PlanarSlice.PlanarSliceHash(ps.getPlane(), ps.getLocation(), ps.getQuantity());
		    
		    if (duplicates.get(psh) == null) {
		        duplicates.put(psh, new ArrayList<Slice>());
		    }

		    duplicates.get(psh).add(sl);
		}
		
		//2. Remove all Slices except one out of multiple choice
		for (List<Slice> dlist : duplicates.values()) {
            // Example: a group of A (with flow vectors), B and C (without) sorts as B and C by
            // hash code, then A. The first of B and C is kept, and the other two are deleted, so a
            // slice without flow vectors wins over one with them. A group of one is sorted,
            // emptied and deletes nothing.
            dlist.sort(new Comparator<Slice>() {
                @Override
                public int compare(Slice o1, Slice o2) {
                    // slices with flow vectors sort last
                    if (o1.includeFlowVector() && !o2.includeFlowVector()) return 1;
                    if (!o1.includeFlowVector() && o2.includeFlowVector()) return -1;
                    return Integer.compare(o1.hashCode(), o2.hashCode()); 
                }});
            dlist.remove(0); // keep the first one
            // Each remaining duplicate is removed from its parent, which must be a SliceList.
            for (Slice del : dlist) {
                ((SliceList)del.getParent()).remove(del);
            }
        }

        model.setDomain(null);
    }
    
    private void fix76BurnerVents(Serialized model) {
		fix76BurnerVents(model, d_warnings);
    }
    
    /**
     * Sets zero spread rates inactive on vents with a fire spread surface
     * and clears zero radii.
     */
    private static void fix76BurnerVents(Serialized model, WarningReport report) {
        boolean isVent;
        
        for (IModelObj obj : model.obstructions.flatten()) {
            if (obj instanceof Vent) {
                Vent vent = (Vent) obj;
                isVent = false;
                
                // Check whether any surface of the vent is a valid fire spread surface
                Surface[] ventSurf = vent.getSurfaces();
                // One surface that qualifies for fire spread is enough to mark the vent.
                for (Surface surf : ventSurf) {
                    if (Vent.isValidFireSpreadSurf(surf)) {
                        isVent = true;
                        break;
                    }
                }
                
                // If that is the case, set fire spread properties inactive
                if (isVent) {
                    // Only an exactly zero spread rate is cleared; a non-zero rate on a burning
                    // vent stays.
                    if (vent.getFireSpreadRate() != null && vent.getFireSpreadRate().getValueNoUnit() == 0.0) {
                        vent.setFireSpreadRate(null);
                        report.addWarning(new Warning(
                                Intl.intl("The previous EltaBex version incorrectly assigned spread rate properties to burning vents."),
                                Intl.intl(String.format("Spread rate set inactive for Vent %s.", vent.getName()))));
                    }
                }
                
                // Zero radii are cleared
                if (vent.getRadius() != null && vent.getRadius().getValueNoUnit() == 0.0) {
                    vent.setRadius(null);
                }
            }
        }
    }
    
    private void fixBadSpecInj(Serialized model) {
        fixBadSpecInj(model, d_warnings);
    }
    
    /**
     * Gives every surface its own copies of its species injection lists.
     * @param model
     */
    private static void fixBadSpecInj(Serialized model, WarningReport report) {
        // Each supported description is rebuilt around fresh list copies, so every rebuilt surface
        // holds list instances of its own.
        for (Surface surf : model.surfmgr.flatten()) {
            ISurfDesc sd = null;
            
            // copy the species injection lists
            if (surf.getSurfDesc() instanceof InFlowSurfDesc) {
                InFlowSurfDesc fsd = (InFlowSurfDesc) surf.getSurfDesc();
                // Descriptions whose airflow has no species injection list are left as they are.
                if (fsd.d_airFlow.d_rate.specInj == null) continue;
                sd = new InFlowSurfDesc(fixBadSpecInj(fsd.d_airFlow), fsd.d_temperature);
            } else if (surf.getSurfDesc() instanceof BlowerSurfDesc) {
                BlowerSurfDesc fsd = (BlowerSurfDesc) surf.getSurfDesc();
                if (fsd.d_airFlow.d_rate.specInj == null) continue;
                sd = new BlowerSurfDesc(fsd.d_tempReg, fixBadSpecInj(fsd.d_airFlow), fsd.d_partInj, fsd.d_geometry);
            } else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
                GeneralSurfDesc fsd = (GeneralSurfDesc) surf.getSurfDesc();
                if (fsd.d_airflow.d_rate.specInj == null) continue;
                // General surfaces need both lists present before either one is copied.
                if (fsd.d_specInj == null) continue;
                sd = new GeneralSurfDesc(fsd.d_tempReg, fsd.d_partInj, fixBadSpecInj(fsd.d_specInj), fsd.d_heatRelease, fixBadSpecInj(fsd.d_airflow), fsd.d_geometry);
            } else if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
                LayeredSurfDesc fsd = (LayeredSurfDesc) surf.getSurfDesc();
                if (fsd.d_specInj == null) continue;
                sd = new LayeredSurfDesc(fsd.d_geometry, fsd.d_iReac, fsd.d_surfComp, fixBadSpecInj(fsd.d_specInj), 
                        fsd.d_partInj, fsd.d_burnAway, fsd.d_leakPath, fsd.d_temperature);
            }
            
            // Other surface types leave sd null and are not replaced.
            if (sd != null) surf.setSurfDesc(sd);
        }
    }
    
    private static SpecInjList fixBadSpecInj(SpecInjList inj) {
        // Copies only the list of injections; the injection objects themselves are shared with the
        // original.
        return new SpecInjList(inj.injType, new ArrayList<>(inj.getInjections()));
    }
    
    /**
     * Rebuilds the rate with the same values and a copied injection list; ExSpecMassFlux carries
     * no value of its own. An unknown rate type trips the assertion, and with assertions off the
     * original airflow is returned unchanged.
     */
    private static AirFlow fixBadSpecInj(AirFlow af) {
        AirFlow arf = null;
        if (af.d_rate instanceof AirFlow.NormalVel) {
            AirFlow.NormalVel fe = (AirFlow.NormalVel) af.d_rate;
            arf = new AirFlow(new AirFlow.NormalVel(fe.val, fe.tanVelU, fe.tanVelV, fe.func, 
                    new SpecInjList(fe.specInj.injType, new ArrayList<>(fe.specInj.getInjections()))), 
                    af.d_profile);
        } else if (af.d_rate instanceof AirFlow.VolumeFlux) {
            AirFlow.VolumeFlux fe = (AirFlow.VolumeFlux) af.d_rate;
            arf = new AirFlow(new AirFlow.VolumeFlux(fe.val, fe.tanVelU, fe.tanVelV, fe.func, 
                    new SpecInjList(fe.specInj.injType, new ArrayList<>(fe.specInj.getInjections()))), 
                    af.d_profile);
        } else if (af.d_rate instanceof AirFlow.TotalMassFlux) {
            AirFlow.TotalMassFlux fe = (AirFlow.TotalMassFlux) af.d_rate;
            arf = new AirFlow(new AirFlow.TotalMassFlux(fe.val, fe.tanVelU, fe.tanVelV, fe.func, 
                    new SpecInjList(fe.specInj.injType, new ArrayList<>(fe.specInj.getInjections()))), 
                    af.d_profile);
        } else if (af.d_rate instanceof AirFlow.ExSpecMassFlux) {
            AirFlow.ExSpecMassFlux fe = (AirFlow.ExSpecMassFlux) af.d_rate;
            arf = new AirFlow(new AirFlow.ExSpecMassFlux(fe.tanVelU, fe.tanVelV, fe.func, 
                    new SpecInjList(fe.specInj.injType, new ArrayList<>(fe.specInj.getInjections()))),
                    af.d_profile);
        } else {
            assert false;
            arf = af;
        }
        return arf;
    }

    /**
     * Removes device to device connections of controls when the source device
     * is no longer defined in the model.
     * @param mod
     */
    public static void fixBadDeviceRefs(Serialized mod) {
        // Keys are (sink, source) pairs at the far end of each control's input chain; values are
        // the (control, first source) pair the walk began with. A LinkedHashMap keeps the order in
        // which controls were visited.
        Map<Pair<ISignalSink, ISignalSource>, Pair<ISignalSink, ISignalSource>> resaved = new LinkedHashMap<> ();
        for (ControlBridge dc : mod.controls.flatten()) {
            // Follow from ctrl until the first source that is not a sink.
            getOriginalControl(dc, resaved);
        }
        
        for (Map.Entry<Pair<ISignalSink, ISignalSource>, Pair<ISignalSink, ISignalSource>> resav : resaved.entrySet()) {
            // A source counts as dangling when it is a device missing from the device tree; timers
            // and clocks are excluded.
            if (!mod.devices.containsDeep((IPyroObject) resav.getKey().v2) && resav.getKey().v2 instanceof IDevice && 
                    !(resav.getKey().v2 instanceof Timer) && !(resav.getKey().v2 instanceof Clock)) {
                // This is a device connected to another device that is no longer in the model.
                // remove that pin.
                mod.devices.remove((IPyroObject) resav.getKey().v2);
                // The dangling source's output pins are disconnected from the input pin of the
                // sink it feeds directly, which may lie deep in the chain rather than at the
                // control.
                for (IOutPin opin : resav.getKey().v2.getOutputPins()) {
                    resav.getKey().v1.getInputPin().disconnect(opin);
                }
            }
        }
    }
    
    /**
     * Example: control C fed by device D1, which is fed by device D2 with no inputs: the walk from
     * (C, D1) descends into D1 and records (D1, D2) mapped to (C, D1). If D2 is missing from the
     * device tree, fixBadDeviceRefs disconnects D2's output pins from D1's input.
     */
    private static void getOriginalControl(ControlBridge cb, Map<Pair<ISignalSink, ISignalSource>, Pair<ISignalSink, ISignalSource>> resaved) {
        for (ISignalSource src : cb.getInputPin().getConnectedSources()) {
            getOriginalControl(new Pair<>(cb, src), cb, src, resaved);
        }
    }
    
    private static void getOriginalControl(Pair<ISignalSink, ISignalSource> orig, ISignalSink sink, ISignalSource src, 
            Map<Pair<ISignalSink, ISignalSource>, Pair<ISignalSink, ISignalSource>> resaved) {
        // A source that is also a sink is followed through its own inputs. If it has none, it is
        // itself recorded as an end point.
        if (src instanceof ISignalSink) {
            // sink, follow down again.
            if (((ISignalSink)src).getInputPin().getConnectedSources().isEmpty()) {
                resaved.put(new Pair<>(sink, src), orig);
            }
            for (ISignalSource src2 : ((ISignalSink)src).getInputPin().getConnectedSources()) {
                getOriginalControl(orig, (ISignalSink)src, src2, resaved);
            }
        } else {
            // source, stop following.
            resaved.put(new Pair<>(sink, src), orig);
        }
    }

    /**
     * Migrates burner temperature regulation data to the surface's custom parameters and its ramps to additional records. inputSurfs can be any list including
     * or excluding surfaces of other types. Non-burner surfaces will be ignored.
     * @param inputSurfs
     * @return the rendered ramp records, or an empty string
     */
    public static String migrateBurnerTempRegToAdvanced(Collection<Surface> inputSurfs, WarningReport<Warning> report) {
        // A temporary SURF record collects the rendered regulation fields. Ramp records go into
        // customRamps under IDs from the shared name map.
        FDSNameMap nm = new FDSNameMap();
        PinConnectionRenderer cr = new PinConnectionRenderer(nm);
        Map<String, Ramp> customRamps = new HashMap<>();
        FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : 
            new FDSRenderProps();
        
        for (Surface surf : inputSurfs) {
            ISurfDesc bsd = surf.getSurfDesc();
            // Predefined surfaces are skipped before the type check.
            if (surf.isPredefined()) continue;
            
            // Burners only.
            if (bsd instanceof BurnerSurfDesc) {
                BurnerSurfDesc sd = (BurnerSurfDesc) bsd;
                TempRegulation tReg = sd.getVestigialTempRegData();
                // A regulation equal to the legacy default needs nothing moved.
                if (!TempRegulation.legacyDefaultTR().equals(tReg)) {
                    FDSRenderRecord sgen = FDS6Const.newRenderRecord("SURF");
                    SurfaceRenderer.renderTempRegulation(sgen, nm, customRamps, surf, tReg, false);
                    // When both a heat flux and a ramp-up (TAU_Q or RAMP_Q) were rendered, the
                    // ramp-up is dropped. RAMP_Q's ramp is also removed from customRamps, so it is
                    // not rendered below.
                    if (sgen.contains("CONVECTIVE_HEAT_FLUX") && (sgen.contains("TAU_Q") || sgen.contains("RAMP_Q"))) {
                        sgen.setValue("TAU_Q", null);
                        if (sgen.contains("RAMP_Q")) {
                            customRamps.remove(sgen.get("RAMP_Q"));
                            sgen.setValue("RAMP_Q", null);
                        }
                        if (report != null) {
                            report.addWarning(new Warning(
                                String.format(Intl.intl("[%s] Ambiguous ramp-up."), surf.getName()),
                                Intl.intl("Using heat release ramp-up; temperature ramp-up removed.")));
                        }
                    }
                    Map<String, String> regProps = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : sgen.getProperties().entrySet()) {
                        if (e.getValue() != null) {
                            // Each field renders to text that starts with its key and one more
                            // character, and substring drops both. For key TAU_Q, five characters
                            // long, the text from index 6 onward is kept.
                            String text = sgen.getSpec().fields.get(e.getKey()).render(props, e.getValue());
                            regProps.put(e.getKey(), text.substring(e.getKey().length() + 1));
                        }
                    }
                    // The regulation properties are merged with the surface's existing custom
                    // properties.
                    surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(regProps)));
                }
            }
        }
        
        // All collected ramps render into one string, and one warning is added per ramp ID when a
        // report is given. Without ramps the result is an empty string.
        if (!customRamps.isEmpty()) {
        	FDSStringRenderer sr = new FDSStringRenderer(props);
            RampRenderer.render(sr, customRamps, cr);
        	if (report != null) {
	            for (String p : customRamps.keySet()) {
	            	report.addWarning(new Warning(
	            			Intl.intl("Surface boundary conditions are no longer supported on burner surfaces."),
	            			String.format(Intl.intl("Ramp %s moved to the Additional Records."), p)));
	            }
        	}
            return sr.toString();
        }
        
        return "";
    }

    /**
     * Holds warnings from readModel's migrations; it is empty before readModel runs.
     */
    public WarningReport<Warning> getWarnings() {
        return d_warnings;
    }

    private void sortManagers(Serialized model) {
        // Reorders the members of each named-object group by Util.sort, skipping groups whose
        // member type is FDSObject, Grid or a supertype of either. The walk runs over a snapshot
        // list, so reordering does not disturb it.
        for (Composite c : new ArrayList<>(Hierarchy.flatten(PyroMod.getMembers(model, true), Composite.class))) {
            Class type = c.getType();
            if (!type.isAssignableFrom(FDSObject.class) && !type.isAssignableFrom(Grid.class)
                    && INamed.class.isAssignableFrom(type)) {
                c.reorder(Util.sort(c.getMembers()));
            }
        }
    }

    private static void disconnectControls(Collection<? extends ISignalSink> sinks,
            Map<IOutPin, List<IInPin>> connections) {
        // Records each sink's input connections as output pin to input pins, appending to lists
        // already in the map, then disconnects the sink. An output pin feeding two sinks ends with
        // both input pins in its list, which is enough to reconnect them later.
        for (ISignalSink sink : sinks) {
            for (IOutPin op : sink.getInputPin().getConnections()) {
                List<IInPin> ips = connections.get(op);
                if (ips == null)
                    connections.put(op, ips = new ArrayList<>(1));
                ips.add(sink.getInputPin());
            }
            sink.getInputPin().disconnectAll();
        }
    }

    /**
     * Makes obstructions and vents reference the surfaces of the surface manager,
     * adding surfaces that are missing from it.
     */
    private void fixSurfRefs(Serialized model) {
        List<Surface> added = new ArrayList<>();
        int fixed = 0;
        for (FDSObject obj : model.obstructions.flatten(FDSObject.class)) {
            if (obj instanceof IObstruction) {
                int obstFixed = 0;
                IObstruction obst = (IObstruction) obj;
                Surface[] surfs = obst.getSurfaces();
                for (int ii = 0; ii < surfs.length; ++ii) {
                    Surface surf = surfs[ii];
                    // Matching is by name: a name missing from the manager adds this very
                    // instance, while a different instance under a known name is swapped for the
                    // manager's.
                    Surface mgrSurf = model.surfmgr.get(surf.getName());
                    if (mgrSurf == null) {
                        model.surfmgr.add(surf);
                        added.add(surf);
                    } else if (surf != mgrSurf) {
                        surfs[ii] = mgrSurf;
                        ++obstFixed;
                    }
                }
                // setSurfaces is called once per obstruction, and only when a face changed.
                // Example: six faces with two pointing at a separate copy of INERT give obstFixed
                // = 2.
                if (obstFixed > 0) obst.setSurfaces(surfs);
                fixed += obstFixed;
            } else if (obj instanceof Vent) {
                Vent vent = (Vent) obj;
                Surface surf = vent.getSurface();
                Surface mgrSurf = model.surfmgr.get(surf.getName());
                if (mgrSurf == null) {
                    model.surfmgr.add(surf);
                    added.add(surf);
                } else if (surf != mgrSurf) {
                    vent.setSurface(mgrSurf);
                    ++fixed;
                }
            }
        }

        // The count is only printed; warnings are reserved for surfaces that had to be added.
        if (fixed > 0) System.err.println("Fixed " + fixed + " invalid surface references.");

        if (!added.isEmpty()) {
            String names = "";
            // Builds a comma-separated list of the added names for the single warning.
            for (int ii = 0; ii < added.size(); ++ii) {
                if (ii > 0) names += ", ";
                names += added.get(ii).getName();
            }
            String problem = String.format(Intl.intl("Found %d surface(s) missing from the model: %s"),
                    added.size(), names);
            String solution = Intl.intl("Added extra surfaces to the model.");
            d_warnings.addWarning(new Warning(problem, solution));
        }
    }

    public static void fixMissingJets(Serialized model, WarningReport report) {
        for (SprayModel sprayModel : model.sprayModels.flatten()) {
            // A spray model with an empty jet list gets one default jet and a warning; models with
            // any jets are untouched.
            if (sprayModel.getJets().isEmpty()) {
                String problem = String.format(Intl.intl("Invalid spray model \"%s\". Jet stream data missing."),
                        sprayModel.getName());
                String solution = Intl.intl("Default jet stream data added.");
                report.addWarning(new Warning(problem, solution));
                sprayModel.setJets(Arrays.asList(new SprayModel.Jet()));
            }
        }
    }

    private void fixPre82FanCurves(Serialized model) {
        fixPre82FanCurves(model, d_warnings);
    }

    /**
     * Swaps the columns of pressure drop fan curves; other fan curves are replaced by a zero flow rate.
     */
    public static void fixPre82FanCurves(Serialized model, WarningReport report) {
        for (IHvacObject obj : model.hvacSystem.flatten()) {
            if (!(obj instanceof HvacFan)) continue;
            HvacFan fan = (HvacFan) obj;
            // Only fans using the pressure drop model are touched. For them the pressure-flow
            // value is cast to a ramp before its unit type is checked.
            if (!fan.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) continue;

            Ramp ramp = (Ramp) fan.getPressureFlow().val;
            // A ramp of T unit type 39 has the t and f of each entry swapped and is rebuilt with
            // flow as both inputs. Any other ramp is replaced by a constant 0 m³/s.
            if (ramp.getTUnitType() == 39) {
                List<Ramp.Entry> entries = new ArrayList<>(ramp.getRecords().size());
                for (Ramp.Entry e : ramp.getRecords()) {
                    entries.add(new Ramp.Entry(e.f, e.t));
                }
                fan.setPressureFlow(Variant.ramp(new Ramp(entries, RampInputs.FLOW, RampInputs.FLOW, 39)));
                report.addWarning(new Warning(
                        Intl.intl("HVAC fans previously reversed values for fan curve tables."),
                        Intl.intl(String.format("Fan curve entries for fan %s have been reversed.", fan.getName()))));
            } else {
                fan.setPressureFlow(Variant.constant(new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND))));
                report.addWarning(new Warning(
                        Intl.intl("HVAC fans cannot be controlled by signal inputs."),
                        Intl.intl(String.format("Volume Flow Rate set to 0.0 for fan %s", fan.getName()))));
            }
        }
    }

    private void fixPre83CableFailDetector(Serialized model, WarningReport report) {
        // Warnings are issued in a first pass and removal happens in a second, so every removed
        // detector is reported.
        for (IDevice dev : model.devices.flatten()) {
            if (dev instanceof CableFailDetector) {
                report.addWarning(new Warning(
                        Intl.intl("Cable failure detectors are no longer supported by FDS. "),
                        Intl.intl(String.format("Device %s is removed. Please check section 15.3.8 of FDS version 6 user's guide.",
                                dev.getName()))));
            }
        }
        for (IDevice dev : model.devices.flatten()) {
            if (dev instanceof CableFailDetector) model.devices.remove(dev);
        }
    }

    /**
     * Moves evacuation data to additional records and custom properties.
     */
    public static void fixPre84Evac(Serialized model, WarningReport report) {
        boolean enableFdsEvac = model.enableFdsEvac;
        // With FDS evacuation off, existing data is only reported. The method returns before
        // anything is moved or cleared.
        if (!enableFdsEvac) {
            if (!model.perss.isEmpty() || !model.exits.isEmpty() || !model.evacs.isEmpty()
                    || !model.entrs.isEmpty() || !model.evhos.isEmpty() || !model.corrs.isEmpty()
                    || !model.evsss.isEmpty() || !model.doors.isEmpty()) {
                report.addWarning(new Warning(
                        Intl.intl("EltaBex no longer supports evacuation."),
                        Intl.intl("Unreferenced evacuation data will be removed from the model.")));
            }
            return;
        }

        boolean movedRecords = false;
        // Each non-empty evacuation collection is rendered with its own renderer and appended to
        // the unprocessed records. movedRecords decides the single summary warning.
        if (!model.perss.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new PersRenderer(model.perss).render(sr, model.perss.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.exits.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new ExitRenderer().render(sr, model.exits.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.evacs.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new EvacRenderer().render(sr, model.evacs.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.entrs.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new EntrRenderer().render(sr, model.entrs.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.evhos.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new EvhoRenderer().render(sr, model.evhos.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.corrs.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new CorrRenderer().render(sr, model.corrs.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.evsss.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new EvssRenderer().render(sr, model.evsss.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }
        if (!model.doors.isEmpty()) {
            FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                new FDSRenderProps();
            FDSStringRenderer sr = new FDSStringRenderer(props);
            new DoorRenderer().render(sr, model.doors.flatten());
            model.unprocessedRecords += sr.toString();
            movedRecords = true;
        }

        // All eight collections are cleared after rendering, whether or not they held anything.
        model.perss.clear();
        model.exits.clear();
        model.evacs.clear();
        model.entrs.clear();
        model.evhos.clear();
        model.corrs.clear();
        model.evsss.clear();
        model.doors.clear();

        if (movedRecords) {
            report.addWarning(new Warning(
                    Intl.intl("EltaBex no longer supports evacuation."),
                    Intl.intl("Evacuation namelists moved to the additional records section.")));
        }

        // A mesh with either evacuation flag has the flags turned off and written as logical
        // custom properties, together with the rendered EVAC_Z_OFFSET. The offset is then reset to
        // 1 m.
        for (Grid grid : model.grids.flatten()) {
            boolean changed = false;
            Map gridProps = new HashMap<>();
            if (grid.getEvacuation()) {
                gridProps.put("EVACUATION", ".TRUE.");
                grid.setEvacuation(false);
                changed = true;
            }
            if (grid.getEvacHumans()) {
                gridProps.put("EVAC_HUMANS", ".TRUE.");
                grid.setEvacHumans(false);
                changed = true;
            }
            if (changed) {
                FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                    new FDSRenderProps();
                // renderField returns the field name and its value text as a pair, which becomes
                // one custom property.
                Pair field = ((FDSRecordSpec) FDS6Const.getRecordSpecs().get("MESH"))
                        .renderField(props, "EVAC_Z_OFFSET", grid.getEvacZOffset());
                gridProps.put(field.v1, field.v2);
                grid.setEvacZOffset(new UnitDouble(1.0, SI.METER));
            }
            if (changed) {
                grid.setCustomFDSProps(CustomFDSProps.union(grid.getCustomFDSProps(), CustomFDSProps.get(gridProps)));
                report.addWarning(new Warning(
                        Intl.intl("EltaBex no longer supports evacuation."),
                        String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."),
                                grid.getName())));
            }
        }

        // Each FDS object's evacuation settings move to custom properties: an evacuation code of 2
        // becomes EVACUATION=.TRUE., and a mesh reference becomes MESH_ID rendered from the mesh
        // name.
        for (IModelObj obj : model.obstructions.flatten()) {
            if (!(obj instanceof FDSObject)) continue;
            FDSObject fdsObj = (FDSObject) obj;
            EvacProps evac = fdsObj.getEvac();
            boolean changed = false;
            Map objProps = new HashMap<>();
            if (evac.evacuation == 2) {
                objProps.put("EVACUATION", ".TRUE.");
                changed = true;
            }
            if (evac.mesh != null) {
                changed = true;
                FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
                    new FDSRenderProps();
                Pair field = ((FDSRecordSpec) FDS6Const.getRecordSpecs().get("OBST"))
                        .renderField(props, "MESH_ID", evac.mesh.getName());
                objProps.put(field.v1, field.v2);
            }
            if (changed) {
                fdsObj.setCustomFDSProps(CustomFDSProps.union(fdsObj.getCustomFDSProps(), CustomFDSProps.get(objProps)));
                report.addWarning(new Warning(
                        Intl.intl("EltaBex no longer supports evacuation."),
                        String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."),
                                obj.getName())));
            }
            // Reset for every FDS object, including objects with nothing moved.
            fdsObj.setEvac(EvacProps.DEFAULT);
        }

        // Global evacuation values from MISC and TIME are always copied into those records' custom
        // properties, even when they hold defaults.
        Map miscProps = new HashMap<>();
        Map timeProps = new HashMap<>();
        FDSRecordSpec miscSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("MISC");
        FDSRecordSpec timeSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("TIME");
        FDSRenderProps props = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() :
            new FDSRenderProps();
        Pair field = miscSpec.renderField(props, "EVACUATION_MC_MODE",
                model.simParams.getMisc().getEvacProp("EVACUATION_MC_MODE"));
        miscProps.put(field.v1, field.v2);
        field = miscSpec.renderField(props, "EVAC_PRESSURE_ITERATIONS",
                model.simParams.getMisc().getEvacProp("PRESSURE_ITERATIONS"));
        miscProps.put(field.v1, field.v2);
        field = miscSpec.renderField(props, "EVAC_TIME_ITERATIONS",
                model.simParams.getMisc().getEvacProp("TIME_ITERATIONS"));
        miscProps.put(field.v1, field.v2);
        field = timeSpec.renderField(props, "EVAC_DT_STEADY_STATE",
                model.simParams.getTime().getEvacProp("EVAC_DT_STEADY_STATE"));
        timeProps.put(field.v1, field.v2);
        field = timeSpec.renderField(props, "EVAC_DT_FLOWFIELD",
                model.simParams.getTime().getEvacProp("EVAC_DT_FLOWFIELD"));
        timeProps.put(field.v1, field.v2);

        model.simParams.setCustomFDSProps("MISC",
                CustomFDSProps.union(model.simParams.getCustomFDSProps("MISC"), CustomFDSProps.get(miscProps)));
        model.simParams.setCustomFDSProps("TIME",
                CustomFDSProps.union(model.simParams.getCustomFDSProps("TIME"), CustomFDSProps.get(timeProps)));

        // The surface set as the evacuation default, if any, gets EVAC_SURF_DEFAULT in its own
        // custom properties.
        Object evacSurf = model.simParams.getMisc().getEvacProp("EVAC_SURF_DEFAULT");
        if (evacSurf != null) {
            Surface surf = (Surface) evacSurf;
            Map<String, String> surfProps = new HashMap<>();
            surfProps.put("EVAC_SURF_DEFAULT", ".TRUE.");
            surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(surfProps)));
        }
        // Evacuation settings are reinitialized only after all their values have been copied
        // above.
        model.simParams.getMisc().initEvacProps(model.surfmgr);
        model.simParams.getTime().setEvacProps(SimParams.Time.initEvacProps());

        // non-default global PERS settings are written as an additional PERS record
        Pers globals = model.simParams.getPersGlobals();
        Pers defaults = new Pers(globals.getName());
        // A PERS record is rendered only when the global PERS settings differ from a fresh Pers
        // with the same name. It then writes every global property, not just the changed ones.
        if (enableFdsEvac && (!Pers.diff(PersRenderer.GLOBAL_PROPS, globals, defaults).isEmpty()
                || !Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL, globals, defaults).isEmpty())) {
            SingletonRecords recs = new SingletonRecords();
            recs.persRec.setValue("ID", globals.getName());
            for (String prop : PersRenderer.GLOBAL_PROPS) {
                recs.persRec.setValue(prop, globals.getProp(prop), false);
            }
            FDSStringRenderer sr = new FDSStringRenderer(props);
            sr.render(recs.persRec, null);
            model.unprocessedRecords += sr.toString();
        }
        model.simParams.clearPers();

        // Added on every run that reaches this point.
        report.addWarning(new Warning(
                Intl.intl("EltaBex no longer supports evacuation."),
                Intl.intl("Evacuation parameters for TIME and MISC namelists moved Simulation Parameters - Advanced.")));
    }

    public static void fds_6_3_update(Serialized model, WarningReport report) {
        boolean unsynced = false;
        // Meshes are not changed here; one warning is added if any mesh does not synchronize its
        // time step.
        for (Grid grid : model.grids.flatten()) {
            if (!grid.syncTimeStep()) {
                unsynced = true;
                break;
            }
        }
        if (unsynced) {
            report.addWarning(new Warning(
                    Intl.intl("As of FDS 6.3, SYNCHRONIZATION is no longer defined."),
                    Intl.intl("Removing variable Synchronize Meshes from affected Meshes.")));
        }

        UnitDouble radFrac = null;
        double lossFrac = model.simParams.getRadiTransport().getRadiativeLossFraction();
        // The comparison with 0.35 is exact. Any other value, such as 0.30, gets SIUS unit code 28
        // and is set on every reaction; at exactly 0.35 every reaction's radiative fraction is set
        // to null.
        if (lossFrac != 0.35) {
            radFrac = SIUS.newud(lossFrac, 28);
            String solution;
            if (!model.reactions.isEmpty()) {
                solution = Intl.intl("Radiative Loss Fraction applied to all Reactions.");
            } else {
                solution = Intl.intl("Radiative Loss Fraction removed from Simulation Parameters.");
            }
            report.addWarning(new Warning(
                    Intl.intl("FDS variable RADIATIVE_FRACTION moved from &RADI to &REAC namelist."),
                    solution));
        }

        boolean sheetChanged = false;
        boolean avgChanged = false;
        for (Reaction reac : model.reactions.flatten()) {
            reac.setRadiativeFraction(radFrac);
            // HRRPUA_SHEET and HRRPUV_AVERAGE values other than 200 kW/m² and 2500 kW/m³ only
            // trigger warnings; the reactions keep them.
            if (!reac.getHrrpuaSheet().equals(new UnitDouble(200.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2))))) {
                sheetChanged = true;
            }
            if (!reac.getHrrpuvAvg().equals(new UnitDouble(2500.0, SI.KILO(SI.WATT).divide(SI.METER.pow(3))))) {
                avgChanged = true;
            }
        }
        if (sheetChanged) {
            report.addWarning(new Warning(
                    Intl.intl("FDS variable HRRPUA_SHEET dropped from &REAC namelist."),
                    Intl.intl("Maximum heat release rate per unit area removed from Reactions.")));
        }
        if (avgChanged) {
            report.addWarning(new Warning(
                    Intl.intl("FDS variable HRRPUV_AVERAGE dropped from &REAC namelist."),
                    Intl.intl("Maximum heat release rate per unit volume removed from Reactions.")));
        }

        List<IDevice> devsToDel = new ArrayList<>(model.devices.flatten().size());
        for (IDevice dev : model.devices.flatten()) {
            // Every gauge heat flux device gets emissivity 0.9. Gas point devices measuring
            // turbulence resolution are collected and deleted after the loop.
            if (dev instanceof GaugeHeatFluxMeasurer) {
                ((GaugeHeatFluxMeasurer) dev).setGaugeEmissivity(0.9);
            } else if (dev instanceof GasPointMeasurer
                    && ((GasPointMeasurer) dev).getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
                report.addWarning(new Warning(
                        Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."),
                        String.format(Intl.intl("Solid-phase device %s removed from model."), dev.getName())));
                devsToDel.add(dev);
            }
        }
        model.devices.removeAll(devsToDel);

        List<Slice> slicesToDel = new ArrayList<>(model.devices.flatten().size());
        for (Slice sl : model.slices.flatten()) {
            if (sl.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
                slicesToDel.add(sl);
            }
        }
        // One warning covers all removed slices, and nothing is removed or reported when none
        // match.
        if (!slicesToDel.isEmpty()) {
            report.addWarning(new Warning(
                    Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."),
                    Intl.intl("TURBULENCE RESOLUTION slices removed from model.")));
            model.slices.removeAll(slicesToDel);
        }
    }

    public static void manuallyConvertPre86AtmGradUnits(Serialized model, WarningReport report) {
        // The lapse rate is converted to SIUS unit code 5 and stored with setNoCheck instead of
        // the plain setter.
        UnitDouble lapseRate = model.simParams.getWind().get(SimParams.Wind.LAPSE_RATE).convert(SIUS.unit(5));
        model.simParams.getWind().setNoCheck(SimParams.Wind.LAPSE_RATE, lapseRate);
    }

    /**
     * Generates crease elements for legacy geometry.
     * @return true if any geometry changed
     */
    public static boolean generatePre87Elements(Serialized model, WarningReport report) {
        Collection srcs = new ArrayList<>();
        srcs.addAll(model.obstructions.flatten(IObstruction.class));
        srcs.addAll(model.obstructions.flatten(IHole.class));
        srcs.addAll(model.obstructions.flatten(GenericGeomSrc.class));
        // Returns false at once when there are no obstructions, holes or generic geometry sources.
        if (srcs.isEmpty()) return false;

        System.out.println("Generating creases for legacy objects...");
        theTimer timer = new theTimer();
        boolean changed = false;
        // leaf geometries shared by several objects get their creases generated once
        Map<IGeom, IElemSource> creaseCache = new LinkedHashMap<>();
        for (IPyroGeomSrc src : (Collection<IPyroGeomSrc>) srcs) {
            IGeomNode geom = src.getGeom();
            IPropsSrc displayProps;
            // Display properties tag faces with surfaces. Generic sources bring their own; an
            // obstruction with one surface gets uniform white faces; several surfaces give one
            // white face entry per surface, in order; other sources get white faces with no
            // surface.
            if (src instanceof GenericGeomSrc) {
                displayProps = ((GenericGeomSrc) src).getDisplayProps();
            } else if (src instanceof IObstruction) {
                Surface[] surfs = ((IObstruction) src).getSurfaces();
                if (surfs.length == 1) {
                    displayProps = new UniformProps(new IPrimProps.Face(Color.WHITE, surfs[0], 0));
                } else {
                    displayProps = new FlattenedProps((IPrimProps[]) theUtil.toArray(theUtil.map(Arrays.asList(surfs),
                            surf -> new IPrimProps.Face(Color.WHITE, surf, 0)), IPrimProps.class));
                }
            } else {
                displayProps = new UniformProps(new IPrimProps.Face(Color.WHITE, null, 0));
            }

            IElemSource creases;
            // A leaf node with real geometry is cached by its local geometry, so a later source
            // sharing it reuses creases computed with the first source's display properties. Other
            // nodes are flattened with flatten(2) and computed each time.
            if (geom.getLocalGeom() != EmptyGeom.INSTANCE && geom.isLeaf()) {
                creases = creaseCache.computeIfAbsent(geom.getLocalGeom(),
                        localGeom -> Elements.generateCreasesFromFacets(localGeom, displayProps,
                                (IElemSource) geom.getLocalElements().get(Elements.ORIENT)));
            } else {
                IGeomNode flat = geom.flatten(2);
                creases = Elements.generateCreasesFromFacets(flat.getLocalGeom(), displayProps,
                        (IElemSource) flat.getLocalElements().get(Elements.ORIENT));
            }

            // ALL_CREASE leaves the geometry as it is. Otherwise changed records whether
            // applyElements returned a different node.
            if (creases != Elements.ALL_CREASE) {
                IGeomNode newGeom = geom.applyElements(Elements.CREASE,
                        (prim, old) -> creases.getPrimSource(prim));
                changed |= newGeom != geom;
                src.setGeom(newGeom);
            }
        }
        System.out.printf("Creases complete (%g s)%n", timer.curr());
        return changed;
    }

    private boolean reorganizePre88UV(Serialized model) {
        boolean changed = true;
        // Rebuilds each surface object's geometry with legacy element data fixed by
        // Elements.fixLegacy. Returns false at once when there are no surface objects.
        Collection<ISurfObj> objs = model.obstructions.flatten(ISurfObj.class);
        if (objs.isEmpty()) return false;

        // An identity map, so each element set is fixed once and every node sharing it gets the
        // same fixed result.
        Map<IPropertySet, IPropertySet> fixedElems = new IdentityHashMap<>();
        for (ISurfObj obj : objs) {
            IGeomNode geom = obj.getGeom();
            IGeomNode newGeom = reorganizePre88NodeUV(geom, fixedElems);
            changed |= newGeom != geom;
            obj.setGeom(newGeom);
        }
        return changed;
    }

    /**
     * Returns the same node only for a leaf whose elements needed no fix. Any node with children
     * is rebuilt, and the child list is copied only once one child changes. Example: a node with
     * children [a, b] where only b changes gets the new list [a, b'] and a new node.
     */
    private static IGeomNode reorganizePre88NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> fixedElems) {
        IPropertySet elems = node.getLocalElements();
        IPropertySet newElems = fixedElems.computeIfAbsent(elems, e -> Elements.fixLegacy(e));
        if (elems == newElems && node.getChildren().isEmpty()) return node;

        Collection children = node.getChildren();
        List newChildren = null;
        int ii = 0;
        for (IGeomNode child : (Collection<IGeomNode>) children) {
            IGeomNode newChild = reorganizePre88NodeUV(child, fixedElems);
            if (newChild != child) {
                if (newChildren == null) newChildren = new ArrayList<>(node.getChildren());
                newChildren.set(ii, newChild);
            }
            ++ii;
        }
        if (newChildren != null) children = newChildren;

        return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), newElems, children);
    }

    private void fixPre89ImportedSurfs(Serialized model) {
        for (Surface surf : model.surfmgr.flatten()) {
            // A surface whose description is one of the five static predefined types, but which is
            // not the matching predefined surface, is switched to a basic description. The warning
            // names the old type.
            if (!isBadSurfCombo(surf, SurfDescStatic.Adiabatic.class)
                    && !isBadSurfCombo(surf, SurfDescStatic.Hvac.class)
                    && !isBadSurfCombo(surf, SurfDescStatic.Mirror.class)
                    && !isBadSurfCombo(surf, SurfDescStatic.Open.class)
                    && !isBadSurfCombo(surf, SurfDescStatic.Periodic.class)) {
                continue;
            }
            String problem = String.format(Intl.intl("Surface was created with an invalid surface type"));
            String solution = String.format(Intl.intl("Changed surface type on \"%1$s\" from \"%2$s\" to \"Basic\""),
                    surf.getName(), ((SurfDescStatic) surf.getSurfDesc()).getPredefType().name());
            d_warnings.addWarning(new Warning(problem, solution));
            surf.setSurfDesc(Surface.newBasicDesc());
        }
    }

    /**
     * @return true if the surface uses the given predefined type but is not that predefined surface
     */
    private static boolean isBadSurfCombo(Surface surf, Class<? extends SurfDescStatic> type) {
        ISurfDesc sd = surf.getSurfDesc();
        // isInstance guards the cast, so descriptions of other types return false.
        return type.isInstance(sd) && !surf.isPredefined(type.cast(sd).getPredefType());
    }

    private void fixPre89BadObstSurfs(Serialized model) {
        // Relies on INERT being present; the assertion reports its absence only when assertions
        // are on.
        Surface inert = model.surfmgr.get(PredefSurf.INERT);
        assert inert != null;
        for (IObstruction obst : model.obstructions.flatten(IObstruction.class)) {
            Predicate filter = obst.getSurfFilter();
            Surface[] surfs = obst.getSurfaces();
            Surface[] fixedSurfs = surfs;
            for (int ii = 0; ii < surfs.length; ++ii) {
                if (!filter.test(surfs[ii])) {
                    // Copy-on-write: the array is copied at the first rejected face, so fixedSurfs
                    // != surfs marks changed obstructions. Example: six faces with face 2 rejected
                    // by the filter give a copy with INERT at index 2 and one warning.
                    if (fixedSurfs == surfs) fixedSurfs = Arrays.copyOf(surfs, surfs.length);
                    fixedSurfs[ii] = inert;
                }
            }
            if (fixedSurfs != surfs) {
                obst.setSurfaces(fixedSurfs);
                String problem = Intl.intl("Invalid surface assigned to obstruction.");
                String solution = String.format(Intl.intl("Obstruction \"%s\": Faces assigned to MIRROR, OPEN, PERIODIC, or HVAC switched to INERT"),
                        obst.getName());
                d_warnings.addWarning(new Warning(problem, solution));
            }
        }
    }

    public static void warnPre91SingleSprkDryPipe(Serialized model, WarningReport<Warning> report) {
        // Sprinklers are grouped by dry pipe identity in first-seen order. Each pipe that feeds
        // exactly one sprinkler yields a warning, and the model itself is not changed.
        Map<DryPipe, List<Sprinkler>> sprinklers = new LinkedIdentityHashMap();
        for (Sprinkler sprk : model.devices.flatten(Sprinkler.class)) {
            DryPipe pipe = sprk.getDryPipe();
            if (pipe == null) continue;
            sprinklers.computeIfAbsent(pipe, p -> new ArrayList<>()).add(sprk);
        }
        sprinklers.entrySet().stream().filter(e -> e.getValue().size() == 1).forEach(e -> {
            String problem = Intl.intl("Behavior has changed for a single sprinkler attached to a dry pipe.");
            String solution = String.format(Intl.intl("%s: Nozzle will now activate after the dry pipe delay rather than immediately."),
                    e.getValue().get(0).getName());
            report.addWarning(new Warning(problem, solution));
        });
    }

    /**
     * Moves control inputs of aircoils and fans to the ducts that use them.
     */
    public static void warnPre92HvacCtrls(Serialized model, WarningReport<Warning> report) {
        // Ducts are collected once from the obstruction tree and searched for each aircoil or fan
        // with input connections.
        Collection ducts = model.obstructions.flatten(obj -> obj instanceof HvacDuct);
        for (IHvacObject obj : model.hvacSystem.flatten()) {
            if (obj instanceof HvacAircoil) {
                HvacAircoil coil = (HvacAircoil) obj;
                IInPin inpin = coil.getInputPin();
                if (inpin.getConnectedSources().isEmpty()) continue;

                boolean moved = false;
                for (IModelObj ductObj : (Collection<IModelObj>) ducts) {
                    HvacDuct duct = (HvacDuct) ductObj;
                    // A duct qualifies when its AIRCOIL_ID holds this coil and its own input has
                    // no connected sources. The coil's output connections are then copied onto it
                    // and the coil's input is cleared.
                    if (theUtil.equal(duct.getProp("AIRCOIL_ID"), coil)
                            && duct.getInputPin().getConnectedSources().isEmpty()) {
                        for (IOutPin outpin : inpin.getConnections()) {
                            duct.getInputPin().connect(outpin);
                        }
                        report.addWarning(new Warning(
                                Intl.intl("Aircoils can no longer be automated by a Control."),
                                String.format(Intl.intl("Controls for Aircoil %s have been moved to HVAC Duct %s"),
                                        coil.getName(), duct.getName())));
                        inpin.disconnectAll();
                        moved = true;
                    }
                }
                // A component with no qualifying duct just loses its control connections, with a
                // warning.
                if (!moved) {
                    report.addWarning(new Warning(
                            "Aircoils can no longer be automated by a Control.",
                            String.format("Aircoil %s is no longer managed by a control.", coil.getName())));
                    inpin.disconnectAll();
                }
            } else if (obj instanceof HvacFan) {
                HvacFan fan = (HvacFan) obj;
                IInPin inpin = fan.getInputPin();
                if (inpin.getConnectedSources().isEmpty()) continue;

                boolean moved = false;
                for (IModelObj ductObj : (Collection<IModelObj>) ducts) {
                    HvacDuct duct = (HvacDuct) ductObj;
                    // The fan branch matches on FAN_ID and requires the duct input to have no
                    // connections at all.
                    if (theUtil.equal(duct.getProp("FAN_ID"), fan) && duct.getInputPin().getConnections().isEmpty()) {
                        for (IOutPin outpin : inpin.getConnections()) {
                            duct.getInputPin().connect(outpin);
                        }
                        report.addWarning(new Warning(
                                Intl.intl("Fans can no longer be automated by a Control."),
                                String.format(Intl.intl("Controls for Fan %s have been moved to HVAC Duct %s"),
                                        fan.getName(), duct.getName())));
                        inpin.disconnectAll();
                        moved = true;
                    }
                }
                if (!moved) {
                    report.addWarning(new Warning(
                            Intl.intl("Fans can  no longer be automated by a Control."),
                            String.format(Intl.intl("Fan %s is no longer managed by a control."), fan.getName())));
                    inpin.disconnectAll();
                }
            }
        }
    }

    public static void warnPre94OutflowSurfs(Serialized model, WarningReport report) {
        // Exhaust (inflow) and general surfaces with a negative total mass flux have it set to
        // zero. Supply (blower) surfaces with total mass flux switch to a zero volume flux. All
        // three lose a non-default ramp-up time when they use per-species mass flux.
        for (Surface surf : model.surfmgr.flatten()) {
            if (surf.getSurfDesc() instanceof InFlowSurfDesc) {
                InFlowSurfDesc sd = (InFlowSurfDesc) surf.getSurfDesc();
                if (sd.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
                    AirFlow.TotalMassFlux rate = (AirFlow.TotalMassFlux) sd.d_airFlow.d_rate;
                    // Zero and positive totals are left alone.
                    if (rate.val.getValueNoUnit() < 0.0) {
                        report.addWarning(new Warning(
                                Intl.intl("Exhaust surfaces cannot specify a negative Total Mass Flux."),
                                String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));
                        AirFlow.TotalMassFlux flux = fixPre94NegativeMassFlux(rate);
                        AirFlow af = new AirFlow(flux, sd.d_airFlow.d_profile);
                        surf.setSurfDesc(new InFlowSurfDesc(af, sd.d_temperature));
                    }
                }
                if (sd.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux
                        && !sd.d_airFlow.d_rate.func.equals(TimeFunction.newDefault())) {
                    report.addWarning(new Warning(
                            Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
                            String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));
                    AirFlow.ExSpecMassFlux flux = new AirFlow.ExSpecMassFlux(sd.d_airFlow.d_rate.tanVelU,
                            sd.d_airFlow.d_rate.tanVelV, TimeFunction.newDefault(), sd.d_airFlow.d_rate.specInj);
                    AirFlow af = new AirFlow(flux, sd.d_airFlow.d_profile);
                    surf.setSurfDesc(new InFlowSurfDesc(af, sd.d_temperature));
                }
            } else if (surf.getSurfDesc() instanceof BlowerSurfDesc) {
                BlowerSurfDesc sd = (BlowerSurfDesc) surf.getSurfDesc();
                if (sd.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
                    report.addWarning(new Warning(
                            Intl.intl("Supply surfaces cannot specify Total Mass Flux."),
                            String.format(Intl.intl("Converted airflow profile for Surface %s to Volume Flux."),
                                    surf.getName())));
                    AirFlow.TotalMassFlux rate = (AirFlow.TotalMassFlux) sd.d_airFlow.d_rate;
                    // Only the value is replaced, by 0 in SIUS unit code 24. Tangential
                    // velocities, time function and injections carry over.
                    AirFlow.VolumeFlux flux = new AirFlow.VolumeFlux(SIUS.newud(0.0, 24), rate.tanVelU,
                            rate.tanVelV, rate.func, rate.specInj);
                    AirFlow af = new AirFlow(flux, sd.d_airFlow.d_profile);
                    surf.setSurfDesc(new BlowerSurfDesc(sd.d_tempReg, af, sd.d_partInj, sd.d_geometry));
                }
                if (sd.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux
                        && !sd.d_airFlow.d_rate.func.equals(TimeFunction.newDefault())) {
                    report.addWarning(new Warning(
                            Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
                            String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));
                    AirFlow.ExSpecMassFlux flux = new AirFlow.ExSpecMassFlux(sd.d_airFlow.d_rate.tanVelU,
                            sd.d_airFlow.d_rate.tanVelV, TimeFunction.newDefault(), sd.d_airFlow.d_rate.specInj);
                    AirFlow af = new AirFlow(flux, sd.d_airFlow.d_profile);
                    surf.setSurfDesc(new BlowerSurfDesc(sd.d_tempReg, af, sd.d_partInj, sd.d_geometry));
                }
            } else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
                GeneralSurfDesc sd = (GeneralSurfDesc) surf.getSurfDesc();
                if (sd.d_airflow.d_rate instanceof AirFlow.TotalMassFlux) {
                    AirFlow.TotalMassFlux rate = (AirFlow.TotalMassFlux) sd.d_airflow.d_rate;
                    if (rate.val.getValueNoUnit() < 0.0) {
                        report.addWarning(new Warning(
                                Intl.intl("General surfaces cannot specify a negative Total Mass Flux."),
                                String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));
                        AirFlow.TotalMassFlux flux = fixPre94NegativeMassFlux(rate);
                        AirFlow af = new AirFlow(flux, sd.d_airflow.d_profile);
                        surf.setSurfDesc(new GeneralSurfDesc(sd.d_tempReg, sd.d_partInj, sd.d_specInj,
                                sd.d_heatRelease, af, sd.d_geometry));
                    }
                }
                if (sd.d_airflow.d_rate instanceof AirFlow.ExSpecMassFlux
                        && !sd.d_airflow.d_rate.func.equals(TimeFunction.newDefault())) {
                    report.addWarning(new Warning(
                            Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
                            String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));
                    AirFlow.ExSpecMassFlux flux = new AirFlow.ExSpecMassFlux(sd.d_airflow.d_rate.tanVelU,
                            sd.d_airflow.d_rate.tanVelV, TimeFunction.newDefault(), sd.d_airflow.d_rate.specInj);
                    AirFlow af = new AirFlow(flux, sd.d_airflow.d_profile);
                    surf.setSurfDesc(new GeneralSurfDesc(sd.d_tempReg, sd.d_partInj, sd.d_specInj,
                            sd.d_heatRelease, af, sd.d_geometry));
                }
            }
        }
    }

    /**
     * Keeps everything but the value, which becomes 0 in SIUS unit code 45.
     */
    private static AirFlow.TotalMassFlux fixPre94NegativeMassFlux(AirFlow.TotalMassFlux flux) {
        return new AirFlow.TotalMassFlux(SIUS.newud(0.0, 45), flux.tanVelU, flux.tanVelV, flux.func, flux.specInj);
    }

    /**
     * Leaves only the first active reaction active.
     */
    public static void fixPre95MultipleReacs(Serialized model, WarningReport report) {
        // Active reactions are collected in flatten order. With two or more, all are deactivated
        // and the first is reactivated; a single active reaction is left untouched.
        List<Reaction> active = new ArrayList<>();
        for (Reaction reac : model.reactions.flatten()) {
            if (reac.isActive()) active.add(reac);
        }
        if (active.size() > 1) {
            Reaction first = active.get(0);
            report.addWarning(new Warning(
                    Intl.intl("Multiple active reactions detected."),
                    String.format(Intl.intl("Reaction %s set as the only active reaction."), first.getName())));
            for (Reaction reac : active) {
                reac.setActive(false);
            }
            first.setActive(true);
        }
    }

    public static void bakePre99Transforms(Serialized model, WarningReport report) {
        for (IPyroGeomSrc src : model.obstructions.flatten()) {
            // The geometry's own bakeIfRecommended result replaces the geometry of every source in
            // the obstruction tree.
            src.setGeom(src.getGeom().bakeIfRecommended());
        }
    }

    /**
     * Sets the 3D slice output interval, taking it from the DUMP custom properties if present.
     */
    public static void udpateDefaultDTs3d(Serialized model, WarningReport report) {
        SimParams.FileOutput output = model.simParams.getFileOutput();
        // Runs only when no interval is set. Example: DT_SL3D=0.5 gives 0.5 s with a warning;
        // DT_SL3D=abc gives 0.25 s after a parse warning; no key gives 0.25 s without a warning.
        if (output.getDtSlice3dFiles() == null) {
            Map<String, String> props = model.simParams.getCustomFDSProps("DUMP").getProps();
            Double dt = null;
            if (props.containsKey("DT_SL3D")) {
                try {
                    dt = Double.valueOf(props.get("DT_SL3D"));
                    report.addWarning(new Warning(
                            Intl.intl("3D Slice output interval detected in Additional Fields."),
                            Intl.intl("3D Slice output interval set moved to Simulation Parameters-Output.")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    report.addWarning(new Warning(
                            Intl.intl("Unparseable value for 3D Slice output interval detected in Additional Fields."),
                            Intl.intl("Default 3D Slice output interval of .25s set in Simulation Parameters-Output")));
                }
                // In both key cases the key is removed from the DUMP properties, so the value is
                // not written twice.
                Map<String, String> newProps = new HashMap<>(props);
                newProps.remove("DT_SL3D");
                model.simParams.setCustomFDSProps("DUMP", CustomFDSProps.get(newProps));
            }
            if (dt == null) dt = 0.25;
            output.setDtSlice3dFiles(new UnitDouble(dt, SI.SECOND));
        }
    }

    public static void fixDanglingGridRefs(Serialized model, WarningReport report) {
        for (IMeasurementStat stat : model.msrStats.flatten()) {
            if (stat.getMsrGeom() instanceof StatGeom.GridGeom) {
                Grid grid = ((StatGeom.GridGeom) stat.getMsrGeom()).grid;
                // A statistic over a mesh no longer in the grid tree keeps recording over the same
                // space: its geometry becomes a box with the missing grid's bounds.
                if (!model.grids.containsDeep(grid)) {
                    report.addWarning(new Warning(
                            Intl.intl(String.format("Invalid grid %s referenced by Statistics %s.",
                                    grid.getName(), stat.getName())),
                            Intl.intl(String.format("Statistics %s converted to record a volume.", stat.getName()))));
                    stat.setGeom(GeomNodeUtil.newNode(new AABoxGeom(grid.getBounds())));
                }
            }
        }
    }

    /**
     * Removes devices whose free point location is a line segment.
     */
    public static void purgeMutantDevices(Serialized model, WarningReport report) {
        Set<IDevice> mutants = new HashSet<>();
        // Devices are collected first and removed in one call. The check looks only at the local
        // geometry of each device's node.
        for (IDevice dev : model.devices.flatten()) {
            IGeom geom = dev.getGeom().getLocalGeom();
            if (geom instanceof FreePointGeom && ((FreePointGeom) geom).loc.d_geom instanceof LineSeg) {
                mutants.add(dev);
            }
        }
        model.devices.removeAll(mutants);
    }

    public static void fixPre106CyclicControls(Serialized model, WarningReport report) {
        for (IDevice dev : model.devices.flatten()) {
            // A device on a cycle, as found by the signals Util.isCycle, loses all its input
            // connections and a warning is added.
            if (dev instanceof ISignalSink && eltabex.domain.signals.Util.isCycle((ISignalSink) dev)) {
                report.addWarning(new Warning(
                        String.format(Intl.intl("Device %s has a cyclic definition."), dev.getName()),
                        String.format(Intl.intl("Device %s has been disconnected from input controls."), dev.getName())));
                ((ISignalSink) dev).getInputPin().disconnectAll();
            }
        }
    }

    /**
     * Replaces gas point devices measuring surface deposition by solid point devices.
     */
    public static void fixPre107SurfDepDevcs(Serialized model, WarningReport report) {
        Map<GasPointMeasurer, SolidPointMeasurer> replacements = new HashMap<>();
        for (IDevice dev : model.devices.flatten()) {
            if (dev instanceof AMeasuringDevc) {
                AMeasuringDevc msr = (AMeasuringDevc) dev;
                if (msr.getQuantity().get().equals(Quantity.SPEC_SURFACE_DEPOSITION)
                        && msr instanceof GasPointMeasurer) {
                    GasPointMeasurer gpm = (GasPointMeasurer) msr;
                    FreePointLoc loc = gpm.getLocation();
                    // Defaults to the origin when the old location is not a single point.
                    // Orientation and rotation carry over.
                    UnitPoint3D pt = new UnitPoint3D(0.0, 0.0, 0.0, Geometry.LU);
                    if (loc.d_geom instanceof Point) {
                        Point point = (Point) loc.d_geom;
                        pt = new UnitPoint3D(point.loc, Geometry.LU);
                    }
                    replacements.put(gpm, new SolidPointMeasurer(gpm.getName(), gpm.getQuantity(),
                            new AttachedPointLoc(pt, loc.d_orientation, loc.d_rotation)));
                }
            }
        }
        if (!replacements.isEmpty()) {
            // The dependency snapshot is taken before any device changes. Replacements are added
            // first, references are redirected next, and the old devices are removed last.
            DepSnapshot deps = new PyroMod(model, false, false).getDependencies();
            model.devices.addAll(replacements.values());
            for (Map.Entry<GasPointMeasurer, SolidPointMeasurer> e : replacements.entrySet()) {
                replaceRefs(deps, e.getKey(), e.getValue());
            }
            model.devices.removeAll(replacements.keySet());
        }
    }

    /**
     * Checks the HVAC object referenced by the given property of a component against the HVAC system.
     * Missing objects are added, equal copies are replaced by the system's object and differing objects
     * with a clashing name are renamed and added.
     * @return the updated count of fixed references
     */
    private static int checkHvac(AHvacGeomComponent comp, String prop, Serialized model, List<IHvacObject> added,
            List<IHvacObject> renamed, Set<String> newNames, int fixed) {
        Object val = comp.getProp(prop);
        if (val != null && val instanceof IHvacObject) {
            IHvacObject obj = (IHvacObject) val;
            IHvacObject sysObj = model.hvacSystem.get(obj.getName());
            // Example: a duct whose FAN_ID holds fan F1 while the system has no F1 adds that fan.
            // An equal but separate F1 is swapped for the system's one. A differing F1 is renamed
            // through the fan name generator and added.
            if (sysObj == null) {
                model.hvacSystem.add(obj);
                added.add(obj);
            } else if (obj != sysObj && sysObj.equals(obj)) {
                comp.setProp(prop, sysObj);
                ++fixed;
            } else if (obj != sysObj) {
                NameGenerator ng = null;
                switch (prop) {
                    case "AIRCOIL_ID":
                        ng = model.hvacAircoilNames;
                        break;
                    case "FAN_ID":
                        ng = model.hvacFanNames;
                        break;
                    case "FILTER_ID":
                        ng = model.hvacFilterNames;
                        break;
                    default:
                        break;
                }
                assert ng != null;
                // Names already handed out in this pass go in as a reject filter, and each new
                // name is recorded below for the next call.
                String newName = (String) ng.generateValidNames(1, obj.getName(), Predicates.alwaysFalse(),
                        Filters.reject(newNames)).get(0);
                obj.setName(newName);
                newNames.add(newName);
                model.hvacSystem.add(obj);
                renamed.add(obj);
            }
        }
        return fixed;
    }

    private static void fixPre111HvacRefs(Serialized model, WarningReport report) {
        // Checks node filter references and duct aircoil and fan references, threading the fixed
        // count through checkHvac. Fixed references are only printed, while added and renamed
        // components each produce one warning listing their names.
        new PyroMod(model, false, false);
        Set<String> newNames = new HashSet<>();
        List<IHvacObject> added = new ArrayList<>();
        List<IHvacObject> renamed = new ArrayList<>();
        int fixed = 0;
        for (HvacNode node : model.obstructions.flatten(HvacNode.class)) {
            fixed = checkHvac(node, "FILTER_ID", model, added, renamed, newNames, fixed);
        }
        for (HvacDuct duct : model.obstructions.flatten(HvacDuct.class)) {
            fixed = checkHvac(duct, "AIRCOIL_ID", model, added, renamed, newNames, fixed);
            fixed = checkHvac(duct, "FAN_ID", model, added, renamed, newNames, fixed);
        }

        if (fixed > 0) System.err.println("Fixed " + fixed + " invalid HVAC component(s) references.");

        if (!added.isEmpty()) {
            String names = "";
            for (int ii = 0; ii < added.size(); ++ii) {
                if (ii > 0) names += ", ";
                names += added.get(ii).getName();
            }
            String problem = String.format(Intl.intl("Found %d HVAC component(s) missing from the model: %s"),
                    added.size(), names);
            String solution = Intl.intl("Added extra HVAC component(s) to the model.");
            report.addWarning(new Warning(problem, solution));
        }
        if (!renamed.isEmpty()) {
            String names = "";
            for (int ii = 0; ii < renamed.size(); ++ii) {
                if (ii > 0) names += ", ";
                names += renamed.get(ii).getName();
            }
            String problem = String.format(Intl.intl("Renamed %d HVAC component(s) that contains duplicated names in the model: %s"),
                    renamed.size(), names);
            String solution = Intl.intl("Renamed HVAC component(s) in the model");
            report.addWarning(new Warning(problem, solution));
        }

        model.setDomain(null);
    }

    /**
     * Removes references from HVAC devices to components that are no longer in the model,
     * deleting devices that reference only missing components.
     */
    private static void fixPre112HvacDevices(Serialized model, WarningReport report) {
        List<HvacDevice> devsToDel = new ArrayList<>();
        for (HvacDevice dev : model.devices.flatten(HvacDevice.class)) {
            ObjectQuantity quant = (ObjectQuantity) dev.getQuantity();
            List<IHvacGeomComp> valid = new ArrayList<>();
            List<IHvacGeomComp> missing = new ArrayList<>();
            for (IPyroObject obj : quant.objects) {
                if (obj instanceof IHvacGeomComp) {
                    if (model.obstructions.containsDeep(obj)) {
                        valid.add((IHvacGeomComp) obj);
                    } else {
                        missing.add((IHvacGeomComp) obj);
                    }
                }
            }
            // Three cases: only missing references deletes the device; a mix keeps the device with
            // a quantity rebuilt from the valid objects; no missing references leaves it
            // unchanged.
            if (valid.isEmpty() && !missing.isEmpty()) {
                report.addWarning(new Warning(
                        String.format(Intl.intl("The device %s contains references to HVAC components no longer defined in the model."),
                                dev.getName()),
                        Intl.intl("Deleting device.")));
                devsToDel.add(dev);
                continue;
            }
            if (!valid.isEmpty() && !missing.isEmpty()) {
                report.addWarning(new Warning(
                        String.format(Intl.intl("The device %s contains references to HVAC components no longer defined in the model."),
                                dev.getName()),
                        Intl.intl("Removing references to missing components.")));
                dev.setQuantity(quant.quantity.create(valid.toArray(new IPyroObject[0])));
            }
        }
        // Deletion waits until the loop over devices ends.
        for (HvacDevice dev : devsToDel) {
            model.devices.remove(dev);
        }
    }

    private static void fixPre114SprayAndSprinklerLinkModels(Serialized model, WarningReport report) {
        // Default spray models are built with the particle list; default sprinkler link models
        // need nothing more.
        model.sprayModels.addDefaults(model.particles);
        model.sprkLinkModels.addDefaults();
    }

    private static void warnPre116WindRecords(Serialized model, WarningReport report) {
        // Added for every file in the gated range, without looking at the model.
        report.addWarning(new Warning("Intermediate WIND record invalid.", "WIND record replaced with new default."));
    }

    private static void replaceRefs(Serialized model, IPyroObject obj, IPyroObject replacement) {
        // Builds a fresh PyroMod to get the dependents of obj alone, then redirects them.
        replaceRefs(new PyroMod(model, false, false).getDependencies(obj), obj, replacement);
    }

    private static void replaceRefs(DepSnapshot deps, IPyroObject obj, IPyroObject replacement) {
        // Each dependent's replacement task is created and run at once.
        for (Dependency dep : deps.getDependents(obj)) {
            dep.source.taskReplaceDep(obj, replacement).run();
        }
    }

    /**
     * Removes the objects from the model together with deletable objects that strongly depend on them;
     * other dependents have their references cleared.
     */
    private static void removeObjs(PyroMod pm, DepSnapshot deps, Collection<? extends IPyroObject> objs,
            WarningReport report) {
        // Breadth-first: each round adds the current objects to toRemove and gathers the next
        // round from their dependents. A strong dependent that is a deletable model object not yet
        // slated joins the next round. Every other dependent, including one already slated, has
        // its reference replaced by null. Example: deleting statistic S whose strong, deletable
        // dependent control C removes both.
        Set<IPyroObject> toRemove = new LinkedIdentityHashSet();
        Set<IPyroObject> next;
        for (Set<IPyroObject> curr = new LinkedIdentityHashSet(objs); !curr.isEmpty(); curr = next) {
            toRemove.addAll(curr);
            next = new LinkedIdentityHashSet();
            for (IPyroObject obj : curr) {
                for (Dependency dep : deps.getDependents(obj)) {
                    // Callers must not pass objects with required dependents; the assertion
                    // reports one only when assertions are on.
                    assert dep.link != DLink.REQUIRED;
                    if (dep.link == DLink.STRONG && dep.source instanceof IPyroObject
                            && !toRemove.contains(dep.source) && Util.canDelete(pm, dep.source)) {
                        next.add((IPyroObject) dep.source);
                    } else {
                        dep.source.taskReplaceDep(obj, null).run();
                    }
                }
            }
        }

        // Only objects inside a group are removed and reported, with one warning per removed
        // object.
        for (IPyroObject obj : toRemove) {
            IPyroObject parent = obj.getParent();
            if (parent instanceof Composite) {
                String cat = Util.getCatName(obj);
                String problem = String.format(Intl.intl("The %s, %s, is no longer valid."), cat, Util.getName(obj));
                String solution = String.format(Intl.intl("Removed %s from the model."), cat);
                report.addWarning(new Warning(problem, solution));
                ((Composite) parent).remove(obj);
            }
        }
    }

	@Override
	protected Object resolveObject(Object obj) throws IOException {
		// Older sprinkler output pins are replaced by link quantity pins.
        if (d_version < 90 && obj instanceof DoubleOutPin) {
            // Called for every object read, because the constructor enabled resolution. Before
            // format 90, a double output pin attached to a sprinkler becomes that sprinkler's link
            // quantity pin.
            ISignalSource source = ((DoubleOutPin) obj).getAttachedSource();
            if (source instanceof Sprinkler) {
                return new Sprinkler.LinkQuantOutPin((Sprinkler) source);
            }
        }

        // Every pre-90 measurer whose first quantity is TIME becomes the single Clock instance, so
        // all of them share one clock.
        if (d_version < 90 && obj instanceof IMeasurer
				&& ((IMeasurer) obj).getQuantity(0).get() == Quantity.TIME)
			return Clock.INSTANCE;

		// Everything else goes to TeciIO, whose return value is the object placed in the graph.
		return d_teciio.resolveObject(obj);
	}

	@Override
	protected Class resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException {
		String qn = v.getName();
        
        // Legacy mappings are searched in ascending order over versions strictly above the file's,
        // so the oldest applicable class wins. Example: format 76 resolves Vent to the v76 class
        // at key 77; format 78 skips 77 and gets the v78 class at 79; format 79 or later reads
        // Vent normally.
        for (Map<String, Class> ent: d_classLookup.tailMap(d_version, false).values()) {
            Class c = ent.get(qn);
            if (c != null) {
                System.out.printf("Resolving %s -> %s%n", qn, c.getName());
                return c;
            }
        }
        
        // TeciIO is asked next, and the default lookup runs only when it returns null.
        Class c = d_teciio.resolveClass(v);
        if (c == null) c = super.resolveClass(v); 
        
		return c;
	}

    /* ********************************************************************************************************
     *                              private utility functions
     * ********************************************************************************************************
     */
    
    private void initLegClasses() {
        // Each key is the first format whose files use the current class: a format 99 file gets
        // the legacy FreePointLoc registered at 100, and a format 100 file does not.
        addLegClass(50, "eltabex.domain.Variant",
                eltabex.legacy.v49.domain.Variant.class);
        addLegClass(50, "eltabex.domain.Variant$UnitDoubleVar",
                eltabex.legacy.v49.domain.Variant.UnitDoubleVar.class);
        addLegClass(50, "eltabex.domain.Variant$RampVar",
                eltabex.legacy.v49.domain.Variant.RampVar.class);
        
        addLegClass(77, "eltabex.domain.geom.Vent",
                eltabex.legacy.v76.domain.geom.Vent.class);
        addLegClass(77, "eltabex.domain.geom.Vent$VentGeom",
                eltabex.legacy.v76.domain.geom.Vent.VentGeom.class);
        addLegClass(77, "eltabex.domain.geom.FireSpread",
                eltabex.legacy.v76.domain.geom.FireSpread.class);
        addLegClass(79, "eltabex.domain.geom.Vent",
                eltabex.legacy.v78.domain.geom.Vent.class);
        addLegClass(79, "eltabex.domain.geom.Vent$VentGeom",
                eltabex.legacy.v78.domain.geom.Vent.VentGeom.class);
        addLegClass(79, "eltabex.domain.geom.FireSpread",
                eltabex.legacy.v78.domain.geom.FireSpread.class);
        
        addLegClass(87, "eltabex.geom.TexCoordGenerator",
                eltabex.legacy.v86.geom.TexCoordGenerator.class);
        // Anonymous classes have no class literal, so they are registered through the class of an
        // instance.
        addLegClass(87, "eltabex.geom.TexCoordGenerator$1",
                eltabex.legacy.v86.geom.TexCoordGenerator.DEFAULT_PRIM.getClass());
        addLegClass(87, "eltabex.geom.TexCoordGenerator$2",
                eltabex.legacy.v86.geom.TexCoordGenerator.DEFAULT_OBJ.getClass());

        addLegClass(97, "eltabex.domain.NameGenerator",
                eltabex.legacy.v96.domain.NameGenerator.class);
        addLegClass(97, "eltabex.domain.NamesDB",
                eltabex.legacy.v96.domain.NamesDB.class);
        
        addLegClass(100, "eltabex.domain.geom.FreePointLoc",
                eltabex.legacy.v100.domain.geom.FreePointLoc.class);
        
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$DuctDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.DuctDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$NodeDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.NodeDevice.class);
    }
    
	private void addLegClass(int version, String cn, Class cls) {
	    // Several names can share one version key; registering the same name again under that key
	    // replaces the earlier class.
	    Map<String, Class> ent = d_classLookup.get(version);
	    if (ent == null) {
	        d_classLookup.put(version, ent = new HashMap<>());
	    }
	    ent.put(cn, cls);
	}
	
    private boolean isObscurationUnit(Unit unit) {
		// Built on the first call from every registered unit compatible with the meter, each
		// divided into PERCENT, such as percent per meter. Units registered after that call are
		// not included.
		if (d_obscurationUnits == null) {
			d_obscurationUnits = new HashSet<>();
			for (Unit u : (Collection<Unit>) (Collection) Unit.getInstances()) {
				if (u.isCompatible(SI.METER)) {
					d_obscurationUnits.add(NonSI.PERCENT.divide(u));
				}
			}
		}

		return d_obscurationUnits.contains(unit);
	}

    private <T> T getExisting(T nw, Map<T, T> keys) {
    	// Returns the first instance stored for an equal value, and stores nw when there is none.
    	// Example: two equal Color objects passed in turn both resolve to the first one.
    	if (!keys.containsKey(nw)) {
    		keys.put(nw, nw);
    		return nw;
    	}
    	return keys.get(nw);
    }
}
