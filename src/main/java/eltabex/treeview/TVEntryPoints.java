package eltabex.treeview;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.view.View;
import eltabex.domain.zones.Zone;
import eltabex.gui.NewDlg;
import eltabex.gui.NewTypeDlg;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;

/**
 * The entry points of the navigation tree: {@link #ep(Object)} gives the
 * entry point handling an object, a group, a root group or a class.
 * <p>
 * Each root group of a model (the manager of one kind of object, see
 * {@link Serialized#getManagers()}) is a category; the objects of its type,
 * the groups holding them and the root group itself share the category's
 * entry point. A class that is a subtype of a category's type has an entry
 * point of its own name (e.g. "HVAC Duct" in the HVAC category). Objects that
 * belong to no category (e.g. the simulation parameters) have an entry point
 * with no category root.
 */
public final class TVEntryPoints {
	/** The names of one object of each category, by the type of its root group. */
	private static final Map<Class<?>, String> s_names = new HashMap<Class<?>, String>();

	/** The types of the model's root groups, in the model's order. */
	private static volatile List<Class<?>> s_rootTypes;

	/** The type of the root group of each type of object; Void for none. */
	private static final Map<Class<?>, Class<?>> s_rootOf = new ConcurrentHashMap<Class<?>, Class<?>>();

	/** The entry points of the categories, by the type of their root groups. */
	private static final Map<Class<?>, TVEntryPoint> s_categories = new ConcurrentHashMap<Class<?>, TVEntryPoint>();

	/** The entry points of the objects of no category and of the classes that are no category's type. */
	private static final Map<Class<?>, TVEntryPoint> s_others = new ConcurrentHashMap<Class<?>, TVEntryPoint>();

	static {
		// Written only here and read-only afterwards, so a plain HashMap is enough. A class with
		// no entry is named from its simple name by words.
		s_names.put(Grid.class, Intl.intl("Mesh"));
		s_names.put(Surface.class, Intl.intl("Surface"));
		s_names.put(Material.class, Intl.intl("Material"));
		// Two classes are both named Material, so appearances get a name of their own.
		s_names.put(eltabex.domain.appearance.Material.class, Intl.intl("Appearance"));
		s_names.put(ExSpec.class, Intl.intl("Species"));
		s_names.put(Reaction.class, Intl.intl("Reaction"));
		s_names.put(Particle.class, Intl.intl("Particle"));
		s_names.put(IModelObj.class, Intl.intl("Object"));
		s_names.put(IDevice.class, Intl.intl("Device"));
		s_names.put(ControlBridge.class, Intl.intl("Control"));
		s_names.put(IBridgeObj.class, Intl.intl("Bridge"));
		s_names.put(HeatLinkModel.class, Intl.intl("Heat Detector Link"));
		s_names.put(SmokeLinkModel.class, Intl.intl("Smoke Detector Link"));
		s_names.put(SprinklerLinkModel.class, Intl.intl("Sprinkler Link"));
		s_names.put(SprayModel.class, Intl.intl("Spray Model"));
		s_names.put(IHvacObject.class, Intl.intl("HVAC Component"));
		s_names.put(Isosurface.class, Intl.intl("Isosurface"));
		s_names.put(ProfRec.class, Intl.intl("Solid Profile"));
		s_names.put(IMeasurementStat.class, Intl.intl("Statistic"));
		s_names.put(PlanarSlice.class, Intl.intl("2D Slice"));
		s_names.put(VolumeSlice.class, Intl.intl("3D Slice"));
		s_names.put(View.class, Intl.intl("View"));
		s_names.put(Floor.class, Intl.intl("Floor"));
		s_names.put(Zone.class, Intl.intl("Pressure Zone"));
		s_names.put(Pers.class, Intl.intl("Person Type"));
		s_names.put(Exit.class, Intl.intl("Exit"));
		s_names.put(Evac.class, Intl.intl("Initial Position"));
		s_names.put(Entr.class, Intl.intl("Entrance"));
		s_names.put(Evho.class, Intl.intl("Evacuation Hole"));
		s_names.put(Door.class, Intl.intl("Door"));
		s_names.put(Corr.class, Intl.intl("Corridor"));
		s_names.put(Evss.class, Intl.intl("Incline"));
	}

