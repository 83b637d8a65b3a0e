package eltabex.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * The description of one type of FDS record (namelist group, e.g. OBST): the parameters it
 * takes, each with the Java type its values are held as, its FDS unit and its default. Records
 * ({@link FDSRecord}) hold values that conform to it; it renders values the way FDS reads them
 * and reads values written that way.
 */
public class FDSRecordSpec implements Serializable {
	static final long serialVersionUID = 1L;

	/** The record type, e.g. "OBST". */
	public final String rectype;

	/** The parameters by name, in the order they are listed. */
	public final Map<String, Field> fields;

	/**
	 * A later field with the same name replaces an earlier one but keeps the earlier one's place
	 * in the order.
	 */
	public FDSRecordSpec(String rectype, Collection<? extends Field> fields) {
		this.rectype = rectype;
		Map<String, Field> map = new LinkedHashMap<String, Field>();
		for (Field f : fields) {
			map.put(f.name, f);
		}
		this.fields = Collections.unmodifiableMap(map);
	}

	/**
	 * Renders a parameter of this record type: its name and its value written the way FDS reads
	 * it. A parameter this spec doesn't list is written from the value alone (a unit value in its
	 * own unit).
	 *
	 * @return the name and the value text
	 */
	public Pair<String, String> renderField(FDSRenderProps props, String name, Object value) {
		Field field = fields.get(name);
		if (field == null) {
			// An unlisted parameter is rendered as an Object field: no unit conversion, no integer
			// rounding, and strings are quoted.
			field = new Field(name, Object.class, null, null);
		}
		return new Pair<String, String>(name, field.renderValue(props, value, null));
	}

	@Override
	public String toString() {
		return rectype;
	}

	/**
	 * A scalar parameter.
	 */
	public static class Field implements Serializable {
		static final long serialVersionUID = 1L;

		public final String name;

		/** The Java type of the values (String, Boolean, Integer, Double, UnitDouble, FDSArray). */
		public final Class<?> clazz;

		/** The FDS default, or null when FDS has none (or computes it). */
		public final Object initialValue;

		/** For unit values: the unit FDS reads them in; null otherwise. */
		public final Unit unit;

		/** Whether FDS reads the value as an INTEGER though it is held as a Double (e.g. RGB). */
		private final boolean d_fdsInteger;

		public Field(String name, Class<?> clazz, Unit unit, Object initialValue) {
			this(name, clazz, unit, initialValue, false);
		}

		public Field(String name, Class<?> clazz, Unit unit, Object initialValue, boolean fdsInteger) {
			this.name = name;
			this.clazz = clazz;
			this.unit = unit;
			this.initialValue = initialValue;
			d_fdsInteger = fdsInteger;
		}

		/**
		 * Renders the parameter: {@code NAME=value} as FDS reads it.
		 */
		public String render(FDSRenderProps props, Object value) {
			return render(props, value, null);
		}

		/**
		 * Renders the parameter, appending the syntax classes of the text to the map (when not
		 * null).
		 */
		String render(FDSRenderProps props, Object value, SyntaxMap map) {
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			putSyntax(map, name.length(), SyntaxMap.KEYWORD);
			sb.append('=');
			putSyntax(map, 1, SyntaxMap.SPECIAL);
			sb.append(renderValue(props, value, map));
			return sb.toString();
		}

		/**
		 * Renders the value alone.
		 */
		String renderValue(FDSRenderProps props, Object value, SyntaxMap map) {
			String s = valueText(props, value);
			// Strings, null and any object that is not a number, logical or unit value are marked
			// as references; a null value marks zero characters.
			putSyntax(map, s.length(), value instanceof String || !(value instanceof Number
					|| value instanceof Boolean || value instanceof UnitDouble) ? SyntaxMap.REFERENCE
							: SyntaxMap.VALUE);
			return s;
		}

