// Stand-in for Thunderhead's shared library class thunderheadeng.util.NamesDB: the name
// spaces of a model, one NameGenerator for each. A class's names live in the space of the
// first name-space class it is an instance of (e.g. all surfaces share the names of the
// surface manager's type), or in a space of its own.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NamesDB implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Class<?>> d_spaces;
	private final Map<Class<?>, NameGenerator> d_names = new LinkedHashMap<Class<?>, NameGenerator>();

	/**
	 * @param nameSpaces the classes whose instances share names, tried in order
	 */
	public NamesDB(Collection<? extends Class<?>> nameSpaces) {
		d_spaces = new ArrayList<Class<?>>(nameSpaces);
	}

	/** Makes the given names those of a space. */
	public void setNames(Class<?> space, NameGenerator names) {
		d_names.put(space, names);
	}

	/** The names of the space the class's instances are named in (made when first asked for). */
	public NameGenerator getNames(Class<?> forClass) {
		Class<?> key = forClass;
		for (Class<?> space : d_spaces) {
			if (space.isAssignableFrom(forClass)) {
				key = space;
				break;
			}
		}
		NameGenerator names = d_names.get(key);
		if (names == null) {
			names = new NameGenerator(key.getSimpleName());
			d_names.put(key, names);
		}
		return names;
	}

	/**
	 * A copy of the database.
	 *
	 * @param deep whether the copy has name generators of its own (names registered in it then
	 *        don't show in this one) rather than sharing this one's
	 */
	public NamesDB clone(boolean deep) {
		NamesDB copy = new NamesDB(d_spaces);
		for (Map.Entry<Class<?>, NameGenerator> e : d_names.entrySet()) {
			copy.d_names.put(e.getKey(), deep ? new NameGenerator(e.getValue()) : e.getValue());
		}
		return copy;
	}
}
