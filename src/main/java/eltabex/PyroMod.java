package eltabex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.FloorManager;
import eltabex.domain.GridList;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.view.View;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.ZoneMgr;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;
import thunderheadeng.util.TaskManager;

/**
 * The model EltaBex edits: everything written to one FDS input file. It holds
 * the root groups of the objects, registers their names so that new names can
 * be made unique, and tells its observers what changed.
 */
public class PyroMod {
	/** Event code: an object was shown or hidden. */
	public static final Object EVT_VISIBILITY_CHANGED = new Object();
	/** Event code: the preferences changed. */
	public static final Object EVT_PREFS_CHANGED = new Object();
	/** Event code: the model as a whole changed (new, opened or imported). */
	public static final Object EVT_MODEL_CHANGED = new Object();
	/** Event code: the FDS records kept as text changed. */
	public static final Object EVT_UNPROC_RECS_CHANGED = new Object();
	/** Event code: FDS+Evac was turned on or off. */
	public static final Object EVT_FDS_EVAC_CHANGED = new Object();
	/** Event code: the rasterization options changed. */
	public static final Object EVT_RAST_PROPS = new Object();
	/** Event code: the model's file name changed. */
	public static final Object EVT_FILENAME_CHANGED = new Object();
	/** Event code: the selection changed. */
	public static final Object EVT_SEL = new Object();
	/** Event code: an object was added to the model. */
	public static final Object EVT_ADDED = EventChannel.EVT_ADDED;
	/** Event code: an object was removed from the model. */
	public static final Object EVT_REMOVED = EventChannel.EVT_REMOVED;

	/**
	 * This is all the model saves; events, names and selection are rebuilt on each construction.
	 */
	private final Serialized d_model;
	private final EventChannel d_events = new EventChannel();
	private final NamesDB d_names;
	private RasterizationOptions d_rastOptions = new RasterizationOptions();
	private final EltaBexSelectionModel d_selection = new EltaBexSelectionModel(this);
	private final TaskManager d_tasks = new TaskManager();
	private boolean d_geomSearches;
	private int d_pauseCount;
	/**
	 * Non-null only while d_pauseCount is above zero.
	 */
	private List<Object[]> d_paused;
	/**
	 * For each pause in force, innermost last: where its events begin in
	 * d_paused when they are to be dropped, else -1.
	 */
	private final List<Integer> d_pauseMarks = new ArrayList<Integer>();

	/** An empty model. */
	public PyroMod() {
		this(false);
	}

	/**
	 * A new model.
	 *
	 * @param addDefaults whether it holds the default objects (species, link
	 *        and spray models) a user starts with
	 */
	public PyroMod(boolean addDefaults) {
		this(new Serialized(), addDefaults, true);
	}

	/**
	 * The model over what a file held.
	 *
	 * @param addDefaults whether to add the default objects it lacks
	 * @param geomSearches whether objects find the objects near them (holes
	 *        cut the obstructions they overlap)
	 */
	public PyroMod(Serialized model, boolean addDefaults, boolean geomSearches) {
		d_model = model;
		d_geomSearches = geomSearches;
		// Fresh generators replace any held by the data, even for a model read from a file; they
		// are filled from the objects below.
		d_model.viewNames = new NameGenerator("View");
		d_model.slice3dNames = new NameGenerator("Slice");
		d_model.hvacLeakNames = new NameGenerator("Leak");
		d_model.hvacAircoilNames = new NameGenerator("Aircoil");
		d_model.hvacFanNames = new NameGenerator("Fan");
		d_model.hvacFilterNames = new NameGenerator("Filter");
		// The name spaces are these six classes plus the type of each root group.
		List<Class<?>> nameSpaces = new ArrayList<Class<?>>(Arrays.<Class<?>> asList(View.class, VolumeSlice.class,
				HvacLeak.class, HvacAircoil.class, HvacFan.class, HvacFilter.class));
		for (Composite<?> root : d_model.getManagers())
			nameSpaces.add(root.getType());
		d_names = new NamesDB(nameSpaces);
		d_names.setNames(View.class, d_model.viewNames);
		d_names.setNames(VolumeSlice.class, d_model.slice3dNames);
		d_names.setNames(HvacLeak.class, d_model.hvacLeakNames);
		d_names.setNames(HvacAircoil.class, d_model.hvacAircoilNames);
		d_names.setNames(HvacFan.class, d_model.hvacFanNames);
		d_names.setNames(HvacFilter.class, d_model.hvacFilterNames);
		// The data is linked to this model before names are registered and defaults added.
		d_model.setDomain(this);
		for (Composite<?> root : d_model.getManagers())
			registerNames(root);
		if (addDefaults) {
			d_model.exSpecs.addDefaults();
			d_model.smokeLinkModels.addDefaults();
			d_model.sprkLinkModels.addDefaults();
			// The default spray models are given the model's particle list.
			d_model.sprayModels.addDefaults(d_model.particles);
		}
	}

