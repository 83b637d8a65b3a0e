/*
 * Turns doubles into text and back through Global's parse and format helpers, which run only after
 * AFormat's alias lookup finds no match.
 */
package thunderheadeng.gui.format;

import java.text.ParseException;

import thunderheadeng.util.Global;

/**
 * A format for doubles.
 */
public class DoubleFormat extends AFormat<Double> {
	private static final long serialVersionUID = 5593640642175619494L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Double parse(String s) throws ParseException {
		return Global.parseDouble(s);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String toString(Double t) {
		return Global.format(t.doubleValue());
	}
}
