/*
 * Deserializes a saved model stream and upgrades what each stored format version holds into the
 * current domain classes. The seven-byte header gives the format version, and from version 30 on
 * the stream also holds a geometry-IO version and a revision string. The upgrade runs in three
 * stages. resolveClass redirects stored class names to legacy or relocated classes, resolveObject
 * rewrites or records single objects as they are read, and readModel then runs initSerFields,
 * updateData and fixSurfRefs on the whole Serialized graph. The per-version collections are shared
 * between these stages, so readModel must create them before readObject runs, and problems found
 * along the way are gathered in a WarningReport that callers fetch with getWarnings.
 */
package eltabex.legacy_2012_1.io;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.FDSRun;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.ResultsArchive;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction;
import eltabex.legacy_2012_1.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ADblCompareOp;
import eltabex.legacy_2012_1.domain.controls.ALogicOp;
import eltabex.legacy_2012_1.domain.controls.AndOp;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.DblLessThanOp;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.TimeDelayCtrl;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.dependencies.Dependency;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.TripFlags;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.IMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.MeasureOutInfo;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.sprayers.Nozzle;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Slice;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Output;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.domain.signals.IDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.legacy.v22.domain.measure.Measurement;
import eltabex.legacy_2012_1.legacy.v22.domain.measure.ObjectMeasurement;
import eltabex.legacy_2012_1.legacy.v26.domain.output.AMeasurementStat;
import eltabex.legacy_2012_1.legacy.v26.domain.output.GasMeasurementStat;
import eltabex.legacy_2012_1.legacy.v26.domain.output.SolidMeasurementStat;
import eltabex.legacy_2012_1.legacy.v30.domain.output.AMsrStat;
import eltabex.legacy_2012_1.legacy.v30.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.legacy.v30.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.legacy.v31.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AARectangle;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AAlignedFDSObject;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AUnalignedFDSObject;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AbstractFDSObject;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AbstractFace;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AlignedBlock;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AlignedHole;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSComposite;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSConvexPoly;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.Hole;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.IFace;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.PartCloud;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.Slab;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.Wall;
import eltabex.legacy_2012_1.legacy.v31.domain.texture.BufferModelImage;
import eltabex.legacy_2012_1.legacy.v31.domain.texture.FileModelImage;
import eltabex.legacy_2012_1.legacy.v31.domain.texture.ModelImage;
import eltabex.legacy_2012_1.legacy.v31.geom.Polygon;
import eltabex.legacy_2012_1.legacy.v31.geom.Quad;
import eltabex.legacy_2012_1.legacy.v36.domain.Ramp;
import eltabex.legacy_2012_1.legacy.v42.domain.FloorManager;
import eltabex.legacy_2012_1.legacy.v42.domain.GridList;
import eltabex.legacy_2012_1.legacy.v42.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.geom.FDSObjectManager;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroList;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroSet;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroList;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroManager;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroMap;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroSet;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroUniqueMap;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.IPyroManager;
import eltabex.legacy_2012_1.legacy.v42.domain.output.ProfList;
import eltabex.legacy_2012_1.legacy.v42.domain.output.SliceList;
import eltabex.legacy_2012_1.legacy.v42.domain.particle.ParticleList;
import eltabex.legacy_2012_1.legacy.v42.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.legacy.v43.domain.Floor;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.AMeasurement;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.Measurements;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.ObjectMsr;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.StaticMsr;
import eltabex.legacy_2012_1.thunderheadeng.TeciIO;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.NGon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyLine;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Triangle;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v5.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Warning;
import eltabex.legacy_2012_1.thunderheadeng.util.WarningReport;
import eltabex.legacy_2012_1.unitsystem.EnglishUS;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.util.Util;

public class EltaBexObjectInputStream extends ObjectInputStream {
	// format info
	public static final int CURR_VERSION              = 48;
	public static final int TECI_VERSION              = 7;
	/**
	 * Header written at the start of a current model: the letters PSM followed by the version
	 * padded to four digits, so version 48 gives PSM0048, seven bytes. The constructor reads
	 * exactly this many bytes from any stream, so every accepted header has this length; the
	 * assert guards against a version that would need more than four digits.
	 */
	public static final byte[] FORMAT_CODE;
	static {
		String code = String.format("PSM%04d", CURR_VERSION);
		assert code.length() <= 7;
		FORMAT_CODE = code.getBytes();
	}
	
	/**
	 * Format version parsed from the header; every version-gated branch compares against it, and a
	 * branch written as "version < N" applies only to streams older than N.
	 */
	private final int d_version;
	private final int d_teciVersion;
	private String d_revision;
	/**
	 * Built from d_teciVersion and consulted last in both resolveClass and resolveObject.
	 */
	private final TeciIO d_teciio;
	/**
	 * Must be non-null when a pre-48 model has textured surfaces, since fixPre48TextureInfos
	 * queries it for each texture ID the model itself lacks.
	 */
	private final Set<String> d_fileSystemTextures; // for detecting whether missing file system textures exist on this machine, 
													//  meaning they don't need replacement
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, 
						Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
	
	// canonical maps (for ensuring equal values are shared)
	private final Map<UnitPoint3D, UnitPoint3D> d_pointMap = new HashMap<>();
	/**
	 * Canonical maps used by getExisting: the first instance of each equal value read from the
	 * stream becomes the shared one, so later equal colors, points and strings resolve to that
	 * same object.
	 */
	private final Map<Point3d, Point3d> d_point3dMap = new HashMap<>();
	private final Map<Color, Color> d_colorMap = new HashMap<>();
	private final Map<String, String> d_strMap = new HashMap<>();
	
	// classes to replace
	private final NavigableMap<Integer, Map<String, Class>> d_classLookup;
	
	// v23
	private Map<String, IQuantity> d_pre23MsrMap =  null;
	
	// v29
	private Unit d_pre29ObscurationUnitSIUS     =  Unit.ONE.divide(SI.METER).alternate("%/m");
	/**
	 * Units that pre-29 streams attached to aspiration and obscuration values; resolveObject
	 * matches UnitDouble units against these with equals and swaps in the current unit while
	 * keeping the number.
	 */
	private Unit d_pre29ObscurationUnitEnglish  =  Unit.ONE.divide(NonSI.FOOT).label("%/ft");
	private Unit d_pre29AspirationUnit          =  Unit.ONE.alternate("%");
	
	// v32
	private Set<SolidReaction.Rate.RefSpec> d_pre32RefSpecs  =  null;
	/**
	 * Identity sets filled by resolveObject while a pre-32 stream is read and consulted afterwards
	 * by warnPre32Mats; d_pre32InvalidReacs holds the rebuilt reactions, which are the instances
	 * the model graph ends up referencing.
	 */
	private Set<LiquidReaction> d_pre32InvalidReacs          =  null;
	
	// v42
	private List<ISignalSource> d_pre42SignalSources          =  null;
	/**
	 * Every signal source and sink read from a pre-42 stream, in read order;
	 * fixPre42SourceSinkRefs later uses them to restore pin back-references. Both stay null for
	 * newer streams.
	 */
	private List<ISignalSink> d_pre42SignalSinks              =  null;
	
	// v47
	private Set<Unit> d_obscurationUnits;
	
	
	/**
	 * Reads the header eagerly in the constructor. The version comes from the digits after the
	 * three-letter prefix, so PSM0029 yields 29, which takes the pre-30 branch with geometry-IO
	 * version 1 and an empty revision, while PSM0030 reads an int and a revision string next. A
	 * header whose last four bytes are not digits makes Integer.parseInt throw here.
	 */
	public EltaBexObjectInputStream(InputStream stream, Set<String> fileSystemTextures) throws IOException {
		super(stream);
		d_fileSystemTextures = fileSystemTextures;
		
		byte[] formatBuf = new byte[FORMAT_CODE.length];
		read(formatBuf);
		String formatCode = new String(formatBuf);
		d_version = Integer.parseInt(formatCode.substring(3));
		if (d_version < 30) {
			d_teciVersion = 1;
			d_revision = "";
		} else {
			d_teciVersion = readInt();
			try {
				d_revision = (String)readObject();
			}
			catch (ClassNotFoundException e) {
				assert false;
				d_revision = "";
			}
		}
		d_teciio = new TeciIO(d_teciVersion);
		// Without this call ObjectInputStream never invokes resolveObject, and none of the
		// per-object upgrades would run.
		enableResolveObject(true);
		
		// initialize legacy map
		d_classLookup = new TreeMap<>();
		// Must run after d_classLookup is assigned, since addLegClass fills it; resolveClass reads
		// it for every class descriptor in the model.
		initLegClasses();
	}
	
	/**
	 * Lets serialized classes ask which format they are being read from. Any other
	 * ObjectInputStream reports Integer.MAX_VALUE, so checks such as version < 29 are false and
	 * the data is treated as current.
	 */
	public static int getVersion(ObjectInputStream s) {
		if (s instanceof EltaBexObjectInputStream) return ((EltaBexObjectInputStream)s).getVersion();
		else return Integer.MAX_VALUE;
	}
	
	// the following version info will be accurate if the stream was created from a valid model
	public boolean canOpenVersion() {
		// Matches the lower bound readModel enforces. isNewer flags streams written by a format
		// later than CURR_VERSION, which resolveClass and resolveObject have no rules for.
		return d_version >= 21;
	}
	public boolean isNewer() {
		return d_version > EltaBexObjectInputStream.CURR_VERSION;
	}
	public String getRevision() {
		return d_revision;
	}
	public int getVersion() {
		return d_version;
	}
	
	// reading
	public Serialized readModel() throws IOException, ClassNotFoundException {
		// Entry point after construction. The legacy collections are created before readObject
		// because resolveObject fills them while the graph is being read; d_pre23MsrMap must
		// likewise exist before any pre-23 Measurement is resolved.
		System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n", d_version, d_teciVersion);
		if (d_version < 21) throw new IOException("["+getClass().getName()+"] Unsupported model version.");
		
		// legacy structures
		if (d_version < 23) constructPre23MsrMap();
		// Identity-based sets, so distinct but equal RefSpec or LiquidReaction instances are kept
		// apart and lookups match only the exact objects in the graph.
		if (d_version < 32) {
			d_pre32RefSpecs = new IdentityHashSet<>();
			d_pre32InvalidReacs = new IdentityHashSet<>();
		}
		if (d_version < 42) {
			d_pre42SignalSources = new ArrayList<>();
			d_pre42SignalSinks = new ArrayList<>();
		}
		
		// deserialize model
		Serialized model = (Serialized)readObject();
		// initSerFields runs first so that every manager updateData touches exists. fixSurfRefs
		// runs last so that it sees the predefined surfaces added by initMissingSurfs.
		initSerFields(model);
		updateData(model);
		fixSurfRefs(model);
		
		return model;
	}
	
	/**
	 * Keeps each object in a single group. mapParents lists, for every object under the
	 * obstruction tree, the groups that contain it in depth-first discovery order, and the object
	 * is removed from every group after the first. For example, an object found in groups A then B
	 * stays in A and is removed from B, which counts as one modified group.
	 */
	private void removeObjsFromInvalidGroups(Serialized ser) {
		Map<IPyroObject, List<Composite>> map = new HashMap<>();
		mapParents(ser.obstructions, map);
		Set<Composite> modified = new HashSet<>();
		for (Map.Entry<IPyroObject, List<Composite>> e : map.entrySet()) {
			if (e.getValue().size() > 1) {
				for (int i=1; i<e.getValue().size(); i++) {
					Composite comp = e.getValue().get(i);
					comp.remove(e.getKey());
					modified.add(comp);
				}
			}
		}
		// The count is of groups changed, not of objects removed.
		System.out.printf("Removed duplicate objects from %d groups.%n", modified.size());
	}
	
