// Stand-in for Thunderhead's shared library class thunderheadeng.util.IntVR:
// a range of int values (the newer name of IntValueRange).
package thunderheadeng.util;

public class IntVR extends IntValueRange {
	private static final long serialVersionUID = 1L;

	private static final IntVR UNBOUNDED = new IntVR(null, true, null, true);

	protected IntVR(Integer min, boolean incMin, Integer max, boolean incMax) {
		super(min, incMin, max, incMax);
	}

	public static IntVR unbounded() {
		return UNBOUNDED;
	}

	public static IntVR between(int min, int max, boolean incMin, boolean incMax) {
		return new IntVR(min, incMin, max, incMax);
	}

	/** The numbers above min (and min itself when inclusive). */
	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, inclusive, null, true);
	}
}