	/** What the model saves. */
	public Object getLockObj() {
		return d_model;
	}

	/**
	 * The root groups of a model (or, deep, all its groups and objects), then
	 * its single objects.
	 */
	public static List<IPyroObject> getMembers(Serialized model, boolean deep) {
		// The root groups come first (with deep, each group before its members, depth first), then
		// simParams, boundaryOutput and plot3d.
		List<IPyroObject> ret = new ArrayList<IPyroObject>();
		for (Composite<?> root : model.getManagers())
			addMembers(ret, root, deep);
		ret.add(model.simParams);
		ret.add(model.boundaryOutput);
		ret.add(model.plot3d);
		return ret;
	}

	private static void addMembers(List<IPyroObject> ret, IPyroObject obj, boolean deep) {
		ret.add(obj);
		if (deep && obj instanceof Composite)
			for (IPyroObject m : ((Composite<?>) obj).getMembers())
				addMembers(ret, m, true);
	}

	/** The root groups of the model. */
	public List<IPyroObject> getMembers() {
		// A new read-only list on each call, over the root groups.
		return Collections.unmodifiableList(Arrays.<IPyroObject> asList(d_model.getManagers()));
	}

	public GridList getGridManager() {
		return d_model.grids;
	}

	public SurfaceManager getSurfaceMgr() {
		return d_model.surfmgr;
	}

	public MaterialManager getMaterialMgr() {
		return d_model.matmgr;
	}

	public MaterialDB getAppearances() {
		return d_model.appearances;
	}

	public ExSpecList getExSpecList() {
		return d_model.exSpecs;
	}

	public ReactionList getReactions() {
		return d_model.reactions;
	}

	public ParticleList getPartList() {
		return d_model.particles;
	}

	public ModelComposite getObstructions() {
		return d_model.obstructions;
	}

	public DeviceManager getDevices() {
		return d_model.devices;
	}

	public ControlMgr getControls() {
		return d_model.controls;
	}

	public BridgeList getBridges() {
		return d_model.bridges;
	}

	public HeatLinkModelMgr getHeatLinkModels() {
		return d_model.heatLinkModels;
	}

	public SmokeLinkModelMgr getSmokeLinkModels() {
		return d_model.smokeLinkModels;
	}

	public SprinklerLinkModelMgr getSprinklerLinkModels() {
		return d_model.sprkLinkModels;
	}

	public SprayModelMgr getSprayModels() {
		return d_model.sprayModels;
	}

	public HvacList getHvacList() {
		return d_model.hvacSystem;
	}

	public IsosurfaceMgr getIsofList() {
		return d_model.isosurfaces;
	}

	public ProfList getProfList() {
		return d_model.profiles;
	}

	public StatisticMgr getMsrStatMgr() {
		return d_model.msrStats;
	}

	public SliceList getSlcfList() {
		return d_model.slices;
	}

	public Slice3dList getSlcf3dList() {
		return d_model.slices3d;
	}

	public PersList getPersList() {
		return d_model.perss;
	}

	public ExitList getExitList() {
		return d_model.exits;
	}

	public EvacList getEvacList() {
		return d_model.evacs;
	}

	public EntrList getEntrList() {
		return d_model.entrs;
	}

	public EvhoList getEvhoList() {
		return d_model.evhos;
	}

	public DoorList getDoorList() {
		return d_model.doors;
	}

	public CorrList getCorrList() {
		return d_model.corrs;
	}

	public EvssList getEvssList() {
		return d_model.evsss;
	}

	public ViewList getViews() {
		return d_model.views;
	}

	public FloorManager getFloorManager() {
		return d_model.floors;
	}

	public ZoneMgr getZoneMgr() {
		return d_model.zones;
	}

