package eltabex.domain.controls;

import eltabex.Intl;

/** On when at least a number of its inputs are on (FUNCTION_TYPE='AT_LEAST', N). */
public class AtLeastOp extends ALogicOp
{
	/** @param n the number of inputs that must be on (N) */
	public AtLeastOp(int n)
	{
		// The label carries n: n = 2 gives "AT LEAST 2" before translation.
		super(String.format(Intl.intl("AT LEAST %d"), n));
		d_n = n;
	}

	/** The number of inputs that must be on (N). */
	public int getN()
	{ return d_n; }

	private final int d_n;

	private static final long serialVersionUID = 1L;
}
