package eltabex.util;

import java.util.Comparator;

/**
 * Orders objects by the names they are shown with, ignoring case.
 */
public abstract class ANameSorter<T> implements Comparator<T> {
	/** The name the object is shown with. */
	protected abstract String getName(T object);

	@Override
	public int compare(T a, T b) {
		// Names differing only in case compare as equal; a null name throws NullPointerException.
		return String.CASE_INSENSITIVE_ORDER.compare(getName(a), getName(b));
	}
}
