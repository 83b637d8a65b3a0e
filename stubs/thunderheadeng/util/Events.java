// Stand-in for Thunderhead's shared library class thunderheadeng.util.Events:
// the changes an EventChannel hands to its observers at once: for each, the
// object that changed and the event codes saying what changed.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public class Events {
	private final List<Change> d_changes;

	Events(List<Change> changes) {
		d_changes = Collections.unmodifiableList(changes);
	}

	/** The changes of the objects that are instances of the class. */
	public IEventRecord getEvents(Class<?> type) {
		return getEvents(type, new Class<?>[0]);
	}

	/**
	 * The changes of the objects that are instances of the class but of none of the excluded
	 * classes.
	 */
	public IEventRecord getEvents(Class<?> type, Class<?>[] excluded) {
		List<Change> changes = new ArrayList<Change>();
		for (Change c : d_changes) {
			if (!type.isInstance(c.d_source))
				continue;
			boolean skip = false;
			for (Class<?> ex : excluded)
				skip |= ex.isInstance(c.d_source);
			if (!skip)
				changes.add(c);
		}
		return new Record(changes);
	}

	/** The objects of the class that changed, in order. */
	public List<Object> getAffectedChannels(Class<?> type) {
		List<Object> ret = new ArrayList<Object>();
		for (Change c : d_changes)
			if (type.isInstance(c.d_source) && !ret.contains(c.d_source))
				ret.add(c.d_source);
		return ret;
	}

	/** Hands each change, in order, to the action: the object that changed and its event codes. */
	public void forEachChange(BiConsumer<Object, List<Object>> action) {
		for (Change c : d_changes)
			action.accept(c.d_source, Arrays.asList(c.d_info));
	}

	/** The changes of some objects. */
	private static final class Record implements IEventRecord {
		private final List<Change> d_recorded;

		Record(List<Change> changes) {
			d_recorded = changes;
		}

		public boolean containsChange(Object eventCode) {
			for (Change c : d_recorded)
				for (Object code : c.d_info)
					if (code == eventCode)
						return true;
			return false;
		}

		public boolean isModified() {
			return !d_recorded.isEmpty();
		}

		public boolean areChangesOnly() {
			return !containsChange(EventChannel.EVT_ADDED) && !containsChange(EventChannel.EVT_REMOVED);
		}

		public boolean areChangesExclusiveTo(Object[] eventCodes) {
			List<Object> allowed = Arrays.asList(eventCodes);
			for (Change c : d_recorded)
				for (Object code : c.d_info)
					if (!allowed.contains(code))
						return false;
			return true;
		}
	}

	/** One change: the object that changed and its event codes. */
	static final class Change {
		final Object d_source;
		final Object[] d_info;

		Change(Object source, Object[] info) {
			d_source = source;
			d_info = info.clone();
		}
	}
}
