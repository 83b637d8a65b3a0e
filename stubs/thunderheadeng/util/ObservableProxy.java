// Stand-in for Thunderhead's shared library class thunderheadeng.util.ObservableProxy:
// keeps the observers of an IObservable and tells them of its changes.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

public class ObservableProxy implements IObservable {
	private final IObservable d_owner;
	private final List<IObserver> d_observers = new ArrayList<IObserver>();

	/** @param owner the observable the observers are told about */
	public ObservableProxy(IObservable owner) {
		d_owner = owner;
	}

	public void addObserver(IObserver observer, boolean performInitialNotify) {
		if (!d_observers.contains(observer))
			d_observers.add(observer);
		if (performInitialNotify)
			observer.update(d_owner, null);
	}

	public void deleteObserver(IObserver observer) {
		d_observers.remove(observer);
	}

	/**
	 * Marks the owner changed.
	 *
	 * @param notify whether the observers are told now
	 */
	public void setChanged(boolean notify) {
		if (notify) {
			for (IObserver o : new ArrayList<IObserver>(d_observers))
				o.update(d_owner, null);
		}
	}
}
