package eltabex.domain.controls;

import eltabex.Intl;

/** On when any of its inputs is on (FUNCTION_TYPE='ANY'). */
public class OrOp extends ALogicOp
{
	/**
	 * It differs from the other logic operations only in its class and label.
	 */
	public OrOp()
	{ super(Intl.intl("OR")); }

	private static final long serialVersionUID = 1L;
}
