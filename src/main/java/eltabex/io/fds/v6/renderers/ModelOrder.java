package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

/**
 * Orders the records of objects as their model lists the objects, so that reading the file
 * written lists them in the same order.
 */
final class ModelOrder {
	private ModelOrder() {
	}

	/**
	 * The objects in the order of the group of their model that holds them; those the group
	 * doesn't hold follow, in the order given.
	 *
	 * @param root the group of a model
	 */
	static List<IPyroObject> sort(Collection<IPyroObject> objs, Function<PyroMod, Composite<?>> root) {
		// The position of each member of the group, keyed by identity.
		Map<Object, Integer> index = new IdentityHashMap<Object, Integer>();
		Map<PyroMod, Boolean> indexed = new IdentityHashMap<PyroMod, Boolean>();
		for (IPyroObject obj : objs) {
			Object domain = obj.getDomain();
			// Each model's group is flattened once, however many of its objects are given. An
			// object whose domain isn't a PyroMod adds no positions.
			if (domain instanceof PyroMod && indexed.put((PyroMod) domain, Boolean.TRUE) == null) {
				for (Object member : root.apply((PyroMod) domain).flatten()) {
					// A member met twice keeps its first position. The positions keep rising
					// across models, so a later model's members follow an earlier one's.
					index.putIfAbsent(member, Integer.valueOf(index.size()));
				}
			}
		}
		List<IPyroObject> ret = new ArrayList<IPyroObject>(objs);
		// List.sort is stable, so objects without a position all sort last and keep their given
		// order.
		ret.sort((a, b) -> Integer.compare(position(index, a), position(index, b)));
		return ret;
	}

	private static int position(Map<Object, Integer> index, Object obj) {
		Integer i = index.get(obj);
		return i == null ? Integer.MAX_VALUE : i.intValue();
	}
}
