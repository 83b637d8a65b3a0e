package eltabex;

import java.util.HashMap;
import java.util.Map;

import eltabex.domain.Composite;
import eltabex.domain.GridList;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.devices.IDevice;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.NameGenerator;

/**
 * The model EltaBex edits: everything written to one FDS input file. It holds
 * the root groups of the objects, registers their names so that new names can
 * be made unique, and tells its observers what changed.
 */
public class PyroMod {
	/** Event code: an object was shown or hidden. */
	public static final Object EVT_VISIBILITY_CHANGED = new Object();
	/** Event code: an object was added to the model. */
	public static final Object EVT_ADDED = new Object();
	/** Event code: an object was removed from the model. */
	public static final Object EVT_REMOVED = new Object();

	private final Serialized d_model;
	private final EventChannel d_events = new EventChannel();
	private final Map<Class<?>, NameGenerator> d_names = new HashMap<Class<?>, NameGenerator>();

	public PyroMod() {
		d_model = new Serialized();
		for (Composite<?> root : d_model.getManagers()) {
			root.setDomain(this);
			registerNames(root);
		}
	}

	public GridList getGridManager() {
		return d_model.grids;
	}

	public Composite<IDevice> getDevices() {
		return d_model.devices;
	}

	public EventChannel getEvents() {
		return d_events;
	}

	/**
	 * The names in use among the objects sharing a name space with the given
	 * object or class: all the objects that one root group may hold.
	 */
	public NameGenerator getNames(Object objOrClass) {
		Class<?> cls = objOrClass instanceof Class ? (Class<?>) objOrClass : objOrClass.getClass();
		Class<?> key = cls;
		for (Composite<?> root : d_model.getManagers()) {
			if (root.getType().isAssignableFrom(cls)) {
				key = root.getType();
				break;
			}
		}
		NameGenerator names = d_names.get(key);
		if (names == null) {
			names = new NameGenerator(key.getSimpleName());
			d_names.put(key, names);
		}
		return names;
	}

	/** Tells the observers that the object changed. */
	public void fireChanged(IPyroObject obj, Object... info) {
		d_events.changed(obj, info.length == 0 ? new Object[] { EventChannel.EVT_GENERAL } : info);
	}

	/** An object (or group) was added to one of the model's groups. */
	public void objectAdded(IPyroObject obj) {
		registerNames(obj);
		fireChanged(obj, EVT_ADDED);
	}

	/** An object (or group) was removed from one of the model's groups. */
	public void objectRemoved(IPyroObject obj) {
		unregisterNames(obj);
		fireChanged(obj, EVT_REMOVED);
	}

	private void registerNames(IPyroObject obj) {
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
