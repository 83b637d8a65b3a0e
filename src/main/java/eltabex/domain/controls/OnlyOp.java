package eltabex.domain.controls;

import eltabex.Intl;

/** On when exactly one of its inputs is on (FUNCTION_TYPE='ONLY'). */
public class OnlyOp extends ALogicOp
{
	/**
	 * ALogicOp sets up the inputs; this class gives only its localized label.
	 */
	public OnlyOp()
	{ super(Intl.intl("ONLY")); }

	private static final long serialVersionUID = 1L;
}
