package eltabex.domain.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * The references among model objects, gathered from the objects snapshot and,
 * in turn, from everything they depend on.
 */
public class DepSnapshot {
	/**
	 * Identity sets, so equal but distinct objects are tracked apart; insertion order is kept.
	 */
	private final Set<Object> d_visited = new LinkedIdentityHashSet<Object>();
	private final Set<Object> d_dependedOn = new LinkedIdentityHashSet<Object>();
	private final Map<Object, List<Dependency>> d_dependents = new IdentityHashMap<Object, List<Dependency>>();

	/**
	 * Adds the object's dependencies, and theirs; a group's members are
	 * snapshot too.
	 */
	public void takeSnapshot(Object obj) {
		// Marking before recursing stops cycles of references from looping forever.
		if (obj == null || !d_visited.add(obj))
			return;
		if (obj instanceof Composite) {
			for (IPyroObject m : ((Composite<?>) obj).getMembers())
				takeSnapshot(m);
		}
		// Objects that refer to nothing still count as visited.
		if (!(obj instanceof IDirectDependent))
			return;
		DepList list = new DepList();
		((IDirectDependent) obj).takeDepSnapshot(list);
		for (Pair<DLink, Object> dep : list.getDeps()) {
			Dependency d = new Dependency((IDirectDependent) obj, dep.v2, dep.v1);
			// Every reference is recorded even when its target was already visited; only the
			// recursion is skipped.
			d_dependents.computeIfAbsent(dep.v2, k -> new ArrayList<Dependency>()).add(d);
			d_dependedOn.add(dep.v2);
			takeSnapshot(dep.v2);
		}
	}

	/** The objects that something snapshot depends on. */
	public Set<IPyroObject> getAllDependedOn() {
		// Targets that are not model objects are left out of this view.
		Set<IPyroObject> ret = new LinkedIdentityHashSet<IPyroObject>();
		for (Object o : d_dependedOn)
			if (o instanceof IPyroObject)
				ret.add((IPyroObject) o);
		return ret;
	}

	/** The references to the object. */
	public List<Dependency> getDependents(Object obj) {
		List<Dependency> ret = d_dependents.get(obj);
		return ret == null ? Collections.<Dependency> emptyList() : Collections.unmodifiableList(ret);
	}
}
