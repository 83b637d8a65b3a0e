// Stand-in for Thunderhead's shared library interface thunderheadeng.util.Task:
// a change to a model that can be run, and undone after it ran.
package thunderheadeng.util;

public interface Task extends Runnable {
	/** Makes the change. */
	void run();

	/** Takes back what {@link #run()} did. */
	void undo();
}
