/*
 * Converts Integers to and from plain decimal text once AFormat's alias lookup has failed.
 */
package thunderheadeng.gui.format;

import java.text.ParseException;

import eltabex.Intl;

/**
 * A format for integers.
 */
public class IntFormat extends AFormat<Integer> {
	private static final long serialVersionUID = -5648699545637338342L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Integer parse(String s) throws ParseException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// A bad number becomes a ParseException at offset 0, which AFormat's ParsePosition
			// variant turns into an error index.
			throw new ParseException(String.format(Intl.intl("Invalid integer: %s"), s), 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String toString(Integer t) {
		return t.toString();
	}
}
