// Stand-in for Thunderhead's shared library class thunderheadeng.util.IntValueRange:
// a range of int values.
package thunderheadeng.util;

public class IntValueRange extends ValueRange<Integer> {
	private static final long serialVersionUID = 1L;

	protected IntValueRange(Integer min, boolean incMin, Integer max, boolean incMax) {
		super(min, incMin, max, incMax);
	}

	/** A range that accepts every int. */
	public static IntValueRange createUncheckedRange() {
		return new IntValueRange(null, true, null, true);
	}

	@Override
	protected int compare(Integer a, Integer b) {
		return Integer.compare(a, b);
	}
}
