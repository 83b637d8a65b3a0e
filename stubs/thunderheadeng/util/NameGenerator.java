// Stand-in for Thunderhead's shared library class thunderheadeng.util.NameGenerator:
// the names in use in one name space, counted so that an object removed under
// a shared name leaves the name in use for the others.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class NameGenerator implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_base;
	private final Map<String, Integer> d_names = new HashMap<String, Integer>();

	/** @param base the stem of the names this space generates */
	public NameGenerator(String base) {
		d_base = base;
	}

	public void registerName(String name) {
		if (name != null)
			d_names.merge(name, 1, Integer::sum);
	}

	public void unregisterName(String name) {
		Integer count = d_names.get(name);
		if (count == null)
			return;
		if (count <= 1)
			d_names.remove(name);
		else
			d_names.put(name, count - 1);
	}

	/** An object in this space was renamed. */
	public void updateRegisteredName(String oldName, String newName) {
		unregisterName(oldName);
		registerName(newName);
	}

	public boolean isRegistered(String name) {
		return d_names.containsKey(name);
	}

	/** A copy with the same names registered, counted the same. */
	public NameGenerator(NameGenerator other) {
		d_base = other.d_base;
		d_names.putAll(other.d_names);
	}

	/** A new name, not in use: the stem followed by a number, e.g. "Grid01". */
	public String generateName() {
		for (int n = 1;; n++) {
			String name = String.format("%s%02d", d_base, n);
			if (!isRegistered(name))
				return name;
		}
	}

	/**
	 * The name itself when it is not in use, otherwise the name with a number in brackets
	 * that is not in use, e.g. "Fan[2]" for "Fan" or "Fan[1]".
	 */
	public String generateValidName(String name) {
		if (!isRegistered(name))
			return name;
		String stem = name;
		int open = name.lastIndexOf('[');
		if (open > 0 && name.endsWith("]") && name.substring(open + 1, name.length() - 1).matches("\\d+"))
			stem = name.substring(0, open);
		for (int n = 1;; n++) {
			String candidate = stem + "[" + n + "]";
			if (!isRegistered(candidate))
				return candidate;
		}
	}

	/**
	 * Names for new objects, based on the given name: none registered, none reserved, each
	 * accepted by the filter, and all different.
	 */
	public List<String> generateValidNames(int count, String name, Predicate<? super String> reserved,
			Predicate<? super String> filter) {
		List<String> names = new ArrayList<String>();
		String stem = name;
		int open = name.lastIndexOf('[');
		if (open > 0 && name.endsWith("]") && name.substring(open + 1, name.length() - 1).matches("\\d+"))
			stem = name.substring(0, open);
		for (int n = 0; names.size() < count; n++) {
			String candidate = n == 0 ? name : stem + "[" + n + "]";
			if (!isRegistered(candidate) && !reserved.test(candidate) && filter.test(candidate) && !names.contains(candidate))
				names.add(candidate);
		}
		return names;
	}
}
