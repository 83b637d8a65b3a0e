package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.InPin;

/**
 * A number computed from the values of devices and controls, and of a
 * constant (FUNCTION_TYPE SUM, SUBTRACT, MULTIPLY, DIVIDE, POWER, EXP, LOG,
 * COS, ACOS, MAX, MIN, ABS; the constant is the INPUT_ID 'CONSTANT' with
 * CONSTANT). The inputs are taken in the order they were connected, the
 * constant first or last.
 */
public class MathOp extends AControl
{
	/** The FDS math functions, with the number of operands each takes. */
	public enum Function
	{
		/**
		 * Integer.MAX_VALUE means no upper limit; maxInputs turns it into InPin.UNLIMITED.
		 */
		SUM(2, Integer.MAX_VALUE),
		SUBTRACT(2, 2),
		MULTIPLY(2, Integer.MAX_VALUE),
		DIVIDE(2, 2),
		POWER(2, 2),
		EXP(1, 1),
		LOG(1, 1),
		COS(1, 1),
		ACOS(1, 1),
		MAX(2, Integer.MAX_VALUE),
		MIN(2, Integer.MAX_VALUE),
		ABS(1, 1);

		Function(int minOperands, int maxOperands)
		{
			this.minOperands = minOperands;
			this.maxOperands = maxOperands;
		}

		/** Whether its result is in the unit of its (first) operand rather than a pure number. */
		boolean keepsUnit()
		{ return this == SUM || this == SUBTRACT || this == MAX || this == MIN || this == ABS; }

		/** The least and the most operands, the constant included. */
		public final int minOperands, maxOperands;
	}

	/**
	 * @param constant the constant operand (CONSTANT), or null for none
	 * @param constantFirst whether the constant comes before the inputs
	 *        rather than after them
	 */
	public MathOp(Function function, Double constant, boolean constantFirst)
	{
		// The input limit is worked out by a static method, because the subclass's fields aren't
		// set yet when super runs.
		super(InPin.Accepts.NUMBER, maxInputs(function, constant));
		d_function = function;
		d_constant = constant;
		d_constantFirst = constantFirst;
	}

	private static int maxInputs(Function function, Double constant)
	{
		// A function without a limit stays without one, even with a constant.
		if(function.maxOperands == Integer.MAX_VALUE)
			return InPin.UNLIMITED;
		// The constant takes one operand place. Example: SUBTRACT (at most 2) takes one input with
		// a constant and two without.
		return function.maxOperands - (constant == null ? 0 : 1);
	}

	public Function getFunction()
	{ return d_function; }

	/** CONSTANT, or null for none. */
	public Double getConstant()
	{ return d_constant; }

	/** Whether the constant comes before the inputs. */
	public boolean isConstantFirst()
	{ return d_constantFirst; }

	@Override
	protected IOutPin newOutputPin()
	{ return new ResultPin(); }

	/**
	 * The result: in the unit of the first input for the sums, differences,
	 * extremes and absolute values, else a pure number.
	 */
	private class ResultPin extends DoubleOutPin
	{
		ResultPin()
		{ super(MathOp.this, null, PURE_NUMBER); }

		@Override
		public String getLabel()
		{ return d_function.name(); }

		@Override
		public int getUnitType()
		{
			// SUM, SUBTRACT, MAX, MIN and ABS take the unit of the first numeric input connected.
			// With none connected, as for every other function, the result is a pure number.
			if(d_function.keepsUnit())
				for(IOutPin in : getInputPin().getConnections())
					if(in instanceof IDoubleOutPin)
						return ((IDoubleOutPin)in).getUnitType();
			return super.getUnitType();
		}

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	/** The unit type of pure numbers. */
	static final int PURE_NUMBER = 28;

	private final Function d_function;
	private final Double d_constant;
	private final boolean d_constantFirst;

	private static final long serialVersionUID = 1L;
}
