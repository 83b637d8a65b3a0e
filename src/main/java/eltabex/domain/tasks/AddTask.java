package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Adds objects (or groups) at the end of a group; undoing removes them again.
 */
public class AddTask<T> extends AUndoableTask {
	private final Composite<T> d_group;
	private final List<IPyroObject> d_objs = new ArrayList<IPyroObject>();

	public AddTask(Composite<T> group, T obj) {
		d_group = group;
		// Every object must be an IPyroObject, else the cast throws when the task is made.
		d_objs.add((IPyroObject) obj);
	}

	/** Adds the objects in order. */
	public AddTask(Composite<T> group, Collection<? extends T> objs) {
		d_group = group;
		for (T obj : objs)
			d_objs.add((IPyroObject) obj);
	}

	public void run() {
		for (IPyroObject obj : d_objs)
			d_group.add(obj);
	}

	public void undo() {
		// Removed in the reverse order of adding, so the group goes back through the same states.
		for (int i = d_objs.size() - 1; i >= 0; i--)
			d_group.remove(d_objs.get(i));
	}
}
