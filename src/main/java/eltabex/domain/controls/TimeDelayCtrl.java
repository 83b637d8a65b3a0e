package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

import thunderheadeng.units.UnitDouble;

/** Its input's state, a time later (FUNCTION_TYPE='TIME_DELAY', DELAY). */
public class TimeDelayCtrl extends AControl
{
	/** @param delay DELAY */
	public TimeDelayCtrl(UnitDouble delay)
	{
		super(InPin.Accepts.LOGIC, 1, Intl.intl("TIME DELAY"));
		// The delay is kept with the unit it was given, not converted here.
		d_delay = delay;
	}

	/** DELAY. */
	public UnitDouble getTimeDelay()
	{ return d_delay; }

	/**
	 * Final: a different delay needs a new control.
	 */
	private final UnitDouble d_delay;

	private static final long serialVersionUID = 1L;
}
