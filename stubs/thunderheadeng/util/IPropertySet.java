// Stand-in for Thunderhead's shared library interface thunderheadeng.util.IPropertySet:
// a set of typed properties; each key (a Prop) has a name and a default value.
package thunderheadeng.util;

import java.io.Serializable;

public interface IPropertySet {
	/** Whether a value has been set for the property. */
	<T> boolean isDefined(Prop<T> key);

	/** The value of the property: the one set, or else the key's default. */
	<T> T get(Prop<T> key);

	<T> void set(Prop<T> key, T value);

	/** Forgets the value set for the property, so that it has its default again. */
	<T> void remove(Prop<T> key);

	/** Sets the value, or removes the property when the value equals its default. */
	default <T> void setIfNotDefault(Prop<T> key, T value) {
		if (theUtil.equal(value, key.getDefault()))
			remove(key);
		else
			set(key, value);
	}

	/**
	 * The key of a property: its name and default value. Two keys of the same
	 * class and name are the same key, so that keys read back from a saved
	 * model find the values of the constants they were written from.
	 */
	public static class Prop<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String d_name;
		private final T d_default;

		public Prop(String name, T defaultValue) {
			d_name = name;
			d_default = defaultValue;
		}

		public String getName() {
			return d_name;
		}

		public T getDefault() {
			return d_default;
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass() && d_name.equals(((Prop<?>) obj).d_name);
		}

		@Override
		public int hashCode() {
			return d_name.hashCode();
		}

		@Override
		public String toString() {
			return d_name;
		}
	}

	/**
	 * A property key declared as a constant of the class whose values it
	 * names (e.g. a parameter of an FDS record kept in a property set).
	 */
	public static class Property<T> extends Prop<T> {
		private static final long serialVersionUID = 1L;

		/** The default value (as {@link #getDefault()}). */
		public final T defVal;

		public Property(String name, T defaultValue) {
			super(name, defaultValue);
			defVal = defaultValue;
		}
	}
}
