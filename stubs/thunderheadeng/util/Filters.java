// Stand-in for Thunderhead's shared library class thunderheadeng.util.Filters:
// ready-made predicates.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

public final class Filters {
	private static final Predicate<Object> ALWAYS_TRUE = o -> true;
	private static final Predicate<Object> ALWAYS_FALSE = o -> false;

	private Filters() {
	}

	/** The predicate that accepts everything. */
	/** Accepts everything. */
	public static <T> Predicate<T> acceptAll() {
		return alwaysTrue();
	}

	/** Accepts everything (of the class). */
	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return alwaysTrue();
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) ALWAYS_TRUE;
	}

	/** The predicate that accepts nothing. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) ALWAYS_FALSE;
	}

	/** The predicate that accepts all but the given objects (told apart by identity). */
	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		Object[] rejected = Arrays.copyOf(objs, objs.length, Object[].class);
		return o -> {
			for (Object r : rejected) {
				if (r == o)
					return false;
			}
			return true;
		};
	}

	/** Whether the predicate is the one that accepts nothing ({@link #alwaysFalse()}). */
	/** Accepts the objects in the collection. */
	public static <T> Predicate<T> accept(Collection<?> objs) {
		return o -> objs.contains(o);
	}

	/** Accepts the objects not in the collection. */
	public static <T> Predicate<T> reject(Collection<? extends T> objs) {
		return o -> !objs.contains(o);
	}

	public static boolean alwaysFalse(Predicate<?> filter) {
		return filter == ALWAYS_FALSE;
	}
}
