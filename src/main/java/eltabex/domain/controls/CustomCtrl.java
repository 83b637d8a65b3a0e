package eltabex.domain.controls;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

import thunderheadeng.units.UnitDouble;

/**
 * An on/off state that follows the value of a device or math control: it
 * starts as the initial state and changes each time the value passes one of
 * the trip values (FUNCTION_TYPE='CUSTOM', with a RAMP_ID whose function is
 * positive where the state is on).
 */
public class CustomCtrl extends AControl
{
	/**
	 * @param initialState the state while the value is below the least trip value
	 * @param tripValues the values at which the state changes, in the unit of the input
	 */
	public CustomCtrl(boolean initialState, SortedSet<UnitDouble> tripValues)
	{
		// One numeric input: the value compared with the trip values.
		super(InPin.Accepts.NUMBER, 1, Intl.intl("CUSTOM"));
		d_initialState = initialState;
		// new TreeSet(SortedSet) keeps that set's order. Later changes to the caller's set don't
		// reach this one.
		d_tripValues = new TreeSet<UnitDouble>(tripValues);
	}

	/** The state while the value is below the least trip value. */
	public boolean getInitialState()
	{ return d_initialState; }

	/** The values at which the state changes, in increasing order. */
	public SortedSet<UnitDouble> getTripValues()
	{ return Collections.unmodifiableSortedSet(d_tripValues); }

	/**
	 * Example: initial state off and trip values {50, 100} give off below 50, on from 50 to 100,
	 * and off above 100.
	 */
	private final boolean d_initialState;
	private final TreeSet<UnitDouble> d_tripValues;

	private static final long serialVersionUID = 1L;
}
