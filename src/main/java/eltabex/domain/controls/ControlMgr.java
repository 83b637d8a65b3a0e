package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's named controls (CTRL records), in groups.
 */
public class ControlMgr extends Composite<ControlBridge>
{
	/**
	 * Holds the named controls only; the unnamed ones appear as their inputs.
	 */
	public ControlMgr()
	{ super(Intl.intl("Controls"), ControlBridge.class); }

	private static final long serialVersionUID = 1L;
}
