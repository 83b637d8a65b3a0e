package eltabex.mv.displays;

import java.util.function.Predicate;

/**
 * Which objects a display manager shows: those of a type that the test
 * accepts, but of none of the excluded types.
 */
public class ObjFilter<T> {
	private final Class<T> d_type;
	private final Predicate<? super T> d_accept;
	private final Class<?>[] d_excluded;

	public ObjFilter(Class<T> type, Predicate<? super T> accept, Class<?>... excluded) {
		d_type = type;
		d_accept = accept;
		// The array is copied, so later changes to the caller's array don't change the filter.
		d_excluded = excluded.clone();
	}

	public Class<T> getType() {
		return d_type;
	}

	/** Whether the object is one the manager shows. */
	public boolean test(Object obj) {
		if (!d_type.isInstance(obj))
			return false;
		for (Class<?> ex : d_excluded)
			if (ex.isInstance(obj))
				return false;
		// The cast cannot fail after the type test. Excluded types are tested first, so the test
		// never sees an excluded object.
		return d_accept.test(d_type.cast(obj));
	}

	/** The filter as a test of any object. */
	public Predicate<Object> toArbitraryPredicate() {
		return this::test;
	}
}