	private TVEntryPoints() {
	}

	/**
	 * The entry point of an object, a group or a root group (that of the
	 * category of the objects), or of a class.
	 */
	public static TVEntryPoint ep(Object obj) {
		Class<?> type = typeOf(obj);
		Class<?> root = getRootType(type);
		// A class that is a subtype of a category's type, e.g. HvacFan, gets an Other with its own
		// name, while objects of that class share the category. The class of the category's type
		// itself maps to the category.
		if (root != null && (root == type || !(obj instanceof Class)))
			return s_categories.computeIfAbsent(root, TVEntryPoints::newCategory);
		// The entry points are keyed by exact type, so each class that is no category's type gets
		// its own Other.
		return s_others.computeIfAbsent(type, t -> new Other(words(t)));
	}

	/** The type of the root group whose objects may be of the type; null for none. */
	private static Class<?> getRootType(Class<?> type) {
		// "No root" is stored as Void because ConcurrentHashMap cannot hold null values. A null
		// result would store nothing, and the scan would run again on every call.
		Class<?> root = s_rootOf.computeIfAbsent(type, t -> {
			// The root types come from a fresh model on first use. Two threads may both build the
			// list; the last assignment wins.
			if (s_rootTypes == null) {
				List<Class<?>> types = new ArrayList<Class<?>>();
				for (Composite<?> group : new Serialized().getManagers())
					types.add(group.getType());
				s_rootTypes = types;
			}
			// The first match in the model's order wins, so a root type that is a supertype of a
			// later one takes its objects.
			for (Class<?> r : s_rootTypes)
				if (r.isAssignableFrom(t))
					return r;
			return Void.class;
		});
		return root == Void.class ? null : root;
	}

	/** The words of a class's name, e.g. "HVAC Duct" for HvacDuct, "Device" for IDevice. */
	private static String words(Class<?> type) {
		String name = s_names.get(type);
		if (name != null)
			return name;
		name = type.getSimpleName();
		// The "I" is dropped only when a capital follows, e.g. IDevice becomes Device, while an
		// interface named Item keeps its I.
		if (type.isInterface() && name.matches("I[A-Z].*"))
			name = name.substring(1);
		// A space goes only between a lower-case letter or digit and a capital, so a run of
		// capitals stays one word: HvacDuct becomes "Hvac Duct", but HVACFan stays "HVACFan".
		name = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
		// Only a leading "Hvac" is spelt out, e.g. "Hvac Duct" becomes "HVAC Duct".
		return name.startsWith("Hvac") ? "HVAC" + name.substring(4) : name;
	}

