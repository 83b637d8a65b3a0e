package eltabex.domain;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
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
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.ZoneMgr;
import thunderheadeng.util.NameGenerator;

/**
 * What a model holds and saves: its root groups (the managers of each kind
 * of object), its single objects, and the FDS records it keeps as text.
 */
public class Serialized implements Serializable {
	/**
	 * Kept fixed so that saved models still read after fields are added; initNewFields fills in
	 * what they lack.
	 */
	private static final long serialVersionUID = 1L;

	public final GridList grids = new GridList();
	public final SurfaceManager surfmgr = new SurfaceManager();
	public final MaterialManager matmgr = new MaterialManager();
	public final MaterialDB appearances = new MaterialDB();
	public final ExSpecList exSpecs = new ExSpecList();
	public final ReactionList reactions = new ReactionList();
	public final ParticleList particles = new ParticleList();
	public final ModelComposite obstructions = new ModelComposite();
	public final DeviceManager devices = new DeviceManager();
	public final ControlMgr controls = new ControlMgr();
	public final BridgeList bridges = new BridgeList(eltabex.Intl.intl("Bridges"));
	public final HeatLinkModelMgr heatLinkModels = new HeatLinkModelMgr();
	public final SmokeLinkModelMgr smokeLinkModels = new SmokeLinkModelMgr();
	public final SprinklerLinkModelMgr sprkLinkModels = new SprinklerLinkModelMgr();
	public final SprayModelMgr sprayModels = new SprayModelMgr();
	public final HvacList hvacSystem = new HvacList();
	public final IsosurfaceMgr isosurfaces = new IsosurfaceMgr();
	public final ProfList profiles = new ProfList();
	public final StatisticMgr msrStats = new StatisticMgr();
	public final SliceList slices = new SliceList();
	public final Slice3dList slices3d = new Slice3dList();
	public final ViewList views = new ViewList();
	public final FloorManager floors = new FloorManager();
	public final ZoneMgr zones = new ZoneMgr();
	public final PersList perss = new PersList();
	public final ExitList exits = new ExitList();
	public final EvacList evacs = new EvacList();
	public final EntrList entrs = new EntrList();
	public final EvhoList evhos = new EvhoList();
	public final DoorList doors = new DoorList();
	public final CorrList corrs = new CorrList();
	public final EvssList evsss = new EvssList();

	/**
	 * Built from surfmgr, so it must stay declared after surfmgr, since fields are set in
	 * declaration order.
	 */
	public final SimParams simParams = new SimParams(surfmgr);
	public final Boundaries boundaryOutput = new Boundaries();
	public final Plot3d plot3d = new Plot3d();

	/** The names in use of some kinds of object (the model fills them when it opens). */
	public NameGenerator viewNames = new NameGenerator("View");
	public NameGenerator slice3dNames = new NameGenerator("Slice");
	public NameGenerator hvacLeakNames = new NameGenerator("Leak");
	public NameGenerator hvacAircoilNames = new NameGenerator("Aircoil");
	public NameGenerator hvacFanNames = new NameGenerator("Fan");
	public NameGenerator hvacFilterNames = new NameGenerator("Filter");

	/** FDS records the model doesn't hold, kept as written. */
	public String unprocessedRecords = "";
	/** Whether the model refuses changes, and the hash of the password that lifts that (empty: none). */
	public boolean writeProtected = false;
	public byte[] writeProtectedPassHash = new byte[0];
	/** Whether the model uses FDS+Evac. */
	public boolean enableFdsEvac = false;

	/** The root groups. */
	public Composite<?>[] getManagers() {
		// A root group left out of this list is never given the model by setDomain.
		return new Composite<?>[] { grids, surfmgr, matmgr, appearances, exSpecs, reactions, particles, obstructions,
				devices, controls, bridges, heatLinkModels, smokeLinkModels, sprkLinkModels, sprayModels, hvacSystem,
				isosurfaces, profiles, msrStats, slices, slices3d, views, floors, zones, perss, exits, evacs, entrs, evhos, doors,
				corrs, evsss };
	}

	/** Makes the root groups and single objects part of the model (null: of none). */
	public void setDomain(Object domain) {
		for (Composite<?> root : getManagers())
			root.setDomain(domain);
		// The single objects are not root groups, so each is given the model here.
		simParams.setDomain(domain);
		boundaryOutput.setDomain(domain);
		plot3d.setDomain(domain);
	}

	/**
	 * Gives the named fields, which a file of an older version doesn't hold, the values a new
	 * model starts with.
	 *
	 * @param onlyNull whether to leave a field that holds a value
	 */
	public void initNewFields(boolean onlyNull, String... names) {
		// A fresh instance supplies the starting values; it builds every root group, not only the
		// named ones.
		Serialized fresh = new Serialized();
		for (String name : names) {
			try {
				// Only public fields are found; a wrong name throws IllegalArgumentException
				// carrying the name.
				Field field = Serialized.class.getField(name);
				// A field that a file lacks reads as null, since deserialization runs no field
				// initializers. A primitive field is never null, so with onlyNull it is always
				// left alone.
				if (Modifier.isStatic(field.getModifiers()) || (onlyNull && field.get(this) != null))
					continue;
				// Needed to set final fields such as grids.
				field.setAccessible(true);
				// The fresh instance's object itself is stored, not a copy.
				field.set(this, field.get(fresh));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(name, e);
			}
		}
	}
}
