// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.manip.ManipException:
// thrown when a drag cannot change the geometry the way asked.
package thunderheadeng.geometry.manip;

public class ManipException extends Exception {
	private static final long serialVersionUID = 1L;

	public ManipException(String message) {
		super(message);
	}
}
