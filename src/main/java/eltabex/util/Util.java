package eltabex.util;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Helpers for the model's collections.
 */
public final class Util {
	private Util() {
	}

	/**
	 * Keeps in the collection only the nulls and the elements of the given
	 * type.
	 */
	public static <T> void keepIfNullOr(Collection<T> c, Class<?> type) {
		c.removeIf(e -> e != null && !type.isInstance(e));
	}

	/**
	 * Keeps in the collection only the nulls and the elements that pass the
	 * test.
	 */
	public static <T> void keepIfNullOr(Collection<T> c, Predicate<? super T> test) {
		c.removeIf(e -> e != null && !test.test(e));
	}

	/** Keeps in the collection only the nulls. */
	public static <T> void keepOnlyNull(Collection<T> c) {
		c.removeIf(Objects::nonNull);
	}

	/** Whether the collection holds any of the items. */
	public static boolean containsAny(Collection<?> c, Object[] items) {
		for (Object item : items)
			if (c.contains(item))
				return true;
		return false;
	}
}
