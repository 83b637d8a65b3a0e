// Stand-in for Thunderhead's shared library class thunderheadeng.util.CompositeTask: a task made
// of other tasks, run in the order they were added and undone in the reverse order.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

public class CompositeTask implements Task {
	private final Object d_model;
	private final List<Task> d_tasks = new ArrayList<Task>();

	/** @param model the model the tasks change */
	public CompositeTask(Object model) {
		d_model = model;
	}

	/** Adds a task, run after those added before it. */
	public void addTask(Task task) {
		d_tasks.add(task);
	}

	/** Runs the tasks in order; when one fails, those already run are undone before the failure is passed on. */
	@Override
	public void run() {
		int done = 0;
		try {
			for (Task task : d_tasks) {
				task.run();
				done++;
			}
		} catch (RuntimeException e) {
			for (int i = done - 1; i >= 0; i--)
				d_tasks.get(i).undo();
			throw e;
		}
	}

	/** Undoes the tasks, last first. */
	@Override
	public void undo() {
		for (int i = d_tasks.size() - 1; i >= 0; i--)
			d_tasks.get(i).undo();
	}

	@Override
	public String toString() {
		return "CompositeTask" + d_tasks + (d_model == null ? "" : " on " + d_model.getClass().getSimpleName());
	}
}
