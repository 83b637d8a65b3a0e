package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.InPin;

/**
 * Makes FDS write restart files when its input goes on
 * (FUNCTION_TYPE='RESTART'). Its output is its input's state.
 */
public class RestartCtrl extends AControl
{
	/**
	 * Takes on/off inputs; its input's state is passed on unchanged.
	 */
	public RestartCtrl()
	{ super(InPin.Accepts.LOGIC, 1, Intl.intl("RESTART")); }

	private static final long serialVersionUID = 1L;
}
