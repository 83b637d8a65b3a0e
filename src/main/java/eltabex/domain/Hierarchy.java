package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Walks groups of model objects.
 */
public final class Hierarchy {
	private Hierarchy() {
	}

	/**
	 * The objects of the type among the given ones and inside the groups among
	 * them, in tree order (a group that is of the type comes before its members).
	 */
	public static <T> List<T> flatten(Collection<?> roots, Class<T> type) {
		return flatten(roots, type, o -> true);
	}

	/** As {@link #flatten(Collection, Class)}, keeping only those that pass the filter. */
	public static <T> List<T> flatten(Collection<?> roots, Class<T> type, Predicate<? super T> filter) {
		List<T> ret = new ArrayList<T>();
		for (Object o : roots)
			collect(o, type, filter, ret);
		return ret;
	}

	private static <T> void collect(Object o, Class<T> type, Predicate<? super T> filter, List<T> target) {
		// The filter only decides whether the object itself is taken; the members of a rejected
		// group are still walked.
		if (type.isInstance(o) && filter.test(type.cast(o)))
			target.add(type.cast(o));
		// Recurses into every group, whatever its type, so objects nested at any depth are found.
		if (o instanceof Composite)
			for (IPyroObject m : ((Composite<?>) o).getMembers())
				collect(m, type, filter, target);
	}
}
