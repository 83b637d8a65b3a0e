package eltabex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A light-weight holder of an array that a model object keeps (and saves):
 * an array of one element is held as the element itself, saving the array;
 * other arrays are held as a list of their elements, equal to the holder of
 * equal elements (so that equal objects hold equal arrays).
 */
public final class LWArray {
	private LWArray() {
	}

	/**
	 * The holder of a copy of the array: the single non-null element of an
	 * array of one, else a list of the elements; null for null.
	 */
	public static <T> Object newArray(T[] elems) {
		if (elems == null)
			return null;
		// Only an element that toArray can't mistake for a list or array is kept bare; a lone
		// null, array or List stays wrapped in a list.
		if (elems.length == 1 && elems[0] != null && !elems[0].getClass().isArray() && !(elems[0] instanceof List))
			return elems[0];
		// A new list, so later changes to the caller's array don't reach the holder.
		return new ArrayList<T>(Arrays.asList(elems));
	}

	/**
	 * The elements the holder holds, in a new array of the given element type;
	 * empty for the null holder.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Object holder, Class<T> type) {
		if (holder == null)
			return (T[]) Array.newInstance(type, 0);
		if (holder instanceof List || holder.getClass().isArray()) {
			Object[] elems = holder instanceof List ? ((List<?>) holder).toArray() : (Object[]) holder;
			T[] ret = (T[]) Array.newInstance(type, elems.length);
			System.arraycopy(elems, 0, ret, 0, elems.length);
			return ret;
		}
		T[] ret = (T[]) Array.newInstance(type, 1);
		// A bare holder not of the given type throws ClassCastException.
		ret[0] = type.cast(holder);
		return ret;
	}
}
