// Stand-in for Thunderhead's shared library class thunderheadeng.util.AUndoableTask:
// base of the tasks that know how to undo themselves.
package thunderheadeng.util;

public abstract class AUndoableTask implements Task {
}
