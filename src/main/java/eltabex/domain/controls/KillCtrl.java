package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

/**
 * Stops the simulation when its input goes on (FUNCTION_TYPE='KILL'). Its
 * output is its input's state.
 */
public class KillCtrl extends AControl
{
	/**
	 * One on/off input; the translated label names its output.
	 */
	public KillCtrl()
	{ super(InPin.Accepts.LOGIC, 1, Intl.intl("KILL")); }

	private static final long serialVersionUID = 1L;
}
