package eltabex.domain.controls;

import eltabex.domain.signals.InPin;

/**
 * Base of the logical operations on any number of on/off inputs (FUNCTION_TYPE
 * ALL, ANY, ONLY, AT_LEAST), in the order their INPUT_IDs are written.
 */
public abstract class ALogicOp extends AControl
{
	/**
	 * Only on/off inputs, with no limit on their number.
	 */
	protected ALogicOp(String label)
	{ super(InPin.Accepts.LOGIC, InPin.UNLIMITED, label); }

	private static final long serialVersionUID = 1L;
}
