// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IObjectFilter:
// decides which objects are left out; its toString() says why.
package thunderheadeng.util;

public interface IObjectFilter<T> {
	/** Whether the object is left out. */
	boolean shouldFilter(T obj);
}
