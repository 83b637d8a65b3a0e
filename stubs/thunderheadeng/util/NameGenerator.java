// Stand-in for Thunderhead's shared library class thunderheadeng.util.NameGenerator:
// the names in use in one name space, counted so that an object removed under
// a shared name leaves the name in use for the others.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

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
}