	/**
	 * Recurses into nested composites, so an object is recorded for every group at any depth that
	 * lists it directly; the contains check stops one group from being added twice for the same
	 * object.
	 */
	private static void mapParents(Composite comp, Map<IPyroObject, List<Composite>> map) {
		for (IPyroObject obj : comp.getMembers(IPyroObject.class)) {
			List<Composite> list = map.get(obj);
			if (list == null) {
				list = new ArrayList<>(2);
				map.put(obj, list);
			}
			if (!list.contains(comp)) list.add(comp);
			if (obj instanceof Composite) mapParents((Composite)obj, map);
		}
	}
	
	/**
	 * Fills in managers and fields that older streams lack or that later steps rebuild, so
	 * updateData can assume each is non-null.
	 */
	private void initSerFields(Serialized ser) {
		if (ser.controls == null) ser.controls = new ControlMgr();
		// Pre-29 control managers are discarded outright because createPre29Controls builds a
		// fresh one from the pin connections.
		if (d_version < 29) ser.controls = new ControlMgr();
		
		if (d_version < 31) {
			// Evacuation and zone structures are absent before version 31; the zone manager gets
			// its defaults, and the misc parameters are seeded from the surface manager, which
			// must therefore already be present.
			ser.zones = new ZoneMgr(); ser.zones.addDefaults();
			ser.zoneLeaks = new LeakMgr();
			ser.perss = new PersList();
			ser.exits = new ExitList();
			ser.evacs = new EvacList();
			ser.entrs = new EntrList();
			ser.evhos = new EvhoList();
			ser.corrs = new CorrList();
			ser.evsss = new EvssList();
			ser.doors = new DoorList();
			ser.simParams.getMisc().initEvacProps(ser.surfmgr);
		}
		
		if (ser.msrStats == null) ser.msrStats = new StatisticMgr();
		if (d_version < 36) ser.rastProps = new RasterizationOptions();
		if (d_version < 37) {
			// Pre-37 models get protection off with an empty hash rather than null.
			ser.d_protect = false;
			ser.d_protectPassHash = new byte[0];
		}
		
		if (d_version < 41) ser.hvacSystem = new HvacList();
		if (d_version < 42) ser.resultsArchive = new ResultsArchive();
		
		if (ser.lastFDSRun == null) ser.lastFDSRun = new FDSRun();
		
		// Runs here so that updateData and fixSurfRefs can look predefined surfaces up by name.
		initMissingSurfs(ser);
	}
	
	/**
	 * Order matters between the steps. fixPre42SourceSinkRefs restores the source and sink
	 * back-references that the pre-29 steps follow through getAttachedSource and getAttachedSink.
	 * fixPre29LowerTemp must correct units while the old control wiring is still connected, before
	 * createPre29Controls disconnects it.
	 */
	private void updateData(Serialized ser) {
		// after all required fields are initialized, update model data as necessary
		if (d_version < 25) {
			// A warning is raised only when a mass-flux quantity was among the rewritten
			// isosurfaces; other extra-species isosurfaces are converted silently.
			if (updatePre25ISOF(ser.isosurfaces)) {
				d_warnings.addWarning(new Warning(Intl.intl("Mass flux isosurface for extra species detected.\n"
						+"This value was stored with an incorrect unit type."), 
						Intl.intl("Value has been converted to the correct unit type.  "
						+"Please verify.")));  
			}
		}
		
		if (d_version < 42) fixPre42SourceSinkRefs();
		
		if (d_version < 27) updatePre27Stats(ser);
		
		if (d_version < 28) {
			removeV28DeprecatedQuantities(ser);
			ser.simParams.getFileOutput().convertPre28SpecToQuantity();
		}
		
		if (d_version < 29) {
			fixPre29LowerTemp(ser);
			ser.controls = createPre29Controls(ser);  // be sure lower temperatures get corrected before proceeding
		}
		
		// Uses the sets resolveObject filled during deserialization, which exist only for pre-32
		// streams, the same condition under which this runs.
		if (d_version < 32) warnPre32Mats(ser);
		
		if (d_version < 37) {
			moveDropsPerSecData(ser);
			fixPre37ZoneLeaks(ser);
		}
		
		if (d_version < 39) fixPre39DtInsert(ser);
		
		if (d_version < 40) fixPre40Defaults(ser);
		
		// Sorting comes after the pre-29 conversion has added controls, timers and device
		// variations, so those are sorted too.
		if (d_version < 43) sortManagers(ser);
		
		if (d_version < 47) fixPre47DisabledReactions(ser);
		
		if (d_version < 48) fixPre48TextureInfos(ser);
	}
	
