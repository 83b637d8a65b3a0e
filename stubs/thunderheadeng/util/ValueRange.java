// Stand-in for Thunderhead's shared library class thunderheadeng.util.ValueRange:
// the values a field accepts, bounded below and/or above, each bound inclusive
// or not.
package thunderheadeng.util;

import java.io.Serializable;

import eltabex.Intl;

public abstract class ValueRange<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final T d_min;
	private final T d_max;
	private final boolean d_checkMin;
	private final boolean d_checkMax;
	private final boolean d_incMin;
	private final boolean d_incMax;

	/**
	 * @param min the lower bound, or null for none
	 * @param incMin whether the lower bound is accepted
	 * @param max the upper bound, or null for none
	 * @param incMax whether the upper bound is accepted
	 */
	protected ValueRange(T min, boolean incMin, T max, boolean incMax) {
		d_min = min;
		d_max = max;
		d_checkMin = min != null;
		d_checkMax = max != null;
		d_incMin = incMin;
		d_incMax = incMax;
	}

	/** Compares two values: negative, zero or positive as a is below, at or above b. */
	protected abstract int compare(T a, T b);

	/** The text of a bound in {@link #describeRange()}. */
	protected String format(T value) {
		return String.valueOf(value);
	}

	public boolean checksMin() {
		return d_checkMin;
	}

	public boolean checksMax() {
		return d_checkMax;
	}

	public T getMinValue() {
		return d_min;
	}

	public T getMaxValue() {
		return d_max;
	}

	/** Whether the value lies in the range. */
	public boolean checkValue(T value) {
		if (value == null)
			return false;
		if (d_checkMin) {
			int c = compare(value, d_min);
			if (c < 0 || (c == 0 && !d_incMin))
				return false;
		}
		if (d_checkMax) {
			int c = compare(value, d_max);
			if (c > 0 || (c == 0 && !d_incMax))
				return false;
		}
		return true;
	}

	/** The value, moved to the nearest bound when it lies beyond it. */
	public T clampValue(T value) {
		if (value == null)
			return null;
		if (d_checkMin && compare(value, d_min) < 0)
			return d_min;
		if (d_checkMax && compare(value, d_max) > 0)
			return d_max;
		return value;
	}

	/** Says which values the range accepts, to complete "Please enter ...". */
	public String describeRange() {
		if (d_checkMin && d_checkMax)
			return String.format(Intl.intl("a number between %1$s %2$s and %3$s %4$s"), format(d_min),
					d_incMin ? Intl.intl("(inclusive)") : Intl.intl("(exclusive)"), format(d_max),
					d_incMax ? Intl.intl("(inclusive)") : Intl.intl("(exclusive)"));
		if (d_checkMin)
			return String.format(d_incMin ? Intl.intl("a number greater than or equal to %s")
					: Intl.intl("a number greater than %s"), format(d_min));
		if (d_checkMax)
			return String.format(d_incMax ? Intl.intl("a number less than or equal to %s")
					: Intl.intl("a number less than %s"), format(d_max));
		return Intl.intl("a number");
	}
}
