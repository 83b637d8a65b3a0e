// Stand-in for Thunderhead's shared library class thunderheadeng.util.Predicates:
// constant predicates.
package thunderheadeng.util;

import java.util.function.Predicate;

public final class Predicates {
	private Predicates() {
	}

	/** A predicate that answers the given value for every object. */
	public static <T> Predicate<T> always(boolean value) {
		return value ? Filters.<T> alwaysTrue() : Filters.<T> alwaysFalse();
	}

	public static <T> Predicate<T> alwaysFalse() {
		return Filters.alwaysFalse();
	}
}
