package eltabex.domain.controls;

import eltabex.Intl;

/** On when all its inputs are on (FUNCTION_TYPE='ALL'). */
public class AndOp extends ALogicOp
{
	/**
	 * The translated label is also the name of the output pin.
	 */
	public AndOp()
	{ super(Intl.intl("AND")); }

	private static final long serialVersionUID = 1L;
}
