// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IObserver:
// told when an IObservable changes.
package thunderheadeng.util;

public interface IObserver {
	void update(IObservable observable, Object arg);
}