	/** The category of the root group of the type, with the ways to make its objects. */
	private static TVEntryPoint newCategory(Class<?> root) {
		List<Kind> kinds = new ArrayList<Kind>();
		if (root == Grid.class) {
			// The new mesh spans (0,0,0) to (1,1,1) in the SI length unit with 10 cells per axis,
			// so each cell is 0.1 on a side.
			kinds.add(new Kind(Intl.intl("Mesh"), Grid.class, (mod, name) -> {
				SIUS us = new SIUS();
				return new Grid(name, new UnitPoint3D(0, 0, 0, us.getLengthUnit()),
						new UnitPoint3D(1, 1, 1, us.getLengthUnit()), 10, 10, 10);
			}));
		} else if (root == Surface.class) {
			kinds.add(new Kind(Intl.intl("Surface"), Surface.class, (mod, name) -> new Surface(name)));
		} else if (root == Material.class) {
			kinds.add(new Kind(Intl.intl("Material"), Material.class, (mod, name) -> new Material(name)));
		} else if (root == ExSpec.class) {
			kinds.add(new Kind(Intl.intl("Primitive"), ExSpec.class,
					(mod, name) -> new ExSpec(name, ExSpec.TYPE_PRIMITIVE)));
			kinds.add(new Kind(Intl.intl("Lumped (Mass Fractions)"), ExSpec.class,
					(mod, name) -> new ExSpec(name, ExSpec.TYPE_MASS_MIXTURE)));
			kinds.add(new Kind(Intl.intl("Lumped (Volume Fractions)"), ExSpec.class,
					(mod, name) -> new ExSpec(name, ExSpec.TYPE_VOLUME_MIXTURE)));
		} else if (root == Reaction.class) {
			kinds.add(new Kind(Intl.intl("Reaction"), Reaction.class, (mod, name) -> {
				Reaction reac = new Reaction(name);
				// A fuel is set only when the constructor left none.
				if (reac.getFuel() == null)
					reac.setFuel(ExSpecList.getDefaultFuel(true));
				// the first reaction of a model is the one FDS simulates
				if (mod.getReactions().isEmpty())
					reac.setActive(true);
				return reac;
			}));
		} else if (root == Particle.class) {
			kinds.add(new Kind(Intl.intl("Massless Tracer"), Particle.class,
					(mod, name) -> new Particle(name, Particle.Type.TRACER, new Output(1), null)));
			kinds.add(new Kind(Intl.intl("Liquid Droplet"), Particle.class, (mod, name) -> {
				Particle part = new Particle(name, Particle.Type.LIQUID, new Output(10), null);
				part.setSpecies(mod.getExSpecList().find(ExSpecList.Predefined.WATER_VAPOR.getName(), ExSpec.class, true));
				return part;
			}));
			kinds.add(new Kind(Intl.intl("Solid Particle"), Particle.class, (mod, name) -> {
				Particle part = new Particle(name, Particle.Type.SOLID, new Output(10), null);
				part.setSurface(mod.getSurfaceMgr().get(PredefSurf.INERT));
				return part;
			}));
		} else if (root == HeatLinkModel.class) {
			kinds.add(new Kind(Intl.intl("Heat Detector Link"), HeatLinkModel.class, (mod, name) -> new HeatLinkModel(name)));
		} else if (root == SmokeLinkModel.class) {
			kinds.add(new Kind(Intl.intl("Smoke Detector Link"), SmokeLinkModel.class,
					(mod, name) -> new SmokeLinkModel(name)));
		} else if (root == SprinklerLinkModel.class) {
			kinds.add(new Kind(Intl.intl("Sprinkler Link"), SprinklerLinkModel.class,
					(mod, name) -> new SprinklerLinkModel(name)));
		} else if (root == IHvacObject.class) {
			// Each HVAC kind passes its own class as the name type, so a name is looked up in the
			// name space of that class.
			kinds.add(new Kind(Intl.intl("Aircoil"), HvacAircoil.class, (mod, name) -> new HvacAircoil(name)));
			kinds.add(new Kind(Intl.intl("Fan"), HvacFan.class, (mod, name) -> new HvacFan(name)));
			kinds.add(new Kind(Intl.intl("Filter"), HvacFilter.class, (mod, name) -> new HvacFilter(name)));
			kinds.add(new Kind(Intl.intl("Leak"), HvacLeak.class, (mod, name) -> new HvacLeak(name)));
		}
		// A root type not listed above gets no kinds, so canCreate is false for it.
		return new Category(root, words(root), kinds);
	}

	/** The root group of the model whose objects may be of the type; null for none. */
	private static Composite<?> getRoot(PyroMod mod, Class<?> type) {
		for (IPyroObject m : mod.getMembers())
			if (m instanceof Composite && ((Composite<?>) m).getType().isAssignableFrom(type))
				return (Composite<?>) m;
		return null;
	}

