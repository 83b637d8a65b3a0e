package eltabex.domain;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * A value that FDS reaches over time: the full value, and the time function
 * giving the fraction of it reached at each time (e.g. a burner's HRRPUA with
 * TAU_Q or RAMP_Q). Immutable.
 *
 * @param <T> the type of the value (usually a {@link thunderheadeng.units.UnitDouble})
 */
public class TimeBasedValue<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The full value. */
	public final T val;
	/** How the value is reached over time; never null. */
	@SuppressWarnings("rawtypes")
	public final TimeFunction func;

	/**
	 * @param val the full value
	 * @param func how it is reached over time; null for FDS's default
	 */
	@SuppressWarnings("rawtypes")
	public TimeBasedValue(T val, TimeFunction func) {
		this.val = val;
		// A null function is replaced by the default tanh ramp, so func is never null and equals,
		// hashCode and toString use it directly.
		this.func = func == null ? TimeFunction.newDefault() : func;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// instanceof ignores T: values of different types compare by val alone.
		if (!(o instanceof TimeBasedValue))
			return false;
		TimeBasedValue<?> other = (TimeBasedValue<?>) o;
		return theUtil.equal(val, other.val) && func.equals(other.func);
	}

	@Override
	public int hashCode() {
		return 31 * theUtil.hashCode(val) + func.hashCode();
	}

	@Override
	public String toString() {
		return val + " " + func;
	}
}
