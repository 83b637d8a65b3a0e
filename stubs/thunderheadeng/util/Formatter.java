// Stand-in for Thunderhead's shared library class thunderheadeng.util.Formatter: writes
// numbers with a given number of significant digits, plainly or in E notation, in a locale.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Formatter {
	private final char d_decimalSep;

	public Formatter(Locale locale) {
		d_decimalSep = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
	}

	/**
	 * The number rounded to the significant digits, without trailing zeros (but with at least
	 * one digit after the decimal point): plainly when its exponent is from -4 to the number of
	 * digits less one, otherwise as d.dddE[-]x.
	 */
	public String format(double d, int precision) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		if (d == 0) {
			return "0" + d_decimalSep + "0";
		}
		int digits = Math.max(1, precision);
		BigDecimal bd = new BigDecimal(d).round(new MathContext(digits, RoundingMode.HALF_EVEN));
		int exp = bd.precision() - bd.scale() - 1;
		String s;
		if (exp >= -4 && exp < digits) {
			s = withPoint(stripZeros(bd.toPlainString()));
		} else {
			BigDecimal mantissa = bd.movePointLeft(exp);
			s = withPoint(stripZeros(mantissa.toPlainString())) + "E" + exp;
		}
		return d_decimalSep == '.' ? s : s.replace('.', d_decimalSep);
	}

	private static String stripZeros(String s) {
		if (s.indexOf('.') < 0) {
			return s;
		}
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '0') {
			end--;
		}
		return s.substring(0, end);
	}

	private static String withPoint(String s) {
		if (s.indexOf('.') < 0) {
			return s + ".0";
		}
		return s.endsWith(".") ? s + "0" : s;
	}
}
