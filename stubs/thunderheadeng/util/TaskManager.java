// Stand-in for Thunderhead's shared library class thunderheadeng.util.TaskManager: runs the
// tasks that change a model and keeps them so the last ones can be undone.
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class TaskManager {
	/** How many tasks are kept for undoing. */
	private static final int MAX_UNDO = 100;

	private final Deque<Task> d_done = new ArrayDeque<Task>();

	/**
	 * Runs the task and keeps it for undoing.
	 *
	 * @param name what the task does, in words (e.g. "Rename")
	 */
	public void exec(Task task, String name) {
		task.run();
		d_done.push(task);
		if (d_done.size() > MAX_UNDO)
			d_done.removeLast();
	}

	/** Takes back the last task run; does nothing when there is none. */
	public void undo() {
		Task last = d_done.poll();
		if (last != null)
			last.undo();
	}
}
