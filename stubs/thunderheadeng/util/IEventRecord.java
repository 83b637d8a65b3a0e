// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IEventRecord: the
// changes of one batch of events (Events) made to some objects, e.g. those of one class.
package thunderheadeng.util;

public interface IEventRecord {
	/** Whether any change has the event code. */
	boolean containsChange(Object eventCode);

	/** Whether there is any change. */
	boolean isModified();

	/**
	 * Whether all the changes are changes of objects that stay, none an object added or removed
	 * (event codes {@link EventChannel#EVT_ADDED}, {@link EventChannel#EVT_REMOVED}).
	 */
	boolean areChangesOnly();

	/** Whether every event code of every change is one of the codes given. */
	boolean areChangesExclusiveTo(Object[] eventCodes);
}
