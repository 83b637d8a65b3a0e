// Stand-in for Thunderhead's shared library class thunderheadeng.util.EmptyTask:
// the task with nothing to do.
package thunderheadeng.util;

public final class EmptyTask implements Task {
	public static final EmptyTask INSTANCE = new EmptyTask();

	private EmptyTask() {
	}

	public void run() {
	}

	public void undo() {
	}
}
