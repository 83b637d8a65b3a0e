package eltabex.domain.tasks;

import eltabex.domain.INamed;

import thunderheadeng.util.AUndoableTask;

/**
 * Renames an object; undoing gives it back the name it had when the task was
 * made. The name should be valid and unique (see
 * {@link eltabex.util.Util#validateName}).
 */
public class SetNameTask extends AUndoableTask {
	private final INamed d_obj;
	private final String d_oldName;
	private final String d_newName;

	public SetNameTask(INamed obj, String name) {
		d_obj = obj;
		// The old name is taken when the task is made, not when it runs, so undo always restores
		// that name.
		d_oldName = obj.getName();
		d_newName = name;
	}

	public void run() {
		d_obj.setName(d_newName);
	}

	public void undo() {
		d_obj.setName(d_oldName);
	}
}
