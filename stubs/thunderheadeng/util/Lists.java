// Stand-in for Thunderhead's shared library class thunderheadeng.util.Lists: helpers that make
// lists.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Lists {
	private Lists() {
	}

	/** A (modifiable) list of the size, each element the value. */
	public static <T> List<T> filled(int size, T value) {
		return new ArrayList<T>(Collections.nCopies(size, value));
	}
}