	public SimParams getSimParams() {
		return d_model.simParams;
	}

	public Boundaries getBoundaryOutput() {
		return d_model.boundaryOutput;
	}

	public Plot3d getPlot3d() {
		return d_model.plot3d;
	}

	public RasterizationOptions getRastOptions() {
		return d_rastOptions;
	}

	/** Sets how objects are turned into blocks (and written); the observers are told when they change. */
	public void setRastProps(RasterizationOptions options) {
		// Null is refused; the same instance sends no event, while a different instance with equal
		// settings still does.
		if (options == null)
			throw new IllegalArgumentException("The rasterization options cannot be null");
		if (options == d_rastOptions)
			return;
		d_rastOptions = options;
		fireChanged(this, EVT_RAST_PROPS);
	}

	/** The surface of obstructions and vents given none when the parameters name none: FDS's INERT. */
	public Surface getDefaultSurface() {
		return getSurfaceMgr().get(PredefSurf.INERT);
	}

	/** The FDS records the model doesn't hold, kept as written. */
	public String getUnprocessedRecords() {
		return d_model.unprocessedRecords;
	}

	public void setUnprocessedRecords(String records) {
		// Null is stored as "", and unchanged text sends no event.
		String text = records == null ? "" : records;
		if (text.equals(d_model.unprocessedRecords))
			return;
		d_model.unprocessedRecords = text;
		fireChanged(this, EVT_UNPROC_RECS_CHANGED);
	}

	/** Whether the model refuses changes (File > Write Protection). */
	public boolean isWriteProtected() {
		return d_model.writeProtected;
	}

	/** The hash of the password that lifts the write protection; empty for none. */
	public byte[] getWriteProtectedPassHash() {
		// Null is returned as an empty array; otherwise the stored array itself is returned.
		return d_model.writeProtectedPassHash == null ? new byte[0] : d_model.writeProtectedPassHash;
	}

	public void setWriteProtected(boolean protect, byte[] passHash) {
		d_model.writeProtected = protect;
		d_model.writeProtectedPassHash = passHash;
		// Sent on every call, even when nothing changed.
		fireChanged(this, EVT_MODEL_CHANGED);
	}

	public boolean getFdsEvacEnabled() {
		return d_model.enableFdsEvac;
	}

	public void setEvacEnabled(boolean enabled) {
		if (enabled == d_model.enableFdsEvac)
			return;
		d_model.enableFdsEvac = enabled;
		fireChanged(this, EVT_FDS_EVAC_CHANGED);
	}

	/** The objects the user has selected. */
	public EltaBexSelectionModel getSelectionModel() {
		return d_selection;
	}

	/** Runs the changes the user makes to the model, and keeps them for undoing. */
	public TaskManager getTaskManager() {
		return d_tasks;
	}

	public EventChannel getEvents() {
		return d_events;
	}

	/** The names in use, by name space (the type of each root group). */
	public NamesDB getNames() {
		return d_names;
	}

	/**
	 * The names in use among the objects sharing a name space with the given
	 * object or class: all the objects that one root group may hold.
	 */
	public NameGenerator getNames(Object objOrClass) {
		// A Class is used as is; any other object is looked up by its runtime class, and null
		// throws a NullPointerException.
		return d_names.getNames(objOrClass instanceof Class ? (Class<?>) objOrClass : objOrClass.getClass());
	}

	/** The model's snapshot of the references among all its objects (and the given ones). */
	public DepSnapshot getDependencies(Object... objs) {
		// The root groups, then the single objects, then the given objects, e.g. ones not yet in
		// the model.
		DepSnapshot deps = new DepSnapshot();
		for (Composite<?> root : d_model.getManagers())
			deps.takeSnapshot(root);
		deps.takeSnapshot(d_model.simParams);
		deps.takeSnapshot(d_model.boundaryOutput);
		deps.takeSnapshot(d_model.plot3d);
		for (Object obj : objs)
			deps.takeSnapshot(obj);
		return deps;
	}

	/** Finds the objects near an object; it finds none while the searches are off. */
	public GeomProx getGeomProx() {
		// d_geomSearches is read on each query, so turning searches on or off also affects
		// GeomProx objects made earlier.
		return new GeomProx();
	}

