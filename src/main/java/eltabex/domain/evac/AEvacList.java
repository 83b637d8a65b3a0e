package eltabex.domain.evac;

import java.util.ArrayList;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

/**
 * The model's FDS+Evac objects of one type (a root group of the model).
 */
public abstract class AEvacList<T extends AEvacObject> extends Composite<T> {
	private static final long serialVersionUID = 1L;

	protected AEvacList(String name, Class<T> type) {
		super(name, type);
	}

	/** Whether the group holds no objects (in none of its sub-groups either). */
	public boolean isEmpty() {
		// Counts objects in sub-groups too; empty sub-groups alone leave it empty.
		return flatten().isEmpty();
	}

	/** Removes all the members: objects and sub-groups. */
	public void clear() {
		// Walks a copy of the members, so that removing them does not disturb the loop.
		for (IPyroObject member : new ArrayList<IPyroObject>(getMembers()))
			remove(member);
	}
}
