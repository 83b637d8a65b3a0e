// Stand-in for Thunderhead's shared library class thunderheadeng.util.TypedProp: a property of a
// property set (e.g. a preference) whose values are of one type: its key and its default value.
package thunderheadeng.util;

public class TypedProp<T> {
	/** The key the property's value is kept under. */
	public final String key;
	/** The value when none is kept. */
	public final T defaultValue;

	public TypedProp(String key, T defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	@Override
	public String toString() {
		return key;
	}
}
