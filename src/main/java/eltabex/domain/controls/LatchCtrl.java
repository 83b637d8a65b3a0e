package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

/**
 * On from the time its input first goes on: a state that does not change
 * back (LATCH=.TRUE. on the CTRL or DEVC record it follows).
 */
public class LatchCtrl extends AControl
{
	/**
	 * A single on/off input, the state it latches.
	 */
	public LatchCtrl()
	{ super(InPin.Accepts.LOGIC, 1, Intl.intl("LATCH")); }

	private static final long serialVersionUID = 1L;
}
