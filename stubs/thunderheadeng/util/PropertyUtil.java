// Stand-in for Thunderhead's shared library class thunderheadeng.util.PropertyUtil: reads and
// writes one property of many objects at once, as the editing panels do for a selection.
package thunderheadeng.util;

import java.util.Collection;
import java.util.Objects;

public final class PropertyUtil {
	private PropertyUtil() {
	}

	/** A property of objects of one type. */
	public interface IProp<T, V> {
		/** The object's value. */
		Object get(T obj);

		void set(T obj, V value);

		/** Whether the two values are the same value of the property. */
		boolean equal(V a, V b);

		/** Whether the object has the property. */
		boolean applies(Object obj);
	}

	/** A property of the objects of a class; values are the same when equals says so. */
	public static abstract class AProp<T, V> implements IProp<T, V> {
		private final Class<T> d_type;

		public AProp(Class<T> type) {
			d_type = type;
		}

		@Override
		public boolean equal(V a, V b) {
			return Objects.equals(a, b);
		}

		@Override
		public boolean applies(Object obj) {
			return d_type.isInstance(obj);
		}
	}

	/**
	 * The value the objects that have the property share; null when they
	 * have different values, or when none has the property.
	 */
	@SuppressWarnings("unchecked")
	public static <T, V> Object getProperty(IProp<T, V> prop, Collection<? extends T> objs) {
		boolean first = true;
		Object value = null;
		for (T obj : objs) {
			if (!prop.applies(obj))
				continue;
			Object v = prop.get(obj);
			if (first) {
				value = v;
				first = false;
			} else if (!prop.equal((V) value, (V) v)) {
				return null;
			}
		}
		return value;
	}

	/** Gives the value to each of the objects that has the property. */
	public static <T, V> void setProperty(IProp<T, V> prop, V value, Collection<? extends T> objs) {
		for (T obj : objs) {
			if (prop.applies(obj))
				prop.set(obj, value);
		}
	}
}
