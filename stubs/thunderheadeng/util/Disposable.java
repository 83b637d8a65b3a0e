// Stand-in for Thunderhead's shared library interface thunderheadeng.util.Disposable: an object that holds
// resources (windows, files) until it is told it is no longer used.
package thunderheadeng.util;

public interface Disposable {
	/** Lets go of what the object holds; it is not used after this. */
	void dispose();
}
