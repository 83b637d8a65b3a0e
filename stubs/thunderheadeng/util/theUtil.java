// Stand-in for Thunderhead's shared library class thunderheadeng.util.theUtil:
// null-safe equality and tolerance comparison, and small helpers for arrays
// and collections.
package thunderheadeng.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public final class theUtil {
	private theUtil() {
	}

	/** Null-safe equality: two nulls are equal, otherwise a.equals(b). */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Whether two numbers differ by no more than the tolerance. */
	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	/** Whether a number is no further from 0 than the tolerance. */
	public static boolean eq0(double a, double tol) {
		return Math.abs(a) <= tol;
	}

	/** Null-safe hash code: 0 for null. */
	public static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/** Whether the array holds an element equal to the object (null-safe). */
	public static boolean contains(Object obj, Object[] array) {
		for (Object e : array) {
			if (equal(obj, e))
				return true;
		}
		return false;
	}

	/**
	 * Whether the array holds an element equivalent to the object: one for
	 * which the object's public isEquiv(Object) method answers true, or, when
	 * the object has no such method, one equal to it.
	 */
	public static boolean containsEquiv(Object obj, Object[] array) {
		Method isEquiv = null;
		if (obj != null) {
			try {
				isEquiv = obj.getClass().getMethod("isEquiv", Object.class);
				isEquiv.trySetAccessible(); // the method may be declared by a class that is not public
			} catch (NoSuchMethodException e) {
				// compared with equals
			}
		}
		for (Object e : array) {
			if (isEquiv == null) {
				if (equal(obj, e))
					return true;
			} else {
				try {
					if (Boolean.TRUE.equals(isEquiv.invoke(obj, e)))
						return true;
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException(ex);
				} catch (InvocationTargetException ex) {
					Throwable cause = ex.getCause();
					if (cause instanceof RuntimeException)
						throw (RuntimeException) cause;
					if (cause instanceof Error)
						throw (Error) cause;
					throw new IllegalStateException(cause);
				}
			}
		}
		return false;
	}

	/** The elements of the collection in an array of the given element class. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
		return c.toArray((T[]) Array.newInstance(type, c.size()));
	}

	/** The numbers of the collection in an int array. */
	public static int[] toIntArray(Collection<Integer> c) {
		int[] ret = new int[c.size()];
		int i = 0;
		for (Integer n : c)
			ret[i++] = n;
		return ret;
	}

	/** The count numbers start, start+1, ..., start+count-1. */
	public static int[] sequentialList(int start, int count) {
		int[] ret = new int[count];
		for (int i = 0; i < count; i++)
			ret[i] = start + i;
		return ret;
	}

	/** The elements that pass the test, in order. */
	public static <T> List<T> filter(Iterable<? extends T> c, Predicate<? super T> test) {
		List<T> ret = new ArrayList<T>();
		for (T e : c) {
			if (test.test(e))
				ret.add(e);
		}
		return ret;
	}

	/** The elements that are instances of the class, in order. */
	public static <T> List<T> filter(Iterable<?> c, Class<T> type) {
		List<T> ret = new ArrayList<T>();
		for (Object e : c) {
			if (type.isInstance(e))
				ret.add(type.cast(e));
		}
		return ret;
	}

	/** The elements that are instances of the class and pass the test, in order. */
	public static <T> List<T> filter(Iterable<?> c, Class<T> type, Predicate<? super T> test) {
		List<T> ret = new ArrayList<T>();
		for (Object e : c) {
			if (type.isInstance(e)) {
				T t = type.cast(e);
				if (test.test(t))
					ret.add(t);
			}
		}
		return ret;
	}

	/** The results of the function applied to each element, in order. */
	public static <T, R> List<R> map(Iterable<? extends T> c, Function<? super T, ? extends R> f) {
		List<R> ret = new ArrayList<R>();
		for (T e : c)
			ret.add(f.apply(e));
		return ret;
	}

	/**
	 * Finds the key in the list sorted by the comparator: its index, or
	 * -(insertion point) - 1 when it is not there.
	 */
	public static <T> int binarySearch(java.util.List<? extends T> list, T key, java.util.Comparator<? super T> cmp) {
		return java.util.Collections.binarySearch(list, key, cmp);
	}

	/**
	 * A deep copy made by serializing the object and reading it back: the
	 * copy holds copies of everything the object refers to.
	 *
	 * @throws IOException when something it refers to can't be serialized
	 */
	@SuppressWarnings("unchecked")
	public static <T> T serialCopy(T obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The angle rounded to the nearest multiple of the step, in the unit,
	 * less whole turns so that it lies between one turn back and one turn on
	 * (e.g. 100 degrees by 90: 90; 440: 90; -300: -270).
	 */
	public static thunderheadeng.units.UnitDouble roundAngle(thunderheadeng.units.UnitDouble angle,
			thunderheadeng.units.UnitDouble step, org.jscience.physics.units.Unit unit) {
		double s = step.getValue(unit);
		double turn = new thunderheadeng.units.UnitDouble(360.0, org.jscience.physics.units.NonSI.DEGREE_ANGLE)
				.getValue(unit);
		double v = Math.round(angle.getValue(unit) / s) * s;
		v = Math.round(v % turn / s) * s;
		return new thunderheadeng.units.UnitDouble(v == 0 ? 0.0 : v, unit);
	}

	/** The items in the comparator's order. */
	public static <T> java.util.List<T> sort(java.util.Comparator<? super T> order, java.util.Collection<? extends T> items) {
		java.util.List<T> ret = new java.util.ArrayList<T>(items);
		ret.sort(order);
		return ret;
	}
}
