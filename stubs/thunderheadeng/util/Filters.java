// Stand-in for Thunderhead's shared library class thunderheadeng.util.Filters:
// ready-made predicates.
package thunderheadeng.util;

import java.util.function.Predicate;

public final class Filters {
	private static final Predicate<Object> ALWAYS_TRUE = o -> true;
	private static final Predicate<Object> ALWAYS_FALSE = o -> false;

	private Filters() {
	}

	/** The predicate that accepts everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) ALWAYS_TRUE;
	}

	/** The predicate that accepts nothing. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) ALWAYS_FALSE;
	}

	/** Whether the predicate is the one that accepts nothing ({@link #alwaysFalse()}). */
	public static boolean alwaysFalse(Predicate<?> filter) {
		return filter == ALWAYS_FALSE;
	}
}
