package eltabex.domain.controls;

import java.util.Collections;
import java.util.List;

import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.InPin;
import eltabex.domain.signals.LogicOutPin;

/**
 * Base of the unnamed controls, the operations between named controls and
 * devices: an input of some kind and one output pin, on/off unless the
 * subclass makes it a number.
 */
public abstract class AControl implements IControl
{
	/**
	 * A control with an on/off output.
	 *
	 * @param accepts the kinds of signal its input takes
	 * @param maxInputs the most outputs its input takes, or {@link InPin#UNLIMITED}
	 * @param label what the control does (the name of its output pin)
	 */
	protected AControl(InPin.Accepts accepts, int maxInputs, String label)
	{
		d_input = new InPin(this, accepts, maxInputs);
		d_output = new LogicOutPin(this, label);
	}

	/**
	 * A control whose output the subclass makes.
	 *
	 * @see #AControl(InPin.Accepts, int, String)
	 */
	protected AControl(InPin.Accepts accepts, int maxInputs)
	{
		d_input = new InPin(this, accepts, maxInputs);
		// Called from the constructor before the subclass's fields are set, so an override must
		// not read them while making the pin. MathOp's ResultPin reads d_function only when asked.
		d_output = newOutputPin();
	}

	/** The output pin of a control whose subclass makes it. */
	protected IOutPin newOutputPin()
	{ throw new UnsupportedOperationException(); }

	@Override
	public InPin getInputPin()
	{ return d_input; }

	/** Its one output. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Collections.singletonList(d_output); }

	@Override
	public String toString()
	{ return d_output.getName(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private final InPin d_input;
	private final IOutPin d_output;

	private static final long serialVersionUID = 1L;
}
