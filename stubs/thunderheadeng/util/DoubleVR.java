// Stand-in for Thunderhead's shared library class thunderheadeng.util.DoubleVR:
// a range of double values.
package thunderheadeng.util;

public class DoubleVR extends ValueRange<Double> {
	private static final long serialVersionUID = 1L;

	private static final DoubleVR UNBOUNDED = new DoubleVR(null, true, null, true);

	protected DoubleVR(Double min, boolean incMin, Double max, boolean incMax) {
		super(min, incMin, max, incMax);
	}

	public static DoubleVR unbounded() {
		return UNBOUNDED;
	}

	public static DoubleVR between(double min, double max, boolean incMin, boolean incMax) {
		return new DoubleVR(min, incMin, max, incMax);
	}

	/** The numbers above min (and min itself when inclusive). */
	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, inclusive, null, true);
	}

	@Override
	protected int compare(Double a, Double b) {
		return Double.compare(a, b);
	}

	@Override
	protected String format(Double value) {
		return Global.format(value);
	}
}
