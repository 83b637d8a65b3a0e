// Stand-in for Thunderhead's shared library class thunderheadeng.util.Events:
// the changes an EventChannel hands to its observers at once: for each, the
// object that changed and the event codes saying what changed.
package thunderheadeng.util;

import java.util.Collections;
import java.util.List;

public class Events {
	private final List<Change> d_changes;

	Events(List<Change> changes) {
		d_changes = Collections.unmodifiableList(changes);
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
