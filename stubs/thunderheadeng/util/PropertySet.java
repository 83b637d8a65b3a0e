// Stand-in for Thunderhead's shared library class thunderheadeng.util.PropertySet:
// a property set that keeps the values set, in the order they were first set.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet, Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<Prop<?>, Object> d_values = new LinkedHashMap<Prop<?>, Object>();

	public PropertySet() {
	}

	@Override
	public <T> boolean isDefined(Prop<T> key) {
		return d_values.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> key) {
		if (!d_values.containsKey(key))
			return key.getDefault();
		return (T) d_values.get(key);
	}

	@Override
	public <T> void set(Prop<T> key, T value) {
		d_values.put(key, value);
	}

	@Override
	public <T> void remove(Prop<T> key) {
		d_values.remove(key);
	}

	/** Equal when the same properties are set to equal values. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof PropertySet && d_values.equals(((PropertySet) obj).d_values);
	}

	@Override
	public int hashCode() {
		return d_values.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<Prop<?>, Object> e : d_values.entrySet()) {
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(e.getKey().getName()).append('=').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
