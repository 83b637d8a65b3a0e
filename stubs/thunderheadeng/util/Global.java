// Stand-in for Thunderhead's shared library class thunderheadeng.util.Global:
// how numbers, and numbers with units, are shown and read in fields.
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import thunderheadeng.units.UnitDouble;

public final class Global {
	private Global() {
	}

	/** Up to 6 significant decimals, no grouping, '.' as decimal separator. */
	private static DecimalFormat formatter() {
		DecimalFormat df = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
		df.setGroupingUsed(false);
		return df;
	}

	public static String format(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		double abs = Math.abs(value);
		if (abs != 0.0 && (abs < 1e-4 || abs >= 1e9))
			return new DecimalFormat("0.#####E0", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
		return formatter().format(value);
	}

	/** The number followed by the unit's symbol. */
	public static String format(double value, Unit unit) {
		String symbol = unit.toString();
		return symbol.isEmpty() ? format(value) : format(value) + " " + symbol;
	}

	/** The value followed by its unit's symbol. */
	public static String format(UnitDouble value) {
		Unit unit = value.getUnit();
		return format(value.getValue(unit), unit);
	}

	/**
	 * Reads a number.
	 *
	 * @throws ParseException when the text is not a number
	 */
	public static double parseDouble(String text) throws ParseException {
		String s = text.trim();
		try {
			if (s.isEmpty())
				throw new NumberFormatException();
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new ParseException(String.format(Intl.intl("The entry \"%s\" is not a number."), text), 0);
		}
	}

	/**
	 * Reads a number, optionally followed by the symbol of a unit compatible
	 * with the given one; a number alone is in the given unit.
	 *
	 * @return the value, or null when the text is empty
	 * @throws ParseException when the text is not a number or names a unit
	 *             that does not fit
	 */
	public static UnitDouble parseUnitDouble(String text, Unit unit) throws ParseException {
		String s = text.trim();
		if (s.isEmpty())
			return null;
		int end = 0;
		while (end < s.length() && "+-.0123456789eE".indexOf(s.charAt(end)) >= 0)
			end++;
		// an 'e' or 'E' right before the unit belongs to the unit
		while (end > 0 && (s.charAt(end - 1) == 'e' || s.charAt(end - 1) == 'E'))
			end--;
		double value;
		try {
			value = parseDouble(s.substring(0, end));
		} catch (ParseException e) {
			throw new ParseException(String.format(Intl.intl("The entry \"%s\" is not a number."), text), 0);
		}
		String symbol = s.substring(end).trim();
		if (symbol.isEmpty() || symbol.equals(unit.toString()))
			return new UnitDouble(value, unit);
		Unit given = Unit.valueOf(symbol);
		if (given == null || !given.isCompatible(unit))
			throw new ParseException(String.format(Intl.intl("\"%1$s\" is not a unit of %2$s."), symbol, unit), end);
		return new UnitDouble(value, given);
	}
}