	public void updateGeomSearchesEnabled(boolean enabled) {
		if (enabled == d_geomSearches)
			return;
		d_geomSearches = enabled;
		// Views are told to redraw, since holes cut obstructions only while searches are on.
		fireChanged(this, EVT_VISIBILITY_CHANGED);
	}

	/** The objects of the model near a given one. */
	public class GeomProx {
		/** The model's objects whose bounds meet the object's, but the object itself. */
		public List<IPyroGeomSrc> getNearObjs(IPyroGeomSrc obj) {
			List<IPyroGeomSrc> near = new ArrayList<IPyroGeomSrc>();
			// An object without geometry has no neighbours.
			if (!d_geomSearches || obj.getGeom() == null)
				return near;
			AABox box = obj.getGeom().getBoundingBox(new AABox());
			for (IPyroGeomSrc other : d_model.obstructions.flatten(IPyroGeomSrc.class)) {
				if (other != obj && other.getGeom() != null
						&& box.test(other.getGeom().getBoundingBox(new AABox())) != Containment.OUTSIDE)
					near.add(other);
			}
			return near;
		}
	}

	/** Holds back change events until {@link #resumeUpdates()}; calls nest. */
	public void pauseUpdates() {
		pauseUpdates(true);
	}

	/**
	 * Holds back change events until {@link #resumeUpdates()}; calls nest.
	 *
	 * @param send whether the events of this pause are sent when it ends; if
	 *            not, they are dropped (e.g. a copy of an object attached to
	 *            the model for a while, to be rendered as the model's)
	 */
	public void pauseUpdates(boolean send) {
		// The first pause creates the buffer; inner pauses share it.
		if (d_pauseCount++ == 0)
			d_paused = new ArrayList<Object[]>();
		// -1 marks a pause whose events are sent; otherwise the mark is where its events begin in
		// the buffer.
		d_pauseMarks.add(send ? -1 : d_paused.size());
	}

	/** Sends the changes held back since {@link #pauseUpdates()}. */
	public void resumeUpdates() {
		// A resume with no pause in force is ignored.
		if (d_pauseCount == 0)
			return;
		int mark = d_pauseMarks.remove(d_pauseMarks.size() - 1);
		// Dropping also removes events kept by inner pauses that ended inside this one, since they
		// come after its mark. For example, with a mark of 2 and 3 events added by an inner pause
		// that sends, all 3 are still dropped here.
		if (mark >= 0)
			d_paused.subList(mark, d_paused.size()).clear();
		// Only the outermost resume sends anything.
		if (--d_pauseCount > 0)
			return;
		List<Object[]> paused = d_paused;
		// The buffer is cleared before delivery, so events fired by listeners go out at once.
		d_paused = null;
		for (Object[] change : paused)
			d_events.changed(change[0], (Object[]) change[1]);
	}

	/** Tells the observers that the object (or the model itself) changed. */
	public void fireChanged(Object obj, Object... info) {
		// With no codes given, the change is sent as EVT_GENERAL.
		Object[] codes = info.length == 0 ? new Object[] { EventChannel.EVT_GENERAL } : info;
		if (d_pauseCount > 0)
			d_paused.add(new Object[] { obj, codes });
		else
			d_events.changed(obj, codes);
	}

	/** An object (or group) was added to one of the model's groups. */
	public void objectAdded(IPyroObject obj) {
		// Names are registered before the event, so listeners already see them in use.
		registerNames(obj);
		fireChanged(obj, EVT_ADDED);
	}

	/** An object (or group) was removed from one of the model's groups. */
	public void objectRemoved(IPyroObject obj) {
		// Names are freed before the event, so listeners can reuse them.
		unregisterNames(obj);
		fireChanged(obj, EVT_REMOVED);
	}

	private void registerNames(IPyroObject obj) {
		// A group registers its members' names, not its own.
		if (obj instanceof Composite) {
			for (IPyroObject m : ((Composite<?>) obj).getMembers())
				registerNames(m);
		} else if (obj instanceof INamed) {
			getNames(obj).registerName(((INamed) obj).getName());
		}
	}

	private void unregisterNames(IPyroObject obj) {
		if (obj instanceof Composite) {
			for (IPyroObject m : ((Composite<?>) obj).getMembers())
				unregisterNames(m);
		} else if (obj instanceof INamed) {
			getNames(obj).unregisterName(((INamed) obj).getName());
		}
	}
}