		/**
		 * The text of a single value.
		 */
		String valueText(FDSRenderProps props, Object value) {
			if (value == null) {
				return "";
			}
			if (value instanceof Boolean) {
				return ((Boolean) value).booleanValue() ? ".TRUE." : ".FALSE.";
			}
			if (value instanceof UnitDouble) {
				UnitDouble ud = (UnitDouble) value;
				// Converted to the field's FDS unit when compatible, e.g. 50 cm for a field in m
				// gives 0.5; otherwise written unconverted, in its own unit.
				double d = (unit != null && ud.isCompatible(unit)) ? ud.getValue(unit) : ud.getValue(ud.getUnit());
				return numberText(props, d);
			}
			// Integral types are written as they are, never through renderDouble.
			if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
				return value.toString();
			}
			if (value instanceof Number) {
				return numberText(props, ((Number) value).doubleValue());
			}
			if (value instanceof List) {
				// a list given to a scalar parameter: its values, comma separated
				StringBuilder sb = new StringBuilder();
				for (Object o : (List<?>) value) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(valueText(props, o));
				}
				return sb.toString();
			}
			// Anything else is written quoted, from its toString.
			return quote(value.toString());
		}

		private String numberText(FDSRenderProps props, double d) {
			// Math.round rounds half up: 2.5 gives 3, -2.5 gives -2.
			if (d_fdsInteger || Integer.class.equals(clazz)) {
				return Long.toString(Math.round(d));
			}
			return props.renderDouble(d);
		}

		/**
		 * Reads one value written as FDS reads it (a quoted string, a logical, a number) into the
		 * type of this parameter.
		 *
		 * @throws FDSRecordFormatException when the text is not a value of that type
		 */
		public Object parseValue(String text) throws FDSRecordFormatException {
			String t = text.trim();
			// An Object field takes a quoted string without its quotes, or any other text,
			// trimmed, as it is.
			if (String.class.equals(clazz) || Object.class.equals(clazz)) {
				if (isQuoted(t)) {
					return unquote(t);
				}
				if (Object.class.equals(clazz)) {
					return t;
				}
				throw invalid(text, Intl.intl("a quoted string"));
			}
			if (Boolean.class.equals(clazz)) {
				Boolean b = parseLogical(t);
				if (b == null) {
					throw invalid(text, Intl.intl("a logical (.TRUE. or .FALSE.)"));
				}
				return b;
			}
			Double d = parseNumber(t);
			if (d == null) {
				throw invalid(text, Intl.intl("a number"));
			}
			if (Integer.class.equals(clazz)) {
				double v = d.doubleValue();
				// Rejects fractions (2.5) and magnitudes above Integer.MAX_VALUE before the cast,
				// which would otherwise clamp them silently.
				if (v != Math.rint(v) || Math.abs(v) > Integer.MAX_VALUE) {
					throw invalid(text, Intl.intl("an integer"));
				}
				return Integer.valueOf((int) v);
			}
			if (UnitDouble.class.equals(clazz)) {
				// A number read for a unit field is taken in the field's FDS unit; with no unit it
				// is dimensionless.
				return new UnitDouble(d.doubleValue(), unit != null ? unit : Unit.ONE);
			}
			// Double fields, and any type not handled above, get the plain Double.
			return d;
		}

		private FDSRecordFormatException invalid(String text, String expected) {
			return new FDSRecordFormatException(String.format(Intl.intl("Invalid value for %1$s: %2$s (expected %3$s)."),
					name, text, expected));
		}

		static void putSyntax(SyntaxMap map, int length, String style) {
			if (map != null) {
				// Callers put each piece's length right after appending it, so the classes line up
				// with the text.
				map.putSmart(length, style);
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * An array parameter (XB, SURF_IDS, MATL_ID(2,3), ...). Its values are {@link FDSArray}s of
	 * up to the product of its dimensions elements, each of the type of {@link #elementChecker}.
	 */
	public static class ArrayFld extends Field {
		static final long serialVersionUID = 1L;

		/** The description of each element: its type, unit and default (each element's). */
		public final Field elementChecker;

		/** The dimensions, e.g. {6} for XB, {20, 20} for SURF MATL_ID. */
		public final int[] dims;

		/**
		 * @param initialValue the default of the whole array, or null (the elements may still
		 *        each have the default of the element checker)
		 */
		public ArrayFld(String name, int[] dims, Field elementChecker, FDSArray<?> initialValue) {
			// The whole array takes its unit from the element description.
			super(name, FDSArray.class, elementChecker.unit, initialValue);
			this.elementChecker = elementChecker;
			// Copied so that later changes to the caller's array don't change the dimensions.
			this.dims = dims.clone();
		}

		/** The number of elements the array holds at most. */
		public int getCapacity() {
			int n = 1;
			for (int d : dims) {
				n *= d;
			}
			return n;
		}

		/** An array of this parameter's dimensions with no element given. */
		public <T> FDSArray<T> newArray() {
			return new FDSArray<T>(dims);
		}

		@Override
		String render(FDSRenderProps props, Object value, SyntaxMap map) {
			FDSArray<?> arr = toArray(value);
			List<int[]> runs = getRuns(arr);
			if (runs.size() == 1 && runs.get(0)[0] == 0) {
				// given from the first element on without gaps: NAME=v1,v2,...
				return super.render(props, arr, map);
			}
			StringBuilder sb = new StringBuilder();
			for (int[] run : runs) {
				if (sb.length() > 0) {
					// Each run after the first is written as a parameter of its own,
					// NAME(i:j)=..., separated the way record fields are.
					String sep = props.getFieldSep();
					sb.append(sep);
					putSyntax(map, sep.length(), SyntaxMap.SPECIAL);
				}
				sb.append(name);
				putSyntax(map, name.length(), SyntaxMap.KEYWORD);
				String index = indexText(run[0], run[1]) + "=";
				sb.append(index);
				putSyntax(map, index.length(), SyntaxMap.SPECIAL);
				appendElements(sb, props, arr, run[0], run[1], map);
			}
			return sb.toString();
		}

		@Override
		String renderValue(FDSRenderProps props, Object value, SyntaxMap map) {
			FDSArray<?> arr = toArray(value);
			StringBuilder sb = new StringBuilder();
			// Writes all arr.size() elements, and a missing element gives empty text.
			appendElements(sb, props, arr, 0, arr.size(), map);
			return sb.toString();
		}

		private void appendElements(StringBuilder sb, FDSRenderProps props, FDSArray<?> arr, int from, int to,
				SyntaxMap map) {
			for (int i = from; i < to; i++) {
				if (i > from) {
					sb.append(',');
					putSyntax(map, 1, SyntaxMap.SPECIAL);
				}
				sb.append(elementChecker.renderValue(props, arr.get(i), map));
			}
		}

		private FDSArray<?> toArray(Object value) {
			if (value instanceof FDSArray) {
				return (FDSArray<?>) value;
			}
			// A scalar or a list is laid out from flat index 0 on, the way FDS fills an array.
			FDSArray<Object> arr = newArray();
			if (value instanceof List) {
				int i = 0;
				for (Object o : (List<?>) value) {
					arr.set(i++, o);
				}
			} else if (value != null) {
				arr.set(0, value);
			}
			return arr;
		}

		/**
		 * The runs of consecutive given elements (flat index from, to exclusive), each within
		 * one column of the first dimension when there are gaps.
		 */
		private List<int[]> getRuns(FDSArray<?> arr) {
			List<int[]> runs = new ArrayList<int[]>();
			int n = arr.size();
			boolean gaps = false;
			for (int i = 0; i < n; i++) {
				if (arr.get(i) == null) {
					gaps = true;
					break;
				}
			}
			if (!gaps) {
				runs.add(new int[] { 0, n });
				return runs;
			}
			// With one dimension a run is never split. With several, a run ends at each multiple
			// of dims[0], so it stays within one column that a single index range can name. E.g.
			// with dims {3,2}, index 3 starts a new run.
			int col = dims.length > 1 ? dims[0] : Integer.MAX_VALUE;
			int i = 0;
			while (i < n) {
				if (arr.get(i) == null) {
					i++;
					continue;
				}
				int start = i;
				// The i == start test lets a run begin on a column boundary.
				while (i < n && arr.get(i) != null && (i == start || i % col != 0)) {
					i++;
				}
				runs.add(new int[] { start, i });
			}
			return runs;
		}

		/** The index designator of the flat index range, e.g. "(2:3,1)" (1-based, FDS order). */
		private String indexText(int from, int to) {
			// E.g. dims {3,2} with flat indexes 1 up to 3 gives "(2:3,1)".
			int[] first = FDSArray.toIndex(dims, from);
			int[] last = FDSArray.toIndex(dims, to - 1);
			StringBuilder sb = new StringBuilder("(");
			for (int d = 0; d < dims.length; d++) {
				if (d > 0) {
					sb.append(',');
				}
				sb.append(first[d] + 1);
				// A dimension that doesn't vary over the run is written as a single index.
				if (last[d] != first[d]) {
					sb.append(':').append(last[d] + 1);
				}
			}
			return sb.append(')').toString();
		}
	}

	//
	// Value text helpers (FDS input syntax)
	//

	/** Whether the text is a string in quotes ('...' or "..."). */
	static boolean isQuoted(String t) {
		return t.length() >= 2
				&& ((t.charAt(0) == '\'' && t.charAt(t.length() - 1) == '\'')
						|| (t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"'));
	}

	static String unquote(String t) {
		// Expects isQuoted to be true: it drops the first and last character and unescapes
		// nothing.
		return t.substring(1, t.length() - 1);
	}

	/** The string in the quotes FDS reads it with: single quotes unless it holds one. */
	static String quote(String s) {
		// Double quotes are used only when the string holds a single quote and no double quote.
		// Otherwise single quotes are used and any single quote inside becomes a double quote,
		// e.g. it's "ok" gives 'it"s "ok"'.
		if (s.indexOf('\'') >= 0 && s.indexOf('"') < 0) {
			return '"' + s + '"';
		}
		return '\'' + s.replace('\'', '"') + '\'';
	}

	/**
	 * Reads a Fortran logical: T, F, .TRUE., .FALSE., .T., .F. (any case).
	 *
	 * @return the value, or null when the text is no logical
	 */
	static Boolean parseLogical(String t) {
		// Dots are stripped on each side independently, so ".T" and "TRUE." read as logicals too.
		String s = t.toUpperCase();
		if (s.startsWith(".")) {
			s = s.substring(1);
		}
		if (s.endsWith(".")) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.equals("T") || s.equals("TRUE")) {
			return Boolean.TRUE;
		}
		if (s.equals("F") || s.equals("FALSE")) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Reads a Fortran number: integers, reals with or without a decimal point, exponents with E
	 * or D.
	 *
	 * @return the value, or null when the text is no number
	 */
	static Double parseNumber(String t) {
		if (t.isEmpty()) {
			return null;
		}
		char c0 = t.charAt(0);
		// Only digits, signs, dots and exponent letters pass, so parseDouble extras such as
		// "Infinity", "NaN", hex or a type suffix like "1.5f" give null.
		if (!(Character.isDigit(c0) || c0 == '.' || c0 == '-' || c0 == '+')) {
			return null;
		}
		// Fortran D exponents become E, so 1.5D3 reads as 1500.0.
		String s = t.replace('d', 'e').replace('D', 'e');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(Character.isDigit(c) || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E')) {
				return null;
			}
		}
		try {
			double d = Double.parseDouble(s);
			return Double.isNaN(d) ? null : Double.valueOf(d);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
