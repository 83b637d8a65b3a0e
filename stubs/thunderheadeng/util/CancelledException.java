// Stand-in for Thunderhead's shared library class thunderheadeng.util.CancelledException:
// thrown when the user cancels a long operation, such as a box pick, before it ends.
package thunderheadeng.util;

public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelledException() {
		super("Cancelled");
	}
}
