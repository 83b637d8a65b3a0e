// Stand-in for Thunderhead's shared library class thunderheadeng.util.theTimer:
// a stopwatch started when made.
package thunderheadeng.util;

public class theTimer {
	private final long d_start = System.nanoTime();

	/** The seconds since the timer was made. */
	public double curr() {
		return (System.nanoTime() - d_start) / 1e9;
	}
}
