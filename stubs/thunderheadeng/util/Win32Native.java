// Stand-in for Thunderhead's shared library class thunderheadeng.util.Win32Native:
// the native Windows calls of the library. Elsewhere than on Windows there is
// nothing to call: any process may bring its window to the front.
package thunderheadeng.util;

public class Win32Native {
	private Win32Native() {
	}

	/**
	 * Lets the process bring its window to the front (Windows' AllowSetForegroundWindow),
	 * as the program whose window has the focus may. Only Windows keeps other
	 * processes from taking the focus; elsewhere every process may already.
	 *
	 * @param processId the process
	 */
	public static void allowSetForegroundWindow(int processId) {
		if (processId <= 0)
			throw new IllegalArgumentException("not a process: " + processId);
	}
}
