// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IObservable:
// something whose changes IObservers are told of.
package thunderheadeng.util;

public interface IObservable {
	/**
	 * @param performInitialNotify whether the observer is told at once, as if
	 *            a change had happened
	 */
	void addObserver(IObserver observer, boolean performInitialNotify);

	void deleteObserver(IObserver observer);
}
