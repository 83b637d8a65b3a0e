// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IEventObserver:
// told by an EventChannel of the changes made to a model.
package thunderheadeng.util;

public interface IEventObserver {
	void update(Events events);
}
