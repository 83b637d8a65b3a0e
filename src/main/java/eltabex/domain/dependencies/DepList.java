package eltabex.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.util.Pair;

/**
 * The objects an object refers to, each with how strongly it depends on it.
 */
public class DepList {
	private final List<Pair<DLink, Object>> d_deps = new ArrayList<Pair<DLink, Object>>();

	/**
	 * Adds a dependency, or one for each element of an array or collection; a
	 * null reference is no dependency and is left out.
	 */
	public void add(DLink link, Object dep) {
		// Arrays and collections are flattened recursively, so nested ones give one entry per
		// element, all with the same link.
		if (dep instanceof Object[]) {
			for (Object o : (Object[]) dep)
				add(link, o);
		} else if (dep instanceof Collection) {
			for (Object o : (Collection<?>) dep)
				add(link, o);
		} else if (dep != null) {
			// Duplicates are kept: each reference is an entry of its own.
			d_deps.add(new Pair<DLink, Object>(link, dep));
		}
	}

	public List<Pair<DLink, Object>> getDeps() {
		return Collections.unmodifiableList(d_deps);
	}
}
