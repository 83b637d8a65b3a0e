/*
 * Text field that holds a Double: it formats values with Global.format, parses typed text with
 * Global.parseDouble, and passes an optional DoubleVR range to guiValueField.
 */
package thunderheadeng.gui;

import java.text.ParseException;

import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;

/**
 * A text field holding a double value.
 */
public class guiDoubleField extends guiValueField<Double>
{
	private static final long serialVersionUID = 1097381297100632160L;

	public guiDoubleField()
	{
		this(0.0);
	}

	public guiDoubleField(DoubleVR accept)
	{
		// Starts at the range's minimum, clamped by the range, when the range checks a minimum;
		// otherwise, or with a null range, starts at 0.0.
		this(accept != null && accept.checksMin() ? accept.clampValue(accept.getMinValue()).doubleValue() : 0.0,
		     accept);
	}
	
	public guiDoubleField(double val)
	{
		this(val, null);
	}

	public guiDoubleField(double val, DoubleVR accept)
	{
		super(Double.valueOf(val), accept);
	}

	protected String format(Double val)
	{
		return Global.format(val.doubleValue());
	}

	public Double parse(String val) throws ParseException
	{
		return Global.parseDouble(val);
	}

	public void setValue(double value)
	{
		super.setValue(Double.valueOf(value));
	}

	protected DoubleVR getUncheckedRange(Double value)
	{
		// Ignores the value and always returns an unbounded range.
		return DoubleVR.unbounded();
	}
};
