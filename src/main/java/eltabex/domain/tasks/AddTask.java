package eltabex.domain.tasks;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;

/**
 * Adds an object (or a group) at the end of a group; undoing removes it again.
 */
public class AddTask<T> extends AUndoableTask {
	private final Composite<T> d_group;
	private final IPyroObject d_obj;

	public AddTask(Composite<T> group, T obj) {
		d_group = group;
		d_obj = (IPyroObject) obj;
	}

	public void run() {
		d_group.add(d_obj);
	}

	public void undo() {
		d_group.remove(d_obj);
	}
}
