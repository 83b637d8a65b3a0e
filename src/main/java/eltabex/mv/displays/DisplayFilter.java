package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.view.AViewGeomProp;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;

/**
 * Which of the model's objects the model view shows (View > Show): the
 * kinds of object shown, the objects not hidden one by one, and, when a
 * floor is chosen, only what lies on that floor. Labels (the names of
 * devices and HVAC parts) may be shown or not. The camera and section box
 * of a saved view are always shown when the view is.
 */
public class DisplayFilter {
	/** The kinds of object that are shown or hidden together. */
	public enum Category {
		/**
		 * Order matters: of returns the first match, so an object of two listed types falls into
		 * the earlier category.
		 */
		MESHES(Intl.intl("Meshes"), Grid.class),
		HOLES(Intl.intl("Holes"), IHole.class),
		VENTS(Intl.intl("Vents"), Vent.class),
		OBSTRUCTIONS(Intl.intl("Obstructions"), IObstruction.class),
		DEVICES(Intl.intl("Devices"), IDevice.class),
		HVAC(Intl.intl("HVAC"), IHvacGeomComp.class),
		OUTPUT(Intl.intl("Output"), Slice.class, IMeasurementStat.class),
		FLOOR_IMAGES(Intl.intl("Floor Images"), Floor.class),
		/** Everything else shown: initial regions, particle clouds, ... */
		OTHER(Intl.intl("Other Objects"));

		private final String d_name;
		private final Class<?>[] d_types;

		private Category(String name, Class<?>... types) {
			d_name = name;
			d_types = types;
		}

		/** The name shown in the View > Show menu. */
		public String getName() {
			return d_name;
		}

		/** The kind of the object: the first whose types it is of, else OTHER. */
		public static Category of(Object obj) {
			for (Category c : values())
				for (Class<?> type : c.d_types)
					if (type.isInstance(obj))
						return c;
			return OTHER;
		}
	}

	private final Set<Category> d_hidden = EnumSet.noneOf(Category.class);
	private Floor d_floor = null;
	private boolean d_labels = true;
	private final List<ChangeListener> d_listeners = new ArrayList<ChangeListener>();

	/** Whether the model view shows the object. */
	public boolean isShown(Object obj) {
		// A saved view's props are shown regardless of category, visibility or floor.
		if (obj instanceof AViewGeomProp)
			return true;
		if (d_hidden.contains(Category.of(obj)))
			return false;
		if (!isVisible(obj))
			return false;
		return d_floor == null || isOnFloor(obj, d_floor);
	}

	/** Whether the object is not hidden by its own visibility (objects that have none count as visible). */
	private static boolean isVisible(Object obj) {
		if (obj instanceof FDSObject)
			return ((FDSObject) obj).isVisible();
		if (obj instanceof Grid)
			return ((Grid) obj).isVisible();
		if (obj instanceof Slice)
			return ((Slice) obj).isVisible();
		if (obj instanceof AMsrStat)
			return ((AMsrStat) obj).isVisible();
		return true;
	}

	/**
	 * Whether the object lies on the floor: a floor is only on itself; a
	 * geometry overlaps the floor's height, from the bottom of its slab to
	 * the top of its walls (touching counts).
	 */
	static boolean isOnFloor(Object obj, Floor floor) {
		if (obj instanceof Floor)
			return obj == floor;
		// Objects that are not geometry sources, or have null geometry, count as lying on every
		// floor.
		if (!(obj instanceof IPyroGeomSrc) || ((IPyroGeomSrc) obj).getGeom() == null)
			return true;
		AABox bounds = ((IPyroGeomSrc) obj).getBounds();
		// Bounds with min above max hold no geometry.
		if (bounds.getMinZ() > bounds.getMaxZ())
			return true; // no geometry: nothing to place
		double elevation = floor.getElevation().get(Geometry.LU);
		double bottom = elevation - floor.getSlabThickness().get(Geometry.LU);
		double top = elevation + floor.getWallHeight().get(Geometry.LU);
		// Example: elevation 3, slab 0.2, walls 2.8 give 2.8 to 5.8, so an object spanning z 5.8
		// to 6 counts.
		return bounds.getMaxZ() >= bottom && bounds.getMinZ() <= top;
	}

	/** Whether the kind of object is shown. */
	public boolean isShown(Category category) {
		return !d_hidden.contains(category);
	}

	public void setShown(Category category, boolean shown) {
		// add and remove report whether the set changed, so listeners are told only of real
		// changes.
		if (shown ? d_hidden.remove(category) : d_hidden.add(category))
			fireChanged();
	}

	/** The floor whose objects alone are shown; null: all are. */
	public Floor getFloor() {
		return d_floor;
	}

	public void setFloor(Floor floor) {
		if (floor == d_floor)
			return;
		d_floor = floor;
		fireChanged();
	}

	/** Whether the names of devices and HVAC parts are shown beside them. */
	public boolean areLabelsShown() {
		return d_labels;
	}

	public void setLabelsShown(boolean shown) {
		if (shown == d_labels)
			return;
		d_labels = shown;
		fireChanged();
	}

	/** The listener is told after each change of the filter. */
	public void addChangeListener(ChangeListener l) {
		d_listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		d_listeners.remove(l);
	}

	private void fireChanged() {
		ChangeEvent e = new ChangeEvent(this);
		// Iterates over a copy, so a listener may remove itself while being told.
		for (ChangeListener l : new ArrayList<ChangeListener>(d_listeners))
			l.stateChanged(e);
	}
}