	/**
	 * Gathers the warnings from every upgrade step; callers read it after readModel.
	 */
	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}
	
	
	/**
	 * Builds a throwaway SurfaceManager holding the predefined surfaces and copies in each one
	 * whose name the model lacks. A surface the model already has under that name, predefined or
	 * not, is left untouched.
	 */
	private void initMissingSurfs(Serialized ser) {
		// add predefined surfaces missing from the model
		SurfaceManager surfmgr = new SurfaceManager(); surfmgr.addPredefined();  
		
		for (Surface srf : surfmgr.flatten()) {
			if (!srf.isPredefined()) continue;
			
			Surface surf = ser.surfmgr.get(srf.getName());
			if (surf == null) ser.surfmgr.add(srf);
		}
	}
	
	/**
	 * Sets every disabled reaction enabled and issues one warning, only if at least one reaction
	 * changed.
	 */
	private void fixPre47DisabledReactions(Serialized ser) {
		boolean modified =  false;  // don't issue the warning unless some reactions are modified
		for (Reaction r : ser.reactions.flatten()) {
			if (!r.isEnabled()) {
				modified =  true;
				r.setEnabled(true);
			}
		}
		if (modified) {
			String problem =  Intl.intl("Reactions can no longer be disabled - they "
										+"can only be made \"active\" and \"inactive.\"");
			String solution =  Intl.intl("Re-enabled all reactions.");
			getWarnings().addWarning(new Warning(problem, solution));
		}
	}
	
	/**
	 * A surface keeps its texture if the ID is found either among the model's textures or in
	 * d_fileSystemTextures. Otherwise the texture is dropped, with one warning per surface naming
	 * the surface and the ID.
	 */
	private void fixPre48TextureInfos(Serialized ser) {
		TextureInfo info;
		for (Surface srf : ser.surfmgr.flatten()) {
			info =  srf.getTextureInfo();
			if (info != null) {
				if (ser.textures.getTexture(info.getTexID()) == null  &&  !d_fileSystemTextures.contains(info.getTexID())) {
					srf.setTexture(null);
					String problem =  String.format(Intl.intl("Could not find texture for surface, %1$s: "
																								+"%2$s"), srf.getName(), info.getTexID());
					String solution =  Intl.intl("Removed texture from surface.");
					getWarnings().addWarning(new Warning(problem, solution));
				}
			}
		}
	}
	
	/**
	 * The spray model loop must run before the particle loop. Both read the same GenericPartDesc
	 * objects, and once the particle loop writes -1 into d_dropsPerSec, the spray models would
	 * copy that instead of the stored rate. The field is final, so it is overwritten through
	 * Util.assignFinalField, and a failure is only printed so loading continues.
	 */
	private void moveDropsPerSecData(Serialized ser) {
		for (SprayModel mod : ser.sprayModels.flatten()) {
			IParticleDesc desc =  mod.getParticle().getDescription();
			if (desc instanceof GenericPartDesc) {
				mod.setDropsPerSecond(((GenericPartDesc)desc).d_dropsPerSec);
			}
		}
		
		for (Particle part : ser.particles.flatten()) {
			IParticleDesc desc =  part.getDescription();
			if (desc instanceof GenericPartDesc) {
				GenericPartDesc g =  (GenericPartDesc)desc;
				try {
					Util.assignFinalField(g, "d_dropsPerSec", -1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A leak is kept only if both of its zones are the very instances the zone manager holds under
	 * their names. A leak pointing at a copy, or at a name the manager no longer has (get returns
	 * null), is removed without a warning; removal is deferred to after the loop.
	 */
	private void fixPre37ZoneLeaks(Serialized ser) {
		ArrayList<Leak> badLeaks = new ArrayList<>();
		for (Leak leak : ser.zoneLeaks.flatten()) {
			Zone z1 =  ser.zones.get(leak.zone1.getName());
			Zone z2 =  ser.zones.get(leak.zone2.getName());
			if (z1 != leak.zone1 || z2 != leak.zone2) {
				badLeaks.add(leak);
			}
		}
		ser.zoneLeaks.removeAll(badLeaks);
	}
	
	/**
	 * Copies each particle's output insertion interval into the particle injection of outflow
	 * surfaces and into spray models that have a particle. The injection's field is final, so it
	 * is set by reflection; errors are printed and skipped.
	 */
	private void fixPre39DtInsert(Serialized ser) {
		for (Surface surf : ser.surfmgr.flatten()) {
			ISurfDesc desc =  surf.getSurfDesc();
			if (desc instanceof AOutFlowSurfDesc) {
				AOutFlowSurfDesc afsd =  (AOutFlowSurfDesc)desc;
				if (afsd.d_partInj != null) {
					Particle part =  afsd.d_partInj.getParticle();
					try {
						Util.assignFinalField(afsd.d_partInj, "d_dtInsert", part.getDescription().getOutput().d_dtInsert);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		for (SprayModel mod : ser.sprayModels.flatten()) {
			Particle part =  mod.getParticle();
			if (part != null) mod.setDtInsert(part.getDescription().getOutput().d_dtInsert);
		}
	}
	
	private void fixPre40Defaults(Serialized ser) {
		for (Particle part : ser.particles.flatten()) {
			IParticleDesc desc =  part.getDescription();
			Output out =  desc.getOutput();
			// A value of -1 marks a sampling factor the old stream never set: massless particles
			// default to 1 and others to 10. Output is replaced rather than edited, and setOutput
			// returns a new description that must be stored back on the particle.
			if (out.d_samplingFactor == -1) {
				int samplingFactor =   part.isMassless() ? 1 : 10;
				desc =  desc.setOutput(new Output(out.d_age, samplingFactor));
				part.setDescription(desc);
			}
		}
	}
	
	/**
	 * Sorts the members of groups found by a deep walk over PyroMod's members. Groups whose type
	 * is FDSObject, Grid or a supertype of either keep their stored order, as do groups whose type
	 * is not an INamed type.
	 */
	private void sortManagers(Serialized ser) {
		List<Composite> grps = new ArrayList<>(Hierarchy.flatten(PyroMod.getMembers(ser, /*deep*/ true), Composite.class));
		for (Composite grp : grps) {
			Class type =  grp.getType();
			if (!type.isAssignableFrom(FDSObject.class)  &&  !type.isAssignableFrom(Grid.class)) {
				if (INamed.class.isAssignableFrom(type)) {
					List<?> members =  Util.sort(grp.getMembers());
					grp.reorder(members);
				}
			}
		}
	}
	
	/**
	 * Corrects the unit system of comparisons fed by a layer measurer's lower-temperature output,
	 * walking upstream from the input pin of each FDS object and nozzle.
	 */
	private void fixPre29LowerTemp(Serialized ser) {
		List<FDSObject> fdsobjs =  ser.obstructions.flatten(FDSObject.class);
		for (FDSObject obj : fdsobjs) {
			fixPre29LowerTemp(obj.getInputPin());
		}
		
		List<Nozzle> nozzles =  ser.devices.flatten(Nozzle.class);
		for (Nozzle nozzle : nozzles) {
			fixPre29LowerTemp(nozzle.getInputPin());
		}
	}
	
	/**
	 * Walks upstream recursively: getConnections on an input pin yields the output pins feeding
	 * it, and any source that is itself a sink is explored in turn. A comparison qualifies only
	 * when its single input is the pin of a LayerMeasurer's lower-temperature info. If its
	 * threshold unit equals the SI or English length unit, its input units are switched to that
	 * unit system.
	 */
	private void fixPre29LowerTemp(IInPin dest) {
		Unit lTmpSIUS =  SIUS.getInstance().getLengthUnit();
		Unit lTmpEnglish =  EnglishUS.getInstance().getLengthUnit();
		IOutPin p;
		boolean foundLTemp;
		for (Iterator<IOutPin> itr = dest.getConnections().iterator(); itr.hasNext(); ) {
			p =   itr.next();
			
			// make sure source truly is a LayerMeasurer for the Lower Temperature pin
			foundLTemp =  false;
			if (p.getAttachedSource() instanceof ISignalSink) {
				ISignalSink src =  (ISignalSink)p.getAttachedSource();
				// A source with several inputs is never treated as driven by lower temperature.
				if (src.getInputPin().getConnections().size() == 1) {
					ISignalSource s =  (ISignalSource)src.getInputPin().getConnectedSources().iterator().next();
					if (s instanceof LayerMeasurer) {
						LayerMeasurer lvl =  (LayerMeasurer)s;
						MeasureOutInfo msr =  lvl.getLowerTempInfo();
						if (msr.getPin() == src.getInputPin().getConnections().iterator().next()) {
							foundLTemp =  true;
						}
					}
				}
			}
			
			if (p.getAttachedSource() instanceof ADblCompareOp  &&  foundLTemp) {
				ADblCompareOp op =  (ADblCompareOp)p.getAttachedSource();
				IDoubleInPin pin =  (IDoubleInPin)op.getInputPin();
				if (op.getN().getUnit().equals(lTmpSIUS)) pin.changeInputUnits(SIUS.getInstance());
				else if (op.getN().getUnit().equals(lTmpEnglish)) pin.changeInputUnits(EnglishUS.getInstance());
			}
			else if (p.getAttachedSource() instanceof CustomCtrl  &&  foundLTemp) {
				CustomCtrl ctrl =  (CustomCtrl)p.getAttachedSource();
				if (ctrl.getTripValues().size() >= 1) {
					IDoubleInPin pin =  (IDoubleInPin)ctrl.getInputPin();
					
					// Only the first trip value's unit decides; custom controls with no trip
					// values are left alone.
					Unit unit =  ((UnitDouble)ctrl.getTripValues().first()).getUnit();
					if (unit.equals(lTmpSIUS)) pin.changeInputUnits(SIUS.getInstance());
					else if (unit.equals(lTmpEnglish)) pin.changeInputUnits(EnglishUS.getInstance());
				}
			}
			
			// investigate further down the line
			if (p.getAttachedSource() instanceof ISignalSink) {
				// Runs whether or not a fix was applied, so comparisons further upstream are also
				// checked.
				fixPre29LowerTemp(((ISignalSink)p.getAttachedSource()).getInputPin());
			}
		}
	}
	
	/**
	 * Rebuilds pre-29 control logic in four passes. wrapPre29Devices finds comparisons fed
	 * directly by measurers, unwrapPre29Device turns them into device alarms or timers,
	 * disconnectControls detaches every FDS object and nozzle from its drivers while remembering
	 * them, and convertPre29Controls simplifies AND/OR trees of latched devices. Each remaining
	 * driving pin then gets one ControlBridge named from CTRL, whose output feeds all the sinks
	 * that pin used to feed.
	 */
	@SuppressWarnings("unchecked")
	private ControlMgr createPre29Controls(Serialized ser) {
		// get all FDS objects and nozzles from the model
		List<ISignalSink> sinks = new ArrayList<>(ser.obstructions.flatten(FDSObject.class));
		sinks.addAll(ser.devices.flatten(Nozzle.class));
		
		// Keyed by identity, so each measurer gets exactly one wrapper however many comparisons
		// read it.
		Map<IDevice, Pre29DevcWrapper> devcWraps =  new IdentityHashMap<>();
		for (ISignalSink s : (List<ISignalSink>)sinks) {
			wrapPre29Devices(devcWraps, s.getInputPin(), null);
		}
		
		boolean foundDevices =  false;
		if (!devcWraps.isEmpty()) {
			System.out.println("Converted control logic to the new control system.");
			foundDevices =  true;
		}
		
		// devc wraps
		if (foundDevices) {
			for (Pre29DevcWrapper wrap : devcWraps.values()) {
				unwrapPre29Device(ser, wrap);
			}
		}
		
		// controls
		Map<IOutPin, List<IInPin>> ctrlMap =  new LinkedHashMap<>();  // keeps the order in which the controls were found
		disconnectControls(sinks, ctrlMap);
		// Gate simplification is only tried when some comparison became a device alarm, since
		// convertPre29Control accepts only inputs that trace back to devices.
		if (foundDevices) ctrlMap =  convertPre29Controls(ctrlMap);
		ControlMgr ctrlmgr = new ControlMgr();
		for (Map.Entry<IOutPin, List<IInPin>> e : ctrlMap.entrySet()) {
			ControlBridge bridge =  new ControlBridge(Intl.intl("CTRL"));
			// autoRename makes the bridge name unique within ctrlmgr before the bridge is added.
			eltabex.legacy_2012_1.domain.managers.Util.autoRename(ctrlmgr, bridge);
			bridge.getInputPin().connect(e.getKey());
			IOutPin outPin =  bridge.getOutputPins().get(0);
			for (IInPin pin : e.getValue()) {
				pin.connect(outPin);
			}
			ctrlmgr.add(bridge);
		}
		
		return ctrlmgr;
	}
	
	/**
	 * Records, per measurer and per measurement, every distinct alarm setting found in the wiring
	 * upstream of dest. A CustomCtrl with exactly one trip value, or any double comparison, counts
	 * when its single input is an output pin of an IMeasurer. Its AlarmInfo groups a
	 * PinReplacement saying which input pin must move from the control's output to the new alarm
	 * pin. Anything else that is a sink is searched further upstream, with dest passed as parent
	 * when the step crosses a LatchCtrl.
	 */
	private static void wrapPre29Devices(Map<IDevice, Pre29DevcWrapper> devcWraps, 
										IInPin dest, IInPin parent) {
		boolean isLatched =  false;
		IControl ctrl;
		IOutPin outPin, msrPin;
		AlarmInfo info;
		IMeasurer dev;
		Pre29DevcWrapper wrap;
		List<PinReplacement> alarmInfoPinReplacements;
		IInPin pin;
		for (Iterator<IOutPin> itr = dest.getConnections().iterator(); itr.hasNext(); ) {
			outPin =   itr.next();
			
			ctrl =  null;
			info =  null;
			if (outPin.getAttachedSource() instanceof CustomCtrl) {
				CustomCtrl c =  (CustomCtrl)outPin.getAttachedSource();
				if (c.getTripValues().size() == 1) {
					ctrl =  c;
					info = new AlarmInfo(c.getTripValues().iterator().next(), 
										TripFlags.toFlags(isLatched, c.getInitialState()));
				}
			}
			else if (outPin.getAttachedSource() instanceof ADblCompareOp) {
				ADblCompareOp c =  (ADblCompareOp)outPin.getAttachedSource();
				boolean lessThan =  c instanceof DblLessThanOp;
				ctrl =  c;
				// The AlarmInfo key combines the setpoint with flags built from the latch state
				// and, for comparisons, whether the operator is less-than.
				info = new AlarmInfo(c.getN(), TripFlags.toFlags(isLatched, lessThan));
			}
			
			dev =  null;
			msrPin =  null;
			if (ctrl != null  &&  info != null  &&  ctrl.getInputPin().getConnections().size() == 1) {
				msrPin =  (IOutPin)ctrl.getInputPin().getConnections().iterator().next();
				if (msrPin.getAttachedSource() instanceof IMeasurer) dev =  (IMeasurer)msrPin.getAttachedSource();
			}
			
			if (dev != null  &&  msrPin != null) {
				wrap =  devcWraps.get(dev);
				if (wrap == null) {
					wrap = new Pre29DevcWrapper(dev);
					devcWraps.put(dev, wrap);
				}
				
				int ord, i;
				ord =  -1;
				// Finds which measurement of the device the comparison reads by matching output
				// pins; the assert covers a pin owned by no measurement.
				for (i=0; i<dev.getNumMeasurements(); i++) {
					if (dev.getMsrInfo(i).getPin() == msrPin) {
						ord =  i;
						break;
					}
				}
				assert ord != -1;
				
				// AlarmInfo is a HashMap key, so comparisons with equal setpoint and flags on the
				// same measurement share one list and later one alarm pin.
				alarmInfoPinReplacements =  wrap.alarmMaps[ord].get(info);
				if (alarmInfoPinReplacements == null) {
					alarmInfoPinReplacements = new ArrayList<>();
					wrap.alarmMaps[ord].put(info, alarmInfoPinReplacements);
				}
				
				pin =  isLatched ? parent : dest;
				outPin =  isLatched ? (IOutPin)((LatchCtrl)dest.getAttachedSink()).getOutputPins().get(0)
							: (IOutPin)ctrl.getOutputPins().get(0);
				alarmInfoPinReplacements.add(new PinReplacement(outPin, pin));
			}
			else if (outPin.getAttachedSource() instanceof ISignalSink) {  // else investigate further along the line
				// Passing dest as parent when the next hop is a LatchCtrl is how a latched branch
				// keeps the input pin below the latch.
				wrapPre29Devices(devcWraps, ((ISignalSink)outPin.getAttachedSource()).getInputPin(),
						outPin.getAttachedSource() instanceof LatchCtrl ? dest : null);
			}
		}
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	private static void unwrapPre29Device(Serialized ser, Pre29DevcWrapper wrap) {
		List<IMeasurer> devVariations =  new ArrayList<>();
		if (wrap.devc instanceof Clock) {
			assert wrap.alarmMaps.length == 1;
			for (Map.Entry<AlarmInfo, List<PinReplacement>> e : wrap.alarmMaps[0].entrySet()) {
				AlarmInfo info =   e.getKey();
				List<PinReplacement> pins =  e.getValue();
				Timer timer = new Timer(info.setpoint, TripFlags.initiallyOn(info.tripFlags));  // convert to a timer
				eltabex.legacy_2012_1.domain.managers.Util.autoRename(ser.devices, timer);
				ser.devices.add(timer);
				IOutPin outPin =  (IOutPin)timer.getOutputPins().get(0);
				for (PinReplacement pin : pins) {
					pin.v2.disconnect(pin.v1);
					pin.v2.connect(outPin);
				}
			}
			return;
		}
		
		// for non-Clock devices, create device variations with alarm info as necessary
		devVariations.add(wrap.devc);
		
		int j;
		IMeasurer devcVar;
		for (int i=0; i<wrap.alarmMaps.length; i++) {
			j =  0;
			for (Map.Entry<AlarmInfo, List<PinReplacement>> e : wrap.alarmMaps[i].entrySet()) {
				// Variation j carries the j-th distinct alarm of every measurement, so a clone is
				// made only when a measurement has more alarms than there are variations. For
				// example, one measurement with alarms A and B gives the original A and one clone
				// B, and if a second measurement has three alarms, a second clone takes the third.
				// HashMap iteration order decides which alarm lands on the original.
				if (j >= devVariations.size()) {
					devcVar =   (IMeasurer)wrap.devc.clone();
					
					// remove all alarm info from the variation
					for (int k=0; k<devcVar.getNumMeasurements(); k++) {
						// Clones start with no alarms, so they do not duplicate the original's
						// alarm pins; only the alarms assigned below are set on them.
						devcVar.getMsrInfo(k).setAlarmInfo(null);
					}
					
					// add new variation to model and devVariations list
					eltabex.legacy_2012_1.domain.managers.Util.autoRename(ser.devices, devcVar);
					ser.devices.add(devcVar);
					devVariations.add(devcVar);
				}
				devcVar = devVariations.get(j++);
				AlarmInfo info =  e.getKey();
				List<PinReplacement> pins =  e.getValue();
				MeasureOutInfo msr =  devcVar.getMsrInfo(i);
				msr.setAlarmInfo(info);
				LogicOutPin alarmPin =  msr.getAlarmPin();
				
				// fix connections
				for (PinReplacement pin : pins) {
					// Each PinReplacement moves its input pin (v2) off the old control output (v1)
					// and onto the alarm pin.
					pin.v2.disconnect(pin.v1);
					pin.v2.connect(alarmPin);
				}
			}
		}
	}
	
	/**
	 * Records, for every output pin driving any of the given sinks, which sink input pins it
	 * drove, in LinkedHashMap insertion order, and then cuts all of those connections with
	 * disconnectAll. An output pin that fed several sinks stays a single key with several pins.
	 */
	private static void disconnectControls(Collection<? extends ISignalSink> controls, 
											Map<IOutPin, List<IInPin>> ctrlMap) {
		for (ISignalSink ctrl : controls) {
			for (IOutPin outPin : ctrl.getInputPin().getConnections()) {
				List<IInPin> destPins =  ctrlMap.get(outPin);
				if (destPins == null) {
					destPins = new ArrayList<>(1);
					ctrlMap.put(outPin, destPins);
				}
				destPins.add(ctrl.getInputPin());
			}
			
			// disconnect all pins
			ctrl.getInputPin().disconnectAll();
		}
	}
	
	/**
	 * Maps each driving pin through convertPre29Control. When two original pins convert to the
	 * same result, their sink lists merge under one key, so those sinks end up sharing a bridge;
	 * keys keep the original encounter order.
	 */
	private Map<IOutPin, List<IInPin>> convertPre29Controls(Map<IOutPin, List<IInPin>> ctrlMap) {
		Map<IOutPin, List<IInPin>> newMap =  new LinkedHashMap<>(ctrlMap.size());
		List<IInPin> oldList;
		for (Map.Entry<IOutPin, List<IInPin>> e : ctrlMap.entrySet()) {
			IOutPin ctrlNew =  convertPre29Control(e.getKey());
			oldList =  newMap.get(ctrlNew);
			if (oldList != null) oldList.addAll(e.getValue());
			else newMap.put(ctrlNew, e.getValue());
		}
		
		return newMap;
	}
	
	
	/**
	 * Tries to rewrite an AND or OR whose inputs are each a latched device, optionally wrapped in
	 * NOT and a time delay, into one gate over the devices followed by a single latch, an optional
	 * delay and an optional NOT. Anything else comes back unchanged. For example,
	 * OR(NOT(LATCH(d1)), NOT(LATCH(d2))) has nots equal to the input count, so the operator flips
	 * to AND and the result is NOT(LATCH(AND(d1, d2))).
	 */
	@SuppressWarnings("unchecked")
	private IOutPin convertPre29Control(IOutPin ctrl) {
		// determine operator
		boolean isAND =  false;
		if (ctrl.getAttachedSource() instanceof AndOp) {
			isAND =  true;
		}
		else if (!(ctrl.getAttachedSource() instanceof OrOp)) {
			return ctrl;  // not an AND or OR operator, so cop-out
		}
		
		// gather list of unique input sources
		Set<IOutPin> srcs =  (Set<IOutPin>)((IControl) ctrl.getAttachedSource()).getInputPin().getConnections();
		if (srcs.size() <= 1) return ctrl;  // a single input needs no conversion
		
		List<IOutPin> validSrcs =  new ArrayList<>(srcs.size());
		int nots, latches, timeDelays;
		UnitDouble timeDelay;
		nots =  0; latches = 0; timeDelays = 0;
		timeDelay = null;
		// Each input is peeled from the outside in, in a fixed order: a single-input NOT, then a
		// single-input time delay matching the first delay seen, then a single-input latch. A NOT
		// or delay found below the latch is not peeled.
		for (IOutPin src : srcs) {
			// track "not"
			if (src.getAttachedSource() instanceof NotOp  &&
					((NotOp)src.getAttachedSource()).getInputPin().getConnections().size() == 1) {
				nots++;
				src = (IOutPin)((NotOp)src.getAttachedSource()).getInputPin().getConnections().iterator().next();
			}
			
			// track "time delay"
			if (src.getAttachedSource() instanceof TimeDelayCtrl  &&  
							(timeDelay == null  ||  
							 timeDelay.equals(((TimeDelayCtrl)src.getAttachedSource()).getTimeDelay()))  &&  
							((TimeDelayCtrl)src.getAttachedSource()).getInputPin().getConnections().size() == 1) {
				timeDelays++;
				TimeDelayCtrl delay =  (TimeDelayCtrl)src.getAttachedSource();
				timeDelay =  delay.getTimeDelay();
				src =  (IOutPin)delay.getInputPin().getConnections().iterator().next();
			}
			
			// track the presence of latches
			if (src.getAttachedSource() instanceof LatchCtrl  &&  
						((LatchCtrl)src.getAttachedSource()).getInputPin().getConnections().size() == 1) {
				latches++;
				src = (IOutPin)((LatchCtrl)src.getAttachedSource()).getInputPin().getConnections().iterator().next();
			}
			
			// ignore timers (the device is unnecessary)
			if (src.getAttachedSource() instanceof IDevice  &&  !(src.getAttachedSource() instanceof Timer)) {
				// Timers and non-devices are not added, which leaves validSrcs shorter than srcs
				// and rejects the conversion below.
				validSrcs.add(src);
			}
		}
		
		// every input must be a latched device, and nots and time delays must apply to all inputs or none
		if (latches != srcs.size()  ||  
				validSrcs.size() != srcs.size()  ||  
				(!(nots == 0 || nots == srcs.size()))  ||   // nots must all match up
				(!(timeDelays == 0 || timeDelays == srcs.size()))) {  // timeDelays must all match up
			// Mixed inputs, for example one negated and one plain, return the original pin so the
			// old logic is preserved.
			return ctrl;
		}
		
		// conversion is valid
		
		// new gate logic
		ALogicOp gate;
		// Negating every input swaps AND and OR, matching the single NOT applied after the latch.
		if (nots > 0) isAND =  !isAND;
		gate =  isAND ? new AndOp() : new OrOp();
		
		// gate inputs
		for (IOutPin src : validSrcs) gate.getInputPin().connect(src);
		
		IOutPin gateOut =  gate.getOutputPins().get(0);
		
		// new latch
		LatchCtrl latch = new LatchCtrl();
		latch.getInputPin().connect(gateOut);
		IOutPin newCtrl =  latch.getOutputPins().get(0);
		
		// new time delay
		if (timeDelays > 0  &&  timeDelay.getValueNoUnit() != 0) {
			// Reached only for a nonzero delay; inputs whose shared delay is zero simply lose it.
			TimeDelayCtrl delay = new TimeDelayCtrl(timeDelay);
			delay.getInputPin().connect(newCtrl);
			newCtrl =  delay.getOutputPins().get(0);
		}
		
		// new not
		if (nots > 0) {
			NotOp not = new NotOp();
			not.getInputPin().connect(newCtrl);
			newCtrl =  not.getOutputPins().get(0);
		}
		
		return newCtrl;
	}
	
	/**
	 * Only warns; materials are not changed. The first pass flags solid materials with a reaction
	 * whose rate spec was recorded as a reference spec during deserialization, and the second
	 * flags liquid materials whose reaction resolveObject rebuilt with a zero heat value.
	 */
	@SuppressWarnings("unchecked")
	private void warnPre32Mats(Serialized ser) {
		List<Material> mats;
		
		// check materials using reaction reference rates
		mats =  new ArrayList<>();
		for (Material mat : ser.matmgr.flatten()) {
			if (usesOldSpec(mat)) mats.add(mat);
		}
		if (!mats.isEmpty()) {
			String solution =  Intl.intl("No action taken.  Please review the material.");
			for (Material mat : mats) {
				String cause =  String.format(Intl.intl("Material %s: reaction reference rates are no longer supported starting in FDS 5.4.0."), 
							mat.getName());
				d_warnings.addWarning(new Warning(cause, solution));
			}
		}
		
		// check liquid materials without a heat of vaporization
		mats =  new ArrayList<>();
		for (Material mat : ser.matmgr.flatten()) {
			if (mat.getPyrolysis() instanceof LiquidPyrolysis) {
				LiquidPyrolysis liq =  (LiquidPyrolysis)mat.getPyrolysis();
				// The identity lookup matches because the rebuilt LiquidReaction is what
				// resolveObject returned, so the pyrolysis holds that exact instance.
				if (d_pre32InvalidReacs.contains(liq.d_reaction)) mats.add(mat);
			}
		}
		if (!mats.isEmpty()) {
			// The stated value is formatted from the same zero UnitDouble that resolveObject
			// assigned.
			String solution =  String.format(Intl.intl("Assigned a heat of vaporization of %s."), 
								Global.format(SIUS.newud(0.0, 46)));
			for (Material mat : mats) {
				String cause =  String.format(Intl.intl("Material %s: liquid materials must specify a heat of vaporization starting with FDS 5.4.0."), 
						mat.getName());
				d_warnings.addWarning(new Warning(cause, solution));
			}
		}
	}
	
	private boolean usesOldSpec(Material m) {
		if (m.getPyrolysis() instanceof SolidPyrolysis) {
			SolidPyrolysis pyr =  (SolidPyrolysis)m.getPyrolysis();
			for (SolidReaction r : pyr.getReactions()) {
				// One recorded spec among a material's reactions is enough to flag the material.
				if (d_pre32RefSpecs.contains(r.d_rate.d_spec)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Makes each obstruction and vent point at the surface instance its manager holds under that
	 * surface's name. A same-named but different instance is swapped for the registered one and
	 * counted. When the manager lacks the name, the referenced surface itself is added, so a later
	 * object using the same instance finds it registered and needs no change. Added surfaces are
	 * listed in one warning, while the count of swapped references only goes to standard error.
	 */
	private void fixSurfRefs(Serialized ser) {
		List<Surface> addedSurfs =  new ArrayList<>();
		
		// find and fix invalid surface references
		int count = 0;
		for (FDSObject o : ser.obstructions.flatten(FDSObject.class)) {
			if (o instanceof IObstruction) {
				int numFixed = 0;
				IObstruction obs = (IObstruction)o;
				Surface[] srfs = obs.getSurfaces();
				for (int i=0; i<srfs.length; i++) {
					Surface srf = srfs[i];
					
					// check the validity of the reference
					Surface targ =  ser.surfmgr.get(srf.getName());
					if (targ == null) {
						// the referenced surface was not found in the surface list
						ser.surfmgr.add(srf);
						addedSurfs.add(srf);
					} else if (srf != targ) {
						// the referenced surface was found
						srfs[i] = targ;
						numFixed++;
					}
				}
				// setSurfaces is called only when something changed, with the same array edited in
				// place.
				if (numFixed > 0) obs.setSurfaces(srfs);
				count += numFixed;
			} else if (o instanceof Vent) {
				Vent vnt = (Vent)o;
				Surface srf =  vnt.getSurface(), targ;
				
				// check the validity of the reference
				targ =  ser.surfmgr.get(srf.getName());
				if (targ == null) {
					// .. not found
					ser.surfmgr.add(srf);
					addedSurfs.add(srf);
				} else if (srf != targ) {
					// .. found
					vnt.setSurface(targ);
					count++;
				}
			}
		}
		if (count > 0) System.err.println("Fixed "+count+" invalid surface references.");
		
		// report added surfaces (if any) with a warning
		if (!addedSurfs.isEmpty()) {
			String srfStr = "";
			for (int i=0; i<addedSurfs.size(); i++) {
				if (i > 0) srfStr += ", ";
				srfStr += addedSurfs.get(i).getName();
			}
			String cause = String.format(Intl.intl("Found %d surface(s) missing from the model: %s"), addedSurfs.size(), srfStr);
			String problem = Intl.intl("Added extra surfaces to the model.");
			d_warnings.addWarning(new Warning(cause, problem));
		}
	}
	
	
	
	private void constructPre23MsrMap() {
		d_pre23MsrMap = new HashMap<>();
		// Labels pass through Intl.intl so they match the localized descriptions of pre-23
		// Measurement objects that resolveObject looks up. Several labels map to equal quantities,
		// such as Carbon Dioxide and Carbon Dioxide Concentration.
		addPre23Msr(Intl.intl("Absorption Coefficient"), Quantity.ABSORPTION_COEFFICIENT);
		addPre23Msr(Intl.intl("Carbon Dioxide Concentration"), ExSpecList.MixFrac.CARBON_DIOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Carbon Dioxide"), ExSpecList.MixFrac.CARBON_DIOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Carbon Monoxide Concentration"), ExSpecList.MixFrac.CARBON_MONOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Carbon Monoxide"), ExSpecList.MixFrac.CARBON_MONOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Density"), Quantity.DENSITY);
		addPre23Msr(Intl.intl("Divergence"), Quantity.DIVERGENCE);
		addPre23Msr(Intl.intl("Extinction Coefficient"), Quantity.EXTINCTION_COEFFICIENT);
		addPre23Msr(Intl.intl("Fuel Concentration"), ExSpecList.MixFrac.FUEL.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Fuel"), ExSpecList.MixFrac.FUEL.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("H"), Quantity.H);
		addPre23Msr(Intl.intl("Heat Release Rate per Unit Volume"), Quantity.HRRPUV);
		addPre23Msr(Intl.intl("Hydrogen Concentration"), ExSpecList.MixFrac.HYDROGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Hydrogen"), ExSpecList.MixFrac.HYDROGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Mixture Fraction"), Quantity.MIXTURE_FRACTION);
		addPre23Msr(Intl.intl("Nitrogen Concentration"), ExSpecList.MixFrac.NITROGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Nitrogen"), ExSpecList.MixFrac.NITROGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Other Concentration"), ExSpecList.MixFrac.OTHER.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Oxygen Concentration"), ExSpecList.MixFrac.OXYGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Oxygen"), ExSpecList.MixFrac.OXYGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Oxygen Mass Fraction"), ExSpecList.MixFrac.OXYGEN.spec, Quantity.SPEC_MASS_FRACTION);
		addPre23Msr(Intl.intl("Pressure"), Quantity.PRESSURE);
		addPre23Msr(Intl.intl("Radiant Intensity"), Quantity.RADIANT_INTENSITY);
		addPre23Msr(Intl.intl("Soot Concentration"), ExSpecList.MixFrac.SOOT.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Soot"), ExSpecList.MixFrac.SOOT.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Soot Volume Fraction"), ExSpecList.MixFrac.SOOT.spec, Quantity.SPEC_VOLUME_FRACTION);
		addPre23Msr(Intl.intl("Soot Density"), ExSpecList.MixFrac.SOOT.spec, Quantity.SPEC_DENSITY);
		addPre23Msr(Intl.intl("Temperature"), Quantity.TEMPERATURE);
		addPre23Msr(Intl.intl("Thermocouple"), Quantity.THERMOCOUPLE);
		addPre23Msr(Intl.intl("U-Velocity"), Quantity.U_VELOCITY);
		addPre23Msr(Intl.intl("V-Velocity"), Quantity.V_VELOCITY);
		addPre23Msr(Intl.intl("W-Velocity"), Quantity.W_VELOCITY);
		addPre23Msr(Intl.intl("Velocity"), Quantity.VELOCITY);
		addPre23Msr(Intl.intl("Viscosity"), Quantity.VISCOSITY);
		addPre23Msr(Intl.intl("Visibility"), Quantity.VISIBILITY);
		addPre23Msr(Intl.intl("Water Vapor"), ExSpecList.MixFrac.WATER_VAPOR.spec, Quantity.SPEC_VOLUME_FRACTION);
		
		addPre23Msr(Intl.intl("Adiabatic Surface Temperature"), Quantity.ADIABATIC_SURFACE_TEMPERATURE);
		addPre23Msr(Intl.intl("Back Wall Temperature"), Quantity.BACK_WALL_TEMPERATURE);
		addPre23Msr(Intl.intl("Burning Rate"), Quantity.BURNING_RATE);
		addPre23Msr(Intl.intl("Convective Flux"), Quantity.CONVECTIVE_FLUX);
		addPre23Msr(Intl.intl("Gas Temperature"), Quantity.GAS_TEMPERATURE);
		addPre23Msr(Intl.intl("Gauge Heat Flux"), Quantity.GAUGE_HEAT_FLUX);
		addPre23Msr(Intl.intl("Heat Flux"), Quantity.HEAT_FLUX);
		addPre23Msr(Intl.intl("Heat Transfer Coefficient"), Quantity.HEAT_TRANSFER_COEFFICIENT);
		addPre23Msr(Intl.intl("Incident Heat Flux"), Quantity.INCIDENT_HEAT_FLUX);
		addPre23Msr(Intl.intl("Inside Wall Temperature"), Quantity.INSIDE_WALL_TEMPERATURE);
		addPre23Msr(Intl.intl("Mass Loss"), Quantity.MASS_LOSS);
		addPre23Msr(Intl.intl("Normal Velocity"), Quantity.NORMAL_VELOCITY);
		addPre23Msr(Intl.intl("Pressure Coefficient"), Quantity.PRESSURE_COEFFICIENT);
		addPre23Msr(Intl.intl("Radiative Flux"), Quantity.RADIATIVE_FLUX);
		addPre23Msr(Intl.intl("Radiometer"), Quantity.RADIOMETER);
		addPre23Msr(Intl.intl("Wall Temperature"), Quantity.WALL_TEMPERATURE);
		addPre23Msr(Intl.intl("Wall Thickness"), Quantity.WALL_THICKNESS);
		
		addPre23Msr(Intl.intl("Heat Flow"), Quantity.HEAT_FLOW);
		addPre23Msr(Intl.intl("Heat Release Rate"), Quantity.HRR);
		addPre23Msr(Intl.intl("Mass Flow"), Quantity.MASS_FLOW);
		addPre23Msr(Intl.intl("Volume Flow"), Quantity.VOLUME_FLOW);
		
		addPre23Msr(Intl.intl("Layer Height"), Quantity.LAYER_HEIGHT);
		addPre23Msr(Intl.intl("Lower Temperature"), Quantity.LOWER_TEMPERATURE);
		addPre23Msr(Intl.intl("Path Obscuration"), Quantity.PATH_OBSCURATION);
		addPre23Msr(Intl.intl("Upper Temperature"), Quantity.UPPER_TEMPERATURE);
		
		addPre23Msr(Intl.intl("Time"), Quantity.TIME);
		addPre23Msr(Intl.intl("Aspiration"), Quantity.ASPIRATION);
	}
	
	private void addPre23Msr(String label, IPyroObject context, Quantity q) {
		// Creates the quantity bound to a context object, here an extra species.
		d_pre23MsrMap.put(label, q.create(context));
	}
	private void addPre23Msr(String label, Quantity q) {
		d_pre23MsrMap.put(label, q.create());
	}
	
	/**
	 * Keeps each contour's number but rebuilds it with the quantity's own unit type, and only for
	 * quantities whose first required type is an ExSpec. For example, a stored contour of 0.5
	 * becomes 0.5 in the SIUS unit for q.unitType; no conversion factor is applied. Isosurfaces
	 * without contours are left as they are.
	 */
	private boolean updatePre25ISOF(IsosurfaceMgr isofmgr) {
		// re-create the contour values of extra species isosurfaces with the quantity's proper unit type;
		// returns true if a mass flux isosurface was affected
		boolean mfluxISOF =  false;
		Quantity q;
		int unitType;
		for (Isosurface i : isofmgr.flatten()) {
			q =  i.getQuantity().get();
			// Quantities with no required types, or whose first is not an extra species type, are
			// skipped.
			if (q.requiredTypes.length < 1  ||  !ExSpec.class.isAssignableFrom(q.requiredTypes[0])) continue;  // easy check
			unitType =  q.unitType;
			
			if (i.getContours().size() > 0) {
				// the mass flux ISOF should be fixed
				mfluxISOF |=  q == Quantity.SPEC_MASS_FLUX_X  ||  
							  q == Quantity.SPEC_MASS_FLUX_Y  ||  
							  q == Quantity.SPEC_MASS_FLUX_Z;
				
				List<UnitDouble> contours =  i.getContours();
				List<UnitDouble> newContours = new ArrayList<>();
				for (UnitDouble contour : contours) {
					newContours.add(SIUS.newud(contour.getValueNoUnit(), unitType));
				}
				i.setContours(newContours);
			}
		}
		
		return mfluxISOF;
	}
	
	/**
	 * Restores back-references that pre-42 streams lack: each sink's input pin is told its sink,
	 * each source's output pins are told their source, and each measurement info of a measurer is
	 * told its device. The lists come from resolveObject, so the assert fails when readModel did
	 * not prepare them.
	 */
	private void fixPre42SourceSinkRefs() {
		assert d_pre42SignalSinks != null  &&  d_pre42SignalSources != null;
		IInPin inPin;
		for (ISignalSink sink : d_pre42SignalSinks) {
			inPin =  sink.getInputPin();
			// A sink without an input pin is skipped.
			if (inPin != null) inPin.setSink(sink);
		}
		
		IMeasurer dev;
		for (ISignalSource source : d_pre42SignalSources) {
			for (IOutPin p : source.getOutputPins()) p.setSource(source);
			
			// measure out lists must have their computed references fixed
			if (source instanceof IMeasurer) {
				dev =  (IMeasurer)source;
				for (int i=0; i<dev.getNumMeasurements(); i++) {
					dev.getMsrInfo(i).legacySetSource((IMeasurer)source);
				}
			}
		}
	}
	
	/**
	 * prune drops empty statistics first, so they do not count as name clashes. Iterating from the
	 * end renames later duplicates first: with three statistics named S, index 2 sees three
	 * matches and is renamed, index 1 then sees two and is renamed, and index 0 sees one and keeps
	 * S.
	 */
	private void updatePre27Stats(Serialized ser) {
		// assure unique statistic names and remove empty statistics
		ser.msrStats.prune();
		List<IMeasurementStat> stats = new ArrayList<>(ser.msrStats.flatten());
		List<IMeasurementStat> statMatches;
		IMeasurementStat stat;
		String stattype;
		for (int i=stats.size()-1; i>=0; i--) {
			stat =  stats.get(i);
			stattype =  stat.getName();
			statMatches =  ser.msrStats.findAll(stattype, IMeasurementStat.class, /*recursive*/ true);
			if (statMatches.size() > 1) {
				eltabex.legacy_2012_1.domain.managers.Util.autoRename(ser.msrStats, stat);
			}
		}
	}
	
	/**
	 * Removes the given objects and, transitively, every object that strongly depends on them and
	 * may be deleted. Each round adds the current frontier to allObjs and collects the next
	 * frontier from dependents; any other dependent has its reference to the removed object
	 * replaced with null instead. Objects are then removed from their parent group with one
	 * warning each, and objects whose parent is not a Composite stay where they are.
	 */
	@SuppressWarnings("unchecked")
	private void removeObjs(PyroMod mod, DepSnapshot dep, Collection<? extends IPyroObject> rootObjs) {
		Set<IPyroObject> allObjs =  new LinkedIdentityHashSet<>();
		Set<IPyroObject> currObjs =  new LinkedIdentityHashSet<>(rootObjs);
		Set<IPyroObject> nextObjs;
		
		// locate all objects to remove
		while (!currObjs.isEmpty()) {
			allObjs.addAll(currObjs);
			nextObjs = new LinkedIdentityHashSet<>();
			for (IPyroObject o : currObjs) {
				for (Dependency d : dep.getDependents(o)) {
					assert d.link != DLink.REQUIRED;  // removing required objects is not supported
					// The allObjs check stops an object reached twice, including through a cycle,
					// from being queued again.
					if (d.link == DLink.STRONG  &&  
								d.source instanceof IPyroObject  &&  
								!allObjs.contains(d.source)  &&  
								Util.canDelete(mod, d.source)) {
						nextObjs.add((IPyroObject)d.source);
					} else {
						d.source.taskReplaceDep(o, null).run();  // remove the weak reference as necessary
					}
				}
			}
			currObjs =  nextObjs;
		}
		
		// remove all object references from the model
		IPyroObject parents;
		Composite parentComp;
		for (IPyroObject o : allObjs) {
			parents =  o.getParent();
			
			if (parents instanceof Composite) {
				parentComp =  (Composite)parents;
				String type =  Util.getCatName(o);
				String cause =  String.format(Intl.intl("The %s, %s, is no longer valid."), type, Util.getName(o));
				String solution =  String.format(Intl.intl("Removed %s from the model."), type);
				d_warnings.addWarning(new Warning(cause, solution));
				parentComp.remove(o);
			}
		}
	}
	
	/**
	 * Strips the radiant intensity quantity. Objects measuring or outputting it are removed
	 * through removeObjs, using dependencies from a PyroMod built over the model, and it is
	 * dropped from the plot3d quantity list. Then isosurfaces showing the mass-per-volume quantity
	 * of any particle with mass are removed. Each part warns only when it changed something.
	 */
	private void removeV28DeprecatedQuantities(Serialized ser) {
		PyroMod mod =  new PyroMod(ser, false, false);
		Set<IQuantity> removedQuantities = new LinkedHashSet<>();
		removedQuantities.add(Quantity.RADIANT_INTENSITY.create());
		
		// find all objects using the removed quantities
		List<Object> objs = new ArrayList<>();
		for (IMeasurer m : ser.devices.flatten(IMeasurer.class)) {
			for (int i=0; i<m.getNumMeasurements(); i++) {
				// One matching measurement is enough to remove the whole measurer.
				if (removedQuantities.contains(m.getQuantity(i))) {
					objs.add(m);
					break;
				}
			}
		}
		for (Sprinkler s : ser.devices.flatten(Sprinkler.class)) {
			if (s.getLinkModel() instanceof Sprinkler.QuantityModel  && 
						removedQuantities.contains((((Sprinkler.QuantityModel)s.getLinkModel()).d_quantity))) {
				objs.add(s);
			}
		}
		for (Slice s : ser.slices.flatten()) {
			if (removedQuantities.contains(s.getQuantity())) objs.add(s);
		}
		for (Isosurface i : ser.isosurfaces.flatten()) {
			if (removedQuantities.contains(i.getQuantity())) objs.add(i);
		}
		for (IMeasurementStat s : ser.msrStats.flatten()) {
			if (removedQuantities.contains(s.getQuantity())) objs.add(s);
		}
		boolean warnRemovedQuantities =  !objs.isEmpty();
		
		// remove quantities from model
		Set<IQuantity> plot3dQuantities =  new HashSet<>(ser.plot3d.getQuantities());
		// removeAll returns true only if the set changed, so the warning also fires when plot3d
		// was the only user.
		if (plot3dQuantities.removeAll(removedQuantities)) {
			warnRemovedQuantities =  true;
			ser.plot3d.setQuantities(plot3dQuantities);
		}
		
		
		if (warnRemovedQuantities) {
			String cause =  String.format(Intl.intl("RADIANT_INTENSITY is no longer supported since FDS 5.2."));
			String solution =  Intl.intl("All references to RADIANT_INTENSITY have been removed.");
			d_warnings.addWarning(new Warning(cause, solution));
		}
		
		// remove all objects depending on the now removed elements
		removeObjs(mod, mod.getDependencies(), objs);
		ser.setDomain(null);
		
		// isosurfaces cannot use particles
		Set<IQuantity> partQuantities =  new IdentityHashSet<>();
		for (Particle p : ser.particles.flatten()) {
			// Massless particles are skipped, so isosurfaces of their quantity stay.
			if (p.isMassless()) continue;
			partQuantities.add(Quantity.PART_MPUV.create(p));
		}
		ArrayList<Isosurface> partISOFs = new ArrayList<>();
		for (Isosurface i : ser.isosurfaces.flatten()) {
			if (partQuantities.contains(i.getQuantity())) partISOFs.add(i);
		}
		if (!partISOFs.isEmpty()) {
			ser.isosurfaces.removeAll(partISOFs);
			String cause =  Intl.intl("Starting with FDS version 5.2, Isosurfaces can "
										+"no longer output particle quantities.");
			String solution =  Intl.intl("Relevant Isosurfaces have been removed.");
			d_warnings.addWarning(new Warning(cause, solution));
		}
	}
	
	/**
	 * Registers stored class names that must load as different classes. An entry under version V
	 * applies only to streams older than V. One name can appear under several versions, as
	 * FDSComposite does under 31, 43 and 45, and resolveClass takes the lowest version above the
	 * stream's.
	 */
	private void initLegClasses() {
		addLegClass(23, "eltabex.domain.measure.Measurement", Measurement.class);
		addLegClass(23, "eltabex.domain.measure.ObjectMeasurement", ObjectMeasurement.class);
		
		addLegClass(27, "eltabex.domain.output.AMeasurementStat", AMeasurementStat.class);
		addLegClass(27, "eltabex.domain.output.GasMeasurementStat", GasMeasurementStat.class);
		addLegClass(27, "eltabex.domain.output.SolidMeasurementStat", SolidMeasurementStat.class);
		
		addLegClass(28, "eltabex.domain.output.Isosurface", eltabex.legacy_2012_1.legacy.v28.domain.output.Isosurface.class);
		addLegClass(28, "eltabex.domain.output.IsosurfaceMgr", eltabex.legacy_2012_1.legacy.v28.domain.output.IsosurfaceMgr.class);
		
		addLegClass(29, "eltabex.domain.devices.measurers.LayerMeasurer", eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers.LayerMeasurer.class);
		
		addLegClass(31, "eltabex.domain.output.GasMsrStat$AreaGeom", GasMsrStat.AreaGeom.class);
		addLegClass(31, "eltabex.domain.output.GasMsrStat$VolumeGeom", GasMsrStat.VolumeGeom.class);
		addLegClass(31, "eltabex.domain.output.GasMsrStat$GridGeom", GasMsrStat.GridGeom.class);
		addLegClass(31, "eltabex.domain.output.AMsrStat", AMsrStat.class);
		addLegClass(31, "eltabex.domain.output.SolidMsrStat", SolidMsrStat.class);
		addLegClass(31, "eltabex.domain.output.GasMsrStat", GasMsrStat.class);
		addLegClass(31, "eltabex.geom.Polygon", Polygon.class);
		addLegClass(31, "eltabex.geom.Quad", Quad.class);
		addLegClass(31, "eltabex.domain.geom.AAlignedFDSObject", AAlignedFDSObject.class);
		addLegClass(31, "eltabex.domain.geom.AAlignedFDSObject$AAlignedFDSObjectFace", AAlignedFDSObject.AAlignedFDSObjectFace.class);
		addLegClass(31, "eltabex.domain.geom.AARectangle", AARectangle.class);
		addLegClass(31, "eltabex.domain.geom.AbstractFace", AbstractFace.class);
		addLegClass(31, "eltabex.domain.geom.AbstractFDSObject", AbstractFDSObject.class);
		addLegClass(31, "eltabex.domain.geom.AlignedBlock", AlignedBlock.class);
		addLegClass(31, "eltabex.domain.geom.AlignedHole", AlignedHole.class);
		addLegClass(31, "eltabex.domain.geom.AUnalignedFDSObject", AUnalignedFDSObject.class);
		addLegClass(31, "eltabex.domain.geom.AUnalignedFDSObject$BlockFace", AUnalignedFDSObject.BlockFace.class);
		addLegClass(31, "eltabex.domain.geom.FDSConvexPoly", FDSConvexPoly.class);
		addLegClass(31, "eltabex.domain.geom.FDSConvexPoly$ConvexPolyFace", FDSConvexPoly.ConvexPolyFace.class);
		addLegClass(31, "eltabex.domain.geom.Hole", Hole.class);
		addLegClass(31, "eltabex.domain.geom.Hole$BlockFace", Hole.BlockFace.class);
		addLegClass(31, "eltabex.domain.geom.IFace", IFace.class);
		addLegClass(31, "eltabex.domain.geom.PartCloud", PartCloud.class);
		addLegClass(31, "eltabex.domain.geom.Slab", Slab.class);
		addLegClass(31, "eltabex.domain.geom.Slab$SlabFace", Slab.SlabFace.class);
		addLegClass(31, "eltabex.domain.geom.Vent", eltabex.legacy_2012_1.legacy.v31.domain.geom.Vent.class);
		addLegClass(31, "eltabex.domain.geom.Vent$VentFace", eltabex.legacy_2012_1.legacy.v31.domain.geom.Vent.VentFace.class);
		addLegClass(31, "eltabex.domain.geom.Wall", Wall.class);
		addLegClass(31, "eltabex.domain.geom.FDSComposite", FDSComposite.class);
		addLegClass(31, "eltabex.domain.texture.ModelImage", ModelImage.class);
		addLegClass(31, "eltabex.domain.texture.BufferModelImage", BufferModelImage.class);
		addLegClass(31, "eltabex.domain.texture.FileModelImage", FileModelImage.class);
		addLegClass(31, "eltabex.domain.boundcond.surf.LayeredSurfDesc", LayeredSurfDesc.class);
		
		addLegClass(33, "eltabex.geom.AABoxGeom", AABoxGeom.class);
		addLegClass(33, "eltabex.geom.AARectangle", eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle.class);
		addLegClass(33, "eltabex.geom.BlockGeom", BlockGeom.class);
		addLegClass(33, "eltabex.geom.EmptyGeom", EmptyGeom.class);
		addLegClass(33, "eltabex.geom.ExtrudedPoly", ExtrudedPoly.class);
		addLegClass(33, "eltabex.geom.GeomGroup", GeomGroup.class);
		addLegClass(33, "eltabex.geom.IGeom", IGeom.class);
		addLegClass(33, "eltabex.geom.IPolygon", IPolygon.class);
		addLegClass(33, "eltabex.geom.LineSeg", LineSeg.class);
		addLegClass(33, "eltabex.geom.Mesh", Mesh.class);
		addLegClass(33, "eltabex.geom.NGon", NGon.class);
		addLegClass(33, "eltabex.geom.Point", Point.class);
		addLegClass(33, "eltabex.geom.PolyLine", PolyLine.class);
		addLegClass(33, "eltabex.geom.Quad", eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Quad.class);
		addLegClass(33, "eltabex.geom.TransformedGeom", TransformedGeom.class);
		addLegClass(33, "eltabex.geom.Triangle", Triangle.class);
		addLegClass(33, "eltabex.geom.WallGeom", WallGeom.class);
		
		addLegClass(37, "eltabex.domain.Ramp", Ramp.class);
		addLegClass(37, "eltabex.domain.Ramp$Entry", eltabex.legacy_2012_1.domain.ramp.Ramp.Entry.class);
		
		addLegClass(40, "eltabex.domain.texture.ModelImage", eltabex.legacy_2012_1.legacy.v39.domain.texture.ModelImage.class);
		
		addLegClass(43, "eltabex.domain.ExSpecList", eltabex.legacy_2012_1.legacy.v42.domain.ExSpecList.class);
		addLegClass(43, "eltabex.domain.geom.FDSObjectManager", FDSObjectManager.class);
		addLegClass(43, "eltabex.domain.FloorManager", FloorManager.class);
		addLegClass(43, "eltabex.domain.GridList", GridList.class);
		addLegClass(43, "eltabex.domain.boundcond.mat.MaterialManager", MaterialManager.class);
		addLegClass(43, "eltabex.domain.boundcond.surf.SurfaceManager", eltabex.legacy_2012_1.legacy.v42.domain.boundcond.surf.SurfaceManager.class);
		addLegClass(43, "eltabex.domain.controls.ControlMgr", eltabex.legacy_2012_1.legacy.v42.domain.controls.ControlMgr.class);
		addLegClass(43, "eltabex.domain.devices.DeviceManager", DeviceManager.class);
		addLegClass(43, "eltabex.domain.devices.detectors.HeatLinkModelMgr", HeatLinkModelMgr.class);
		addLegClass(43, "eltabex.domain.devices.detectors.SmokeLinkModelMgr", SmokeLinkModelMgr.class);
		addLegClass(43, "eltabex.domain.devices.detectors.SprinklerLinkModelMgr", SprinklerLinkModelMgr.class);
		addLegClass(43, "eltabex.domain.devices.sprayers.SprayModelMgr", SprayModelMgr.class);
		addLegClass(43, "eltabex.domain.evac.CorrList", eltabex.legacy_2012_1.legacy.v42.domain.evac.CorrList.class);
		addLegClass(43, "eltabex.domain.evac.DoorList", eltabex.legacy_2012_1.legacy.v42.domain.evac.DoorList.class);
		addLegClass(43, "eltabex.domain.evac.EntrList", eltabex.legacy_2012_1.legacy.v42.domain.evac.EntrList.class);
		addLegClass(43, "eltabex.domain.evac.EvacList", eltabex.legacy_2012_1.legacy.v42.domain.evac.EvacList.class);
		addLegClass(43, "eltabex.domain.evac.EvhoList", eltabex.legacy_2012_1.legacy.v42.domain.evac.EvhoList.class);
		addLegClass(43, "eltabex.domain.evac.EvssList", eltabex.legacy_2012_1.legacy.v42.domain.evac.EvssList.class);
		addLegClass(43, "eltabex.domain.evac.ExitList", eltabex.legacy_2012_1.legacy.v42.domain.evac.ExitList.class);
		addLegClass(43, "eltabex.domain.evac.PersList", eltabex.legacy_2012_1.legacy.v42.domain.evac.PersList.class);
		addLegClass(43, "eltabex.domain.geom.FDSComposite", eltabex.legacy_2012_1.legacy.v42.domain.geom.FDSComposite.class);
		addLegClass(43, "eltabex.domain.hvac.HvacList", eltabex.legacy_2012_1.legacy.v42.domain.hvac.HvacList.class);
		addLegClass(43, "eltabex.domain.managers.ADepPyroList", ADepPyroList.class);
		addLegClass(43, "eltabex.domain.managers.ADepPyroSet", ADepPyroSet.class);
		addLegClass(43, "eltabex.domain.managers.ADepPyroUniqueMap", ADepPyroUniqueMap.class);
		addLegClass(43, "eltabex.domain.managers.APyroList", APyroList.class);
		addLegClass(43, "eltabex.domain.managers.APyroManager", APyroManager.class);
		addLegClass(43, "eltabex.domain.managers.APyroMap", APyroMap.class);
		addLegClass(43, "eltabex.domain.managers.APyroSet", APyroSet.class);
		addLegClass(43, "eltabex.domain.managers.APyroUniqueMap", APyroUniqueMap.class);
		addLegClass(43, "eltabex.domain.output.IsosurfaceMgr", eltabex.legacy_2012_1.legacy.v42.domain.output.IsosurfaceMgr.class);
		addLegClass(43, "eltabex.domain.output.ProfList", ProfList.class);
		addLegClass(43, "eltabex.domain.output.SliceList", SliceList.class);
		addLegClass(43, "eltabex.domain.output.StatisticMgr", eltabex.legacy_2012_1.legacy.v42.domain.output.StatisticMgr.class);
		addLegClass(43, "eltabex.domain.particle.ParticleList", ParticleList.class);
		addLegClass(43, "eltabex.domain.reaction.ReactionList", ReactionList.class);
		addLegClass(43, "eltabex.domain.zones.LeakMgr", eltabex.legacy_2012_1.legacy.v42.domain.zones.LeakMgr.class);
		addLegClass(43, "eltabex.domain.zones.ZoneMgr", eltabex.legacy_2012_1.legacy.v42.domain.zones.ZoneMgr.class);
		
		addLegClass(44, "eltabex.domain.Floor", Floor.class);
		
		addLegClass(45, "eltabex.domain.geom.FDSComposite", eltabex.legacy_2012_1.legacy.v44.domain.geom.FDSComposite.class);
		
		addLegClass(46, "eltabex.domain.measure.AMeasurement", AMeasurement.class);
		addLegClass(46, "eltabex.domain.measure.ObjectMsr", ObjectMsr.class);
		addLegClass(46, "eltabex.domain.measure.StaticMsr", StaticMsr.class);
		addLegClass(46, "eltabex.domain.measure.Measurements$VelocitySign", Measurements.VelocitySign.class);
	}
	/**
	 * Groups entries in d_classLookup by version; a later call with the same version and name
	 * replaces the earlier class.
	 */
	private void addLegClass(int version, String name, Class cls) {
		Map<String, Class> clsMap = d_classLookup.get(version);
		if (clsMap == null) {
			clsMap = new HashMap<>();
			d_classLookup.put(version, clsMap);
		}
		clsMap.put(name, cls);
	}
	
	
	@Override
	protected Class resolveClass(ObjectStreamClass desc) throws IOException,  ClassNotFoundException {
		// Lookup order is the legacy table, then the geometry IO, then normal loading for names
		// outside eltabex, and finally the eltabex name rewritten into the legacy_2012_1 package.
		String name = desc.getName();
		
		// loop through the legacy maps of all versions newer than the stream's and use the first match
		Class cls;
		// tailMap excludes the stream's own version and iterates in ascending order. For
		// eltabex.domain.geom.FDSComposite, a version 30 stream gets the version 31 mapping, a
		// version 44 stream the version 45 mapping, and version 45 or later falls through to the
		// package rewrite.
		for (Map<String, Class> curr : d_classLookup.tailMap(Integer.valueOf(d_version), /*inclusive*/ false).values()) {
			cls =  curr.get(name);
			if (cls != null) {
				return cls;
			}
		}
		
		// check if class is referenced by TeciIO
		cls = d_teciio.resolveClass(desc);
		if (cls != null) return cls;
		
		// classes outside of eltabex are resolved normally
		if (!(name.startsWith("eltabex.") || name.startsWith("[Lpyrosim."))) {
			// Class names outside those prefixes, such as JDK and library classes, go to the
			// default loader.
			cls = super.resolveClass(desc);
			return cls;
		}
		
		// assign the class based on the legacy package
		String newName = name.replaceFirst("eltabex.", "eltabex.legacy_2012_1.");
		// For example, eltabex.domain.geom.Vent from a version 40 stream loads as
		// eltabex.legacy_2012_1.domain.geom.Vent; Class.forName throws ClassNotFoundException when
		// no class has the rewritten name.
		cls = Class.forName(newName);
		return cls;
	}
	
	// WARNING:  Changing the order of the statements in this method WILL break certain
	//  backwards compatibility.
	@Override
	protected Object resolveObject(Object obj) {
		// v22
		if (d_version < 22  &&  Clock.isClock(obj)) return Clock.INSTANCE;
		
		// Called once per object read. The version blocks run from oldest to newest, and each
		// works on obj as rewritten by the blocks above, so an object converted by one block can
		// be converted again by a later one; the result is then canonicalized and passed to the
		// geometry IO. Pre-22 clocks become the shared Clock.INSTANCE. In version 22 streams, a
		// solid point measurer with a gas quantity is replaced by a gas point measurer with the
		// same name, quantity and location.
		if (d_version   == 22  && 
				obj         instanceof SolidPointMeasurer  &&  
				((SolidPointMeasurer)obj).getQuantity().get().quantityType == QuantityType.GAS) {
			SolidPointMeasurer m = (SolidPointMeasurer)obj;
			return new GasPointMeasurer(m.getName(), m.getQuantity(), m.getLocation());
		}
		
		// v23
		if (d_version < 23) {
			if (obj instanceof ObjectMeasurement) {
				obj =  ((ObjectMeasurement)obj).fromLegacy(); 
			} else if (obj instanceof Measurement) {
				Measurement m = (Measurement)obj;
				// Pre-23 Measurement objects are replaced by the quantity registered under their
				// description; the map was built in readModel before reading started.
				obj =  d_pre23MsrMap.get(m.getDescription());
				assert obj != null;
			}
		}
		
		// v27
		if (d_version < 27  &&  obj instanceof AMeasurementStat) {
			obj =  ((AMeasurementStat)obj).convert();
		}
		
		// v28
		if (d_version < 28) {
			if (obj instanceof eltabex.legacy_2012_1.legacy.v28.domain.output.Isosurface) {
				obj =  ((eltabex.legacy_2012_1.legacy.v28.domain.output.Isosurface)obj).convert();
			} else if (obj instanceof eltabex.legacy_2012_1.legacy.v28.domain.output.IsosurfaceMgr) {
				obj =  ((eltabex.legacy_2012_1.legacy.v28.domain.output.IsosurfaceMgr)obj).convert();
			}
		}
		
		// v29
		if (d_version < 29) {
			if (obj instanceof UnitDouble) {
				UnitDouble val =  (UnitDouble)obj;
				// Only the unit changes; the value is kept as stored.
				if (val.getUnit().equals(d_pre29AspirationUnit)) {
					obj = new UnitDouble(val.getValueNoUnit(), SIUS.unit(57));
				} else if (val.getUnit().equals(d_pre29ObscurationUnitSIUS)) {
					obj = new UnitDouble(val.getValueNoUnit(), SIUS.unit(31));
				} else if (val.getUnit().equals(d_pre29ObscurationUnitEnglish)) {
					obj = new UnitDouble(val.getValueNoUnit(), EnglishUS.unit(31));
				}
			} else if (obj instanceof eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers.LayerMeasurer) {
				obj =  ((eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers.LayerMeasurer)obj).convert();
			} else if (obj instanceof LayerMeasurer.LayerPin) {
				LayerMeasurer.LayerPin pin =  (LayerMeasurer.LayerPin)obj;
				// Lower-temperature pins are rebuilt with the current quantity and the same source
				// and name.
				if (pin.getName().equals(Intl.intl("LTEMP"))) {
					obj = new LayerMeasurer.LayerPin(pin.getAttachedSource(), pin.getName(), Quantity.LOWER_TEMPERATURE.create());
				}
			}
		}
		
		// v30
		if (d_version < 30) {
			if (obj instanceof GasMsrStat) obj =  ((GasMsrStat)obj).convert();
			else if (obj instanceof SolidMsrStat) obj =  ((SolidMsrStat)obj).convert();
		}
		
		// v31
		if (d_version < 31) {
			if (obj instanceof AARectangle) obj =  ((AARectangle)obj).convert();
			else if (obj instanceof ModelImage) obj =  ((ModelImage)obj).convert();
			else if (obj instanceof LayeredSurfDesc) obj =  ((LayeredSurfDesc)obj).convert();
		}
		
		// v32
		if (d_version < 32) {
			// Reference specs are only recorded here; warnPre32Mats reports them later.
			if (obj instanceof SolidReaction.Rate.RefSpec) d_pre32RefSpecs.add((SolidReaction.Rate.RefSpec)obj);
			else if (obj instanceof LiquidReaction) {
				LiquidReaction r =  (LiquidReaction)obj;
				// A liquid reaction without a heat value is rebuilt with the same rate and
				// byproducts plus a zero heat, and the new instance is recorded for the material
				// warning.
				if (r.d_byproducts.d_heat == null) {
					ReacByproducts p = new ReacByproducts(r.d_byproducts.d_nuFuel, r.d_byproducts.d_nuWater, 
										r.d_byproducts.d_nuResidue, r.d_byproducts.getResidue(), 
										SIUS.newud(0.0, 46));
					r =  new LiquidReaction(r.d_rate, p);
					d_pre32InvalidReacs.add(r);
					obj =  r;
				}
			}
		}
		
		// v33
		if (d_version < 33) {
			if (obj instanceof SizeDistribution) {
				SizeDistribution d =  (SizeDistribution)obj;
				// Only a median diameter equal to 100 micrometres is replaced by 500 micrometres,
				// keeping the distribution type; any other value is kept.
				if (d.d_medianDiameter.equals(new UnitDouble(100.0, SI.MICRO(SI.METER)))) {
					obj = new SizeDistribution(new UnitDouble(500.0, SI.MICRO(SI.METER)), d.d_type);
				}
			}
		}
		
		// v37
		if (d_version < 37) {
			if (obj instanceof Ramp) obj =  ((Ramp)obj).fromLegacy();
		}
		
		// v40
		if (d_version < 40) {
			if (obj instanceof eltabex.legacy_2012_1.legacy.v39.domain.texture.ModelImage) obj =  ((eltabex.legacy_2012_1.legacy.v39.domain.texture.ModelImage)obj).fromLegacy();
		}
		
		// v42
		if (d_version < 42) {
			// The two checks are independent: an object that is both a source and a sink is
			// recorded in both lists.
			if (obj instanceof ISignalSource) d_pre42SignalSources.add((ISignalSource)obj);
			if (obj instanceof ISignalSink) d_pre42SignalSinks.add((ISignalSink)obj);
		}
		
		// v43
		if (d_version < 43) {
			// Old manager objects, loaded through the version 43 class mappings, convert into
			// current managers here.
			if (obj instanceof IPyroManager) obj =  ((IPyroManager)obj).convert();
		}
		
		// v44
		if (d_version < 44) {
			if (obj instanceof Floor) obj =  ((Floor)obj).fromLegacy();
		}
		
		// v45
		if (d_version < 45) {
			if (obj instanceof eltabex.legacy_2012_1.legacy.v44.domain.geom.FDSComposite) obj =  ((eltabex.legacy_2012_1.legacy.v44.domain.geom.FDSComposite)obj).fromLegacy();
		}
		
		// v46
		if (d_version < 46) {
			if (obj instanceof Measurements.VelocitySign) obj =  ((Measurements.VelocitySign)obj).fromLegacy();
			else if (obj instanceof eltabex.legacy_2012_1.legacy.v45.domain.measure.Measurement) obj =  ((eltabex.legacy_2012_1.legacy.v45.domain.measure.Measurement)obj).fromLegacy();
			else if (obj instanceof Set<?>) {
				// sets that may contain quantities must be rehashed
				Set<?> s =  (Set<?>)obj;
				// Re-inserting the elements rebuilds the hash buckets from the elements' current
				// hash codes. Only the first element is checked, so a set is rehashed only when
				// that element is a quantity.
				if (!s.isEmpty()  &&  s.iterator().next() instanceof IQuantity) {
					List<Object> items =  new ArrayList<>(s);
					s.clear();
					((Set)s).addAll(items);
				}
			} else if (obj instanceof Map<?, ?>) {
				// maps that may contain quantities as keys must be rehashed
				Map<?, ?> m =  (Map<?, ?>)obj;
				// Maps keyed by quantities are rebuilt the same way, re-putting a snapshot of the
				// entries.
				if (!m.isEmpty()  &&  m.keySet().iterator().next() instanceof IQuantity) {
					List<Map.Entry<?, ?>> items =  new ArrayList<>(m.entrySet());
					m.clear();
					for (Map.Entry<?, ?> e : items) ((Map)m).put(e.getKey(), e.getValue());
				}
			}
		}
		
		// v47
		if (d_version < 47) {
			// Any percent-per-length unit built by isObscurationUnit counts, and the value is
			// reinterpreted with a fixed SIUS unit code.
			if (obj instanceof UnitDouble  &&  isObscurationUnit(((UnitDouble)obj).getUnit())) {
				UnitDouble ud =  (UnitDouble)obj;
				ud =  ud.reinterpret(SIUS.unit(80));
				obj =  ud;
			} else if (obj instanceof SmokeLinkModel) {
				// A smoke link model's activation obscuration is reinterpreted and written back
				// onto the same model object, which itself is kept.
				SmokeLinkModel m =  (SmokeLinkModel)obj;
				UnitDouble ad =  m.getActivationObscuration();
				ad =  ad.reinterpret(SIUS.unit(31));
				m.setActivationObscuration(ad);
			}
		}
		
		// use canonical data where possible for the following objects
		// ... colors
		if (obj instanceof Color) {
			// Canonicalization comes after all upgrades, so the shared instance is the upgraded
			// value.
			obj =  getExisting((Color)obj, d_colorMap);
		}
		// ... points
		else if (obj instanceof UnitPoint3D) {
			UnitPoint3D p = (UnitPoint3D)obj;
			obj =  getExisting(p, d_pointMap);
		}
		// ... Strings
		else if (obj instanceof String) {
			obj =  getExisting((String)obj, d_strMap);
		}
		// ... point3ds
		else if (obj instanceof Point3d) {
			Point3d p = (Point3d)obj;
			obj =  getExisting(p, d_point3dMap);
		}
		
		
		// allow identity-mapped objects to be resolved
		obj =  d_teciio.resolveObject(obj);
		// The geometry IO gets the final say and may map obj to a different object.
		return obj;
	}
	
	private boolean isObscurationUnit(Unit u) {
		// Built on first use from the unit instances known at that moment: percent divided by each
		// length-compatible unit, such as percent per metre or per foot.
		if (d_obscurationUnits == null) {
			d_obscurationUnits =  new HashSet<>();
			
			// need to generate a set of obscuration units first
			for (Unit obscUnit : Unit.getInstances()) {
				if (obscUnit.isCompatible(SI.METER)) {
					d_obscurationUnits.add(NonSI.PERCENT.divide(obscUnit));
				}
			}
		}
		
		return d_obscurationUnits.contains(u);
	}
	
	
	/**
	 * Groups alarm settings for one measurer. alarmMaps has one map per measurement index, each
	 * from AlarmInfo to the pins that must move to that alarm.
	 */
	private static class Pre29DevcWrapper {
		private final IMeasurer devc;
		private final Map<AlarmInfo, List<PinReplacement>>[] alarmMaps;
		
		@SuppressWarnings("unchecked")
		public Pre29DevcWrapper(IMeasurer d) {
			devc =  d;
			alarmMaps =  new Map[devc.getNumMeasurements()];
			for (int i=0; i<devc.getNumMeasurements(); i++) {
				alarmMaps[i] = new HashMap<>();
			}
		}
	}
	
	/**
	 * v1 is the output pin that the input pin v2 was connected to; unwrapPre29Device reconnects v2
	 * from v1 to the new alarm or timer pin.
	 */
	private static class PinReplacement extends Pair<IOutPin, IInPin> {
		private static final long serialVersionUID = 6895485069285052817L;
		
		public PinReplacement(IOutPin p1, IInPin p2) {
			super(p1, p2);
		}
	}
	
	/**
	 * Returns the first instance stored for an equal key, storing obj itself when no equal key
	 * exists yet. For example, two equal colors read in sequence both resolve to the first one.
	 */
	private <T> T getExisting(T obj, Map<T, T> map) {
		T obj2 =  map.get(obj);
		if (!map.containsKey(obj)) {
			map.put(obj, obj);
			return obj;
		} else {
			return obj2;
		}
	}
}
