package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import thunderheadeng.util.Task;

/**
 * An object that refers to other model objects and knows how to follow them
 * when they change, are replaced or go.
 */
public interface IDirectDependent {
	/** Adds the objects this one refers to. */
	void takeDepSnapshot(DepList list);

	/**
	 * Removes from the candidates the objects that cannot replace the
	 * dependency (null stands for clearing the reference).
	 */
	<T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates);

	/** The task that makes this object refer to the replacement instead. */
	Task taskReplaceDep(IPyroObject dep, IPyroObject replacement);

	/** The task that brings this object up to date after the dependency changed. */
	Task taskUpdateDep(IPyroObject dep, Collection<Object> events);
}
