// Stand-in for Thunderhead's shared library interface thunderheadeng.util.Keyable:
// an object known by an integer key (how native streams refer to objects).
package thunderheadeng.util;

public interface Keyable {
	/** The key of this object; never 0 (0 stands for null). */
	int getKey();
}
