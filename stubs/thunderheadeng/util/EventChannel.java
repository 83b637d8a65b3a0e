// Stand-in for Thunderhead's shared library class thunderheadeng.util.EventChannel:
// the hub where changes to a model are announced; it keeps the observers and
// hands each change to them.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventChannel {
	/** Event code: the object changed in some unspecified way. */
	public static final Object EVT_GENERAL = new Object() {
		@Override
		public String toString() {
			return "EVT_GENERAL";
		}
	};

	/** Event code: the object was added (to a model, a group). */
	public static final Object EVT_ADDED = new Object() {
		@Override
		public String toString() {
			return "EVT_ADDED";
		}
	};

	/** Event code: the object was removed. */
	public static final Object EVT_REMOVED = new Object() {
		@Override
		public String toString() {
			return "EVT_REMOVED";
		}
	};

	private final List<IEventObserver> d_observers = new CopyOnWriteArrayList<IEventObserver>();

	public EventChannel() {
	}

	public void addObserver(IEventObserver observer) {
		if (!d_observers.contains(observer))
			d_observers.add(observer);
	}

	public void deleteObserver(IEventObserver observer) {
		d_observers.remove(observer);
	}

	/**
	 * Tells every observer that the object changed.
	 *
	 * @param info the event codes saying what changed
	 */
	public void changed(Object source, Object[] info) {
		List<Events.Change> changes = new ArrayList<Events.Change>(1);
		changes.add(new Events.Change(source, info));
		Events events = new Events(changes);
		for (IEventObserver o : d_observers)
			o.update(events);
	}
}
