package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

/**
 * On while its input is off: the inverted state of a control or device
 * (INITIAL_STATE=.TRUE. on the CTRL or DEVC record it follows).
 */
public class NotOp extends AControl
{
	/**
	 * Takes on/off inputs only; the label shown for it is localized.
	 */
	public NotOp()
	{ super(InPin.Accepts.LOGIC, 1, Intl.intl("NOT")); }

	private static final long serialVersionUID = 1L;
}
