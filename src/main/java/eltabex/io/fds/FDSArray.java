package eltabex.io.fds;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;

import thunderheadeng.units.UnitDouble;

/**
 * The value of an array parameter of an FDS record (XB=..., SURF_IDS=..., LOSS(1:2,1)=...). It
 * holds up to the product of its dimensions elements in FDS (Fortran, column-major) order:
 * element (i, j) of a two-dimensional array is at flat index i + j * dims[0]. Elements that were
 * not given are null. As a list it holds the elements up to the last one given; {@link #get(int)}
 * answers null for the others within the dimensions.
 */
public class FDSArray<T> extends AbstractList<T> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private final int[] d_dims;
	private ArrayList<T> d_elems;

	/**
	 * An array of the given dimensions with no element given.
	 */
	public FDSArray(int[] dims) {
		// The dimensions are cloned so later changes to the caller's array cannot alter them.
		d_dims = dims.clone();
		d_elems = new ArrayList<T>();
	}

	/**
	 * A one-dimensional array of the given elements.
	 */
	@SafeVarargs
	public FDSArray(T... values) {
		d_dims = new int[] { values.length };
		d_elems = new ArrayList<T>(Arrays.asList(values));
		// Trailing nulls are dropped: new FDSArray("a", null) has size 1 and capacity 2.
		trim();
	}

	/** The number of elements the array holds at most. */
	public int getCapacity() {
		// No dimensions give 1. A zero dimension gives 0, so every get throws.
		int n = 1;
		for (int d : d_dims) {
			n *= d;
		}
		return n;
	}

	@Override
	public int size() {
		return d_elems.size();
	}

	/**
	 * The element at the flat index, or null when it was not given.
	 *
	 * @throws IndexOutOfBoundsException when the index is outside the dimensions
	 */
	@Override
	public T get(int index) {
		// Bounds are the dimensions, not the size, so indices between size and capacity answer
		// null.
		if (index < 0 || index >= getCapacity()) {
			throw new IndexOutOfBoundsException("Index " + index + " outside " + Arrays.toString(d_dims));
		}
		return index < d_elems.size() ? d_elems.get(index) : null;
	}

	/**
	 * The element (i, j) of a two-dimensional array (0-based), or null when it was not given.
	 */
	public T get(int i, int j) {
		return get(toFlat(new int[] { i, j }));
	}

	/**
	 * Sets the element at the flat index (null: not given).
	 *
	 * @return the element it replaces
	 */
	@Override
	public T set(int index, T value) {
		// get checks the bounds before the list is padded, so an index outside them throws with
		// nothing changed.
		T old = get(index);
		while (d_elems.size() <= index) {
			d_elems.add(null);
		}
		d_elems.set(index, value);
		// Setting the last given element to null shrinks the size.
		trim();
		return old;
	}

	/**
	 * Sets the element at the index (one 0-based index per dimension; missing trailing indices
	 * are 0).
	 */
	public void set(T value, int[] index) {
		set(toFlat(index), value);
	}

	/**
	 * Copies the elements (unit values) into the array given, which is returned; elements past
	 * its end are left out, places past the elements are set to null.
	 */
	public UnitDouble[] toFlatArray(UnitDouble[] dest) {
		for (int i = 0; i < dest.length; i++) {
			// Elements are cast; an element that is not a UnitDouble throws ClassCastException.
			dest[i] = i < d_elems.size() ? (UnitDouble) d_elems.get(i) : null;
		}
		return dest;
	}

	@Override
	@SuppressWarnings("unchecked")
	public FDSArray<T> clone() {
		try {
			FDSArray<T> copy = (FDSArray<T>) super.clone();
			// The element list is copied so changes to the clone don't reach this array. The
			// dimensions are shared and never written.
			copy.d_elems = new ArrayList<T>(d_elems);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** The flat index of the index (one 0-based index per dimension). */
	int toFlat(int[] index) {
		// Column-major: with dims {3, 2}, index {1, 1} is 1 + 1 * 3 = 4. Indices beyond the
		// dimensions must be 0.
		int flat = 0;
		int stride = 1;
		for (int d = 0; d < d_dims.length; d++) {
			int ix = d < index.length ? index[d] : 0;
			if (ix < 0 || ix >= d_dims[d]) {
				throw new IndexOutOfBoundsException("Index " + Arrays.toString(index) + " outside "
						+ Arrays.toString(d_dims));
			}
			flat += ix * stride;
			stride *= d_dims[d];
		}
		for (int d = d_dims.length; d < index.length; d++) {
			if (index[d] != 0) {
				throw new IndexOutOfBoundsException("Index " + Arrays.toString(index) + " outside "
						+ Arrays.toString(d_dims));
			}
		}
		return flat;
	}

	/** The index (one 0-based index per dimension) of the flat index. */
	static int[] toIndex(int[] dims, int flat) {
		// The inverse of toFlat: with dims {3, 2}, flat 4 gives {1, 1}.
		int[] index = new int[dims.length];
		for (int d = 0; d < dims.length; d++) {
			index[d] = flat % dims[d];
			flat /= dims[d];
		}
		return index;
	}

	/**
	 * Keeps the rule that the last element held is never null.
	 */
	private void trim() {
		int n = d_elems.size();
		while (n > 0 && d_elems.get(n - 1) == null) {
			d_elems.remove(--n);
		}
	}
}
