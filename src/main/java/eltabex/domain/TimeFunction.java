package eltabex.domain;

import java.io.Serializable;

import eltabex.domain.ramp.Ramp;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * How a time-dependent quantity of FDS (a burner's heat release, a fan's flow,
 * a surface's velocity, ...) reaches its value: the fraction of the value
 * reached at each time after the start. FDS gives it by a time constant (TAU_Q,
 * TAU_V, ...: positive for a hyperbolic tangent ramp, negative for a t-squared
 * one) or by a RAMP of fractions over time (RAMP_Q, RAMP_V, ...). Immutable.
 *
 * @param <T> the type of {@link #val}: the time constant, or the ramp
 */
public abstract class TimeFunction<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The time FDS takes as time constant when none is given. */
	private static final double DEFAULT_TAU = 1.0;

	/** What defines the function: a time constant or a ramp. */
	public final T val;

	protected TimeFunction(T val) {
		// Rejecting null here lets equals, hashCode and toString of every kind use val without
		// checks.
		if (val == null)
			throw new IllegalArgumentException("A time function needs a value");
		this.val = val;
	}

	/** The function FDS applies when none is given: tanh(t/1 s). */
	public static TimeFunction<UnitDouble> newDefault() {
		// A new object on each call; it equals any other default by value, so comparing defaults
		// works.
		return new TanH(SIUS.newud(DEFAULT_TAU, 2));
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// The exact class is compared, not instanceof, so a TanH and a TSquared with the same time
		// constant stay unequal, since they describe different curves.
		if (o == null || o.getClass() != getClass())
			return false;
		return theUtil.equal(val, ((TimeFunction<?>) o).val);
	}

	@Override
	public int hashCode() {
		// The class name is mixed in so TanH and TSquared of the same tau hash apart, keeping
		// hashCode consistent with equals.
		return 31 * getClass().getName().hashCode() + theUtil.hashCode(val);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + val + ")";
	}

	/**
	 * The fraction tanh(t/&tau;): FDS's default ramp, written as a positive
	 * time constant (TAU_Q=&tau;).
	 */
	public static class TanH extends TimeFunction<UnitDouble> {
		private static final long serialVersionUID = 1L;

		/** @param tau the time constant &tau; (positive) */
		public TanH(UnitDouble tau) {
			super(tau);
		}
	}

	/**
	 * The fraction (t/&tau;)&sup2; until t=&tau;, then 1: written as a negative
	 * time constant (TAU_Q=-&tau;).
	 */
	public static class TSquared extends TimeFunction<UnitDouble> {
		private static final long serialVersionUID = 1L;

		/** @param tau the time at which the full value is reached (positive) */
		public TSquared(UnitDouble tau) {
			super(tau);
		}
	}

	/** The fractions of a ramp over time (RAMP_Q, RAMP_V, ...). */
	public static class Custom extends TimeFunction<Ramp> {
		private static final long serialVersionUID = 1L;

		/** @param ramp the fraction (F) of the value at each time (T) */
		public Custom(Ramp ramp) {
			super(ramp);
		}
	}
}
