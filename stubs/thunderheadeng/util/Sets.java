// Stand-in for Thunderhead's shared library class thunderheadeng.util.Sets: helpers that make
// sets.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class Sets {
	private Sets() {
	}

	/** A (modifiable) hash set of the elements. */
	@SafeVarargs
	public static <T> Set<T> fromArrayHS(T... elems) {
		return new HashSet<T>(Arrays.asList(elems));
	}
}