	/** The type of objects an object, a group or a class stands for. */
	private static Class<?> typeOf(Object obj) {
		if (obj instanceof Class)
			return (Class<?>) obj;
		// A group stands for the type of its members, so a group and its objects get the same
		// entry point.
		return obj instanceof Composite ? ((Composite<?>) obj).getType() : obj.getClass();
	}

	/** One kind of new object of a category, with the name space its name is unique in. */
	private static final class Kind {
		private final String d_label;
		private final Class<? extends INamed> d_nameType;
		private final BiFunction<PyroMod, String, IPyroObject> d_create;

		Kind(String label, Class<? extends INamed> nameType, BiFunction<PyroMod, String, IPyroObject> create) {
			d_label = label;
			d_nameType = nameType;
			d_create = create;
		}

		@Override
		public String toString() {
			return d_label;
		}
	}

	/** The entry point of the objects of a root group. */
	private static final class Category extends TVEntryPoint {
		private final Class<?> d_type;
		private final String d_name;
		private final List<Kind> d_kinds;

		Category(Class<?> type, String name, List<Kind> kinds) {
			d_type = type;
			d_name = name;
			d_kinds = kinds;
		}

		@Override
		public String getCategoryName() {
			return d_name;
		}

		@Override
		public Composite<?> getCategoryRoot(PyroMod mod, Object obj) {
			return getRoot(mod, d_type);
		}

		@Override
		public boolean canCreate() {
			return !d_kinds.isEmpty();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public IPyroObject showNewDialog(Window owner, Composite<?> group) {
			PyroMod mod = (PyroMod) group.getDomain();
			// A group that belongs to no model cannot make objects, so the dialog is not shown.
			if (d_kinds.isEmpty() || mod == null)
				return null;
			// With a single kind there is nothing to choose, so only the name is asked for, in
			// that kind's name space.
			if (d_kinds.size() == 1) {
				Kind kind = d_kinds.get(0);
				NewDlg<?> dlg = new NewDlg(group, kind.d_nameType, d_name);
				if (dlg.doModal() != guiDialog.OK)
					return null;
				return kind.d_create.apply(mod, dlg.getName().trim());
			}
			// The combo box lists the kinds by their labels (Kind.toString).
			KindDlg dlg = new KindDlg(owner, String.format(Intl.intl("New %s"), d_name),
					(Composite<IPyroObject>) group, Intl.intl("Type:"), new guiComboBox<Kind>(d_kinds));
			if (dlg.doModal() != guiDialog.OK)
				return null;
			return dlg.getSelectedType().d_create.apply(mod, dlg.getSelectedName());
		}
	}

	/** Asks for the kind of a new object and its name, unique among those of its kind. */
	private static final class KindDlg extends NewTypeDlg<IPyroObject, Kind> {
		private static final long serialVersionUID = 1L;

		KindDlg(Window owner, String title, Composite<IPyroObject> group, String typeLbl, guiComboBox<Kind> kinds) {
			super(owner, title, group, typeLbl, kinds);
		}

		@Override
		protected String getNameSuggestion(PyroMod mod, Kind kind) {
			// The suggestion comes from the name space of the chosen kind.
			return mod.getNames(kind.d_nameType).generateName();
		}

		@Override
		protected void validateName(PyroMod mod, Kind kind, String name) throws Exception {
			// The name is trimmed before the check, so names that differ only in outer spaces
			// count as one.
			if (mod.getNames(kind.d_nameType).isRegistered(name.trim()))
				throw new NameInUseException();
		}
	}

	/** The entry point of objects that are kept in no group, and of classes that are no category's type. */
	private static final class Other extends TVEntryPoint {
		private final String d_name;

		Other(String name) {
			d_name = name;
		}

		@Override
		public String getCategoryName() {
			return d_name;
		}

		@Override
		public Composite<?> getCategoryRoot(PyroMod mod, Object obj) {
			// The root is looked up from the object's own type on each call and may be null,
			// whereas a Category always uses its root type.
			return getRoot(mod, typeOf(obj));
		}
	}
}
