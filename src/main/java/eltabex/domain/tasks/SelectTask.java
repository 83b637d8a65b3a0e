package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * Runs its tasks (e.g. one adding new objects), then makes the objects the
 * model's selection. Undoing undoes the tasks, last first, and gives back the
 * selection there was before. The model's change events are held back while
 * the tasks run and sent when they are done.
 */
public class SelectTask extends AUndoableTask {
	private final PyroMod d_mod;
	private final List<IPyroObject> d_objs;
	private final List<Task> d_tasks = new ArrayList<Task>();
	private List<IPyroObject> d_oldSel;

	public SelectTask(PyroMod mod, IPyroObject obj) {
		this(mod, Collections.singletonList(obj));
	}

	public SelectTask(PyroMod mod, Collection<? extends IPyroObject> objs) {
		d_mod = mod;
		d_objs = new ArrayList<IPyroObject>(objs);
	}

	/** Adds a task to run before the selection is made. */
	public void addTask(Task task) {
		d_tasks.add(task);
	}

	public void run() {
		// The selection is copied when the task runs, so later changes to the model's selection
		// don't alter what undo gives back.
		d_oldSel = new ArrayList<IPyroObject>(d_mod.getSelectionModel().getSelection());
		// Events are held while the tasks run. The finally block resumes them even if a task
		// throws, and in that case the selection is not set.
		d_mod.pauseUpdates();
		try {
			for (Task t : d_tasks)
				t.run();
		} finally {
			d_mod.resumeUpdates();
		}
		// The selection is set after updates resume, so its change is sent on its own.
		d_mod.getSelectionModel().setSelection(d_objs);
	}

	public void undo() {
		d_mod.pauseUpdates();
		try {
			// Undoing last first lets each task's undo see the state its own run left behind.
			for (int i = d_tasks.size() - 1; i >= 0; i--)
				d_tasks.get(i).undo();
		} finally {
			d_mod.resumeUpdates();
		}
		d_mod.getSelectionModel().setSelection(d_oldSel);
	}
}
