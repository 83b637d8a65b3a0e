package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

import thunderheadeng.units.UnitDouble;

/**
 * An on/off state with a dead band on the value of a device or math control
 * (FUNCTION_TYPE='DEADBAND', SETPOINT(1:2), ON_BOUND): with ON_BOUND='UPPER'
 * it goes on when the value rises above the upper setpoint and off when it
 * falls below the lower one; with 'LOWER', on below the lower setpoint and off
 * above the upper one.
 */
public class DeadbandCtrl extends AControl
{
	/**
	 * @param lower the lower setpoint
	 * @param upper the upper setpoint
	 * @param onUpper whether it goes on above the upper setpoint (ON_BOUND='UPPER')
	 *        rather than below the lower one
	 */
	public DeadbandCtrl(UnitDouble lower, UnitDouble upper, boolean onUpper)
	{
		// Example: lower 20, upper 25, onUpper. The state goes on once the value passes 25 and off
		// once it falls below 20. Between the two it keeps its state.
		super(InPin.Accepts.NUMBER, 1, Intl.intl("DEADBAND"));
		d_lower = lower;
		d_upper = upper;
		d_onUpper = onUpper;
	}

	/** SETPOINT(1). */
	public UnitDouble getLowerSetpoint()
	{ return d_lower; }

	/** SETPOINT(2). */
	public UnitDouble getUpperSetpoint()
	{ return d_upper; }

	/** Whether ON_BOUND is 'UPPER' (FDS's default) rather than 'LOWER'. */
	public boolean isOnUpper()
	{ return d_onUpper; }

	private final UnitDouble d_lower;
	private final UnitDouble d_upper;
	private final boolean d_onUpper;

	private static final long serialVersionUID = 1L;
}
