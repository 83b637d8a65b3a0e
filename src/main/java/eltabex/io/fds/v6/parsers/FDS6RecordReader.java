package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordDebugInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;

/**
 * Reads the records of an FDS input file (Fortran namelist syntax).
 * <p>
 * A record starts with '&amp;' and its type as the first text of a line and ends with the first
 * '/' outside quotes; it may span lines. Text after the '/' on its last line is the record's
 * comment; any other text outside records is ignored, as FDS does, and so is all that follows
 * the TAIL record. Within a record: {@code NAME=value,...} assignments, separated by commas or
 * blanks; names in any case; values are quoted strings ('...' or "..."), logicals (T, F,
 * .TRUE., .FALSE.), integers and reals (1, 1., .5, 1.5E-3, 1.5D-3), comma lists, repeat counts
 * ({@code 3*0.0}, {@code 2*} for two values left unset) and empty list places ({@code 1,,3});
 * array elements are assigned with indices: {@code NAME(2)=...}, {@code NAME(1:3)=...},
 * {@code NAME(2,1)=...}, {@code NAME(1:2,3)=...} (1-based, in FDS order).
 */
final class FDS6RecordReader {
	/** A record as written in the file. */
	static final class RawRecord {
		/** The type, in upper case. */
		final String type;
		/** The text from the '&amp;' to the '/'. */
		final String text;
		/** The text after the '/' on its last line, trimmed. */
		final String comment;
		/**
		 * The 1-based line of the '&'.
		 */
		final int beginLine;
		/** The record read into its spec's types; null while not read or of an unknown type. */
		FDSParseRecord rec;

		RawRecord(String type, String text, String comment, int beginLine) {
			this.type = type;
			this.text = text;
			this.comment = comment;
			this.beginLine = beginLine;
		}

		/** The record as written, with its comment. */
		String fullText() {
			return comment.isEmpty() ? text : text + " " + comment;
		}
	}

	private FDS6RecordReader() {
	}

	/**
	 * Splits the content of a file into its records.
	 *
	 * @throws FDSParseException when a record is not terminated by '/'
	 */
	static List<RawRecord> read(String content, String filename) throws FDSParseException {
		List<RawRecord> records = new ArrayList<RawRecord>();
		int len = content.length();
		int pos = 0;
		int line = 1;
		while (pos < len) {
			int p = pos;
			// Only blanks and tabs may come before the '&': a record starts at the beginning of a
			// line.
			while (p < len && (content.charAt(p) == ' ' || content.charAt(p) == '\t')) {
				p++;
			}
			// A lone '&', or '&' followed by something other than a letter, starts no record, and
			// its line is skipped.
			if (p + 1 < len && content.charAt(p) == '&' && Character.isLetter(content.charAt(p + 1))) {
				int beginLine = line;
				int q = p + 1;
				char quote = 0;
				while (q < len) {
					char c = content.charAt(q);
					// A quote is closed only by the same character, so "it's" inside double quotes
					// does not open a string.
					if (quote != 0) {
						if (c == quote) {
							quote = 0;
						}
					} else if (c == '\'' || c == '"') {
						quote = c;
					} else if (c == '/') {
						break;
					}
					// Newlines inside the record, quoted ones included, are counted so that later
					// records get their right line.
					if (c == '\n') {
						line++;
					}
					q++;
				}
				String type = readType(content, p + 1);
				// The end of the content was reached without a '/', possibly inside an unclosed
				// quote. The error gives the line of the '&'.
				if (q >= len) {
					throw new FDSParseException(filename, beginLine,
							String.format(Intl.intl("The %s record is not terminated by '/'."), type));
				}
				// The rest of the line after '/' is the comment, so no second record can start on
				// that line.
				int eol = content.indexOf('\n', q + 1);
				if (eol < 0) {
					eol = len;
				}
				String text = content.substring(p, q + 1);
				String comment = content.substring(q + 1, eol).trim();
				records.add(new RawRecord(type, text, comment, beginLine));
				// TAIL is returned to parse(), which drops it.
				if (type.equals("TAIL")) {
					break; // FDS reads nothing after TAIL
				}
				pos = eol + 1;
				// Counts the newline at eol. When eol is the content's end, pos passes len and the
				// loop ends.
				line++;
			} else {
				// A line that starts no record is skipped whole, including a later '&' on it. A
				// last line without a newline ends the reading.
				int eol = content.indexOf('\n', p);
				if (eol < 0) {
					break;
				}
				pos = eol + 1;
				line++;
			}
		}
		return records;
	}

	private static String readType(String s, int from) {
		int i = from;
		while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
			i++;
		}
		return s.substring(from, i).toUpperCase();
	}

	/**
	 * Reads the parameters of a record of a known type: those of the spec into values of their
	 * types, the others as unknown parameters, kept as written.
	 *
	 * @throws FDSRecordFormatException when the record's syntax is wrong or a value is not of
	 *         its parameter's type
	 */
	static FDSParseRecord parse(RawRecord raw, FDSRecordSpec spec, String filename) throws FDSRecordFormatException {
		FDSParseRecord rec = new FDSParseRecord(spec,
				new FDSRecordDebugInfo(filename, raw.beginLine, raw.text));
		if (!raw.comment.isEmpty()) {
			rec.setComment(raw.comment);
		}
		// Strips '&' with the type and the closing '/'. For example "&MESH IJK=1,1,1/" gives "
		// IJK=1,1,1". The type was only upper-cased, so its length matches.
		String body = raw.text.substring(1 + raw.type.length(), raw.text.length() - 1);
		new BodyReader(body, rec).read();
		return rec;
	}

	/** Reads the assignments of a record's text. */
	private static final class BodyReader {
		private final String d_s;
		private final FDSParseRecord d_rec;
		private int d_i;

		BodyReader(String body, FDSParseRecord rec) {
			d_s = body;
			d_rec = rec;
		}

		void read() throws FDSRecordFormatException {
			while (true) {
				skipSeparators();
				if (d_i >= d_s.length()) {
					return;
				}
				readAssignment();
			}
		}

		private void readAssignment() throws FDSRecordFormatException {
			int start = d_i;
			String name = readName();
			if (name == null) {
				throw error(String.format(Intl.intl("Expected a parameter name at \"%s\"."), excerpt(start)));
			}
			skipBlanks();
			String index = null;
			if (d_i < d_s.length() && d_s.charAt(d_i) == '(') {
				int close = d_s.indexOf(')', d_i);
				if (close < 0) {
					throw error(String.format(Intl.intl("Missing ')' after %s."), name));
				}
				// Blanks are removed from the index, so "( 1 : 3 )" becomes "1:3".
				index = d_s.substring(d_i + 1, close).replaceAll("\\s+", "");
				d_i = close + 1;
				skipBlanks();
			}
			if (d_i >= d_s.length() || d_s.charAt(d_i) != '=') {
				throw error(String.format(Intl.intl("Expected '=' after %s."), name));
			}
			d_i++;

			List<String> written = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			readValues(written, values);
			assign(name, index, written, values);
		}

		/** Reads the values of an assignment: as written, and expanded (null: left unset). */
		private void readValues(List<String> written, List<String> values) throws FDSRecordFormatException {
			while (true) {
				skipBlanks();
				// The values of an assignment run until the next NAME= or the end. A bare word not
				// followed by '=' is a value, e.g. T in "A=T B=F".
				if (d_i >= d_s.length() || startsAssignment(d_i)) {
					return;
				}
				// A comma where a value should be is an empty place. "1,,3" gives 1, null, 3: the
				// first comma is taken after 1, the second adds null.
				if (d_s.charAt(d_i) == ',') {
					// an empty place in the list
					written.add("");
					values.add(null);
					d_i++;
					continue;
				}
				String token = readToken();
				written.add(token);
				int star = token.indexOf('*');
				// A repeat count is only digits before '*' in a token that is not quoted. "3*0.0"
				// gives three "0.0", and "2*" gives two nulls. "'3*A'" stays one string.
				if (star > 0 && !isQuoted(token) && token.substring(0, star).matches("\\d+")) {
					int count = Integer.parseInt(token.substring(0, star));
					String v = token.substring(star + 1);
					for (int k = 0; k < count; k++) {
						values.add(v.isEmpty() ? null : v);
					}
				} else {
					values.add(token);
				}
				skipBlanks();
				if (d_i < d_s.length() && d_s.charAt(d_i) == ',') {
					d_i++;
				}
			}
		}

		private String readToken() throws FDSRecordFormatException {
			int start = d_i;
			char c = d_s.charAt(d_i);
			if (c == '\'' || c == '"') {
				// No doubled-quote escape: a string ends at the next quote of the same kind.
				int close = d_s.indexOf(c, d_i + 1);
				if (close < 0) {
					throw error(Intl.intl("Unterminated string."));
				}
				d_i = close + 1;
				return d_s.substring(start, d_i);
			}
			while (d_i < d_s.length()) {
				char ch = d_s.charAt(d_i);
				if (Character.isWhitespace(ch) || ch == ',') {
					break;
				}
				// Reads the quoted part of 3*'A B' whole, so the blank inside it does not end the
				// token.
				if ((ch == '\'' || ch == '"') && d_i > start && d_s.charAt(d_i - 1) == '*') {
					// a repeated string: 3*'A'
					int close = d_s.indexOf(ch, d_i + 1);
					if (close < 0) {
						throw error(Intl.intl("Unterminated string."));
					}
					d_i = close + 1;
					break;
				}
				d_i++;
			}
			return d_s.substring(start, d_i);
		}

		/** Whether a name followed by '=' (with an optional index) starts at the position. */
		private boolean startsAssignment(int at) {
			int i = at;
			if (i >= d_s.length() || !(Character.isLetter(d_s.charAt(i)) || d_s.charAt(i) == '_')) {
				return false;
			}
			while (i < d_s.length() && (Character.isLetterOrDigit(d_s.charAt(i)) || d_s.charAt(i) == '_')) {
				i++;
			}
			while (i < d_s.length() && Character.isWhitespace(d_s.charAt(i))) {
				i++;
			}
			if (i < d_s.length() && d_s.charAt(i) == '(') {
				int close = d_s.indexOf(')', i);
				if (close < 0) {
					return false;
				}
				i = close + 1;
				while (i < d_s.length() && Character.isWhitespace(d_s.charAt(i))) {
					i++;
				}
			}
			return i < d_s.length() && d_s.charAt(i) == '=';
		}

		private String readName() {
			int start = d_i;
			if (d_i >= d_s.length() || !(Character.isLetter(d_s.charAt(d_i)) || d_s.charAt(d_i) == '_')) {
				return null;
			}
			while (d_i < d_s.length() && (Character.isLetterOrDigit(d_s.charAt(d_i)) || d_s.charAt(d_i) == '_')) {
				d_i++;
			}
			return d_s.substring(start, d_i).toUpperCase();
		}

		private void skipBlanks() {
			while (d_i < d_s.length() && Character.isWhitespace(d_s.charAt(d_i))) {
				d_i++;
			}
		}

		private void skipSeparators() {
			while (d_i < d_s.length() && (Character.isWhitespace(d_s.charAt(d_i)) || d_s.charAt(d_i) == ',')) {
				d_i++;
			}
		}

		private String excerpt(int from) {
			String rest = d_s.substring(from).trim();
			return rest.length() > 20 ? rest.substring(0, 20) + "..." : rest;
		}

		/** Sets the parameter of the record. */
		private void assign(String name, String index, List<String> written, List<String> values)
				throws FDSRecordFormatException {
			FDSRecordSpec.Field field = d_rec.getSpec().fields.get(name);
			if (field == null) {
				// A parameter the spec doesn't know keeps its tokens as written, under its name
				// with any index.
				d_rec.addUnknownProp(index == null ? name : name + "(" + index + ")", written);
				return;
			}
			try {
				if (field instanceof FDSRecordSpec.ArrayFld) {
					assignArray((FDSRecordSpec.ArrayFld) field, index, values);
				} else {
					assignScalar(field, index, values);
				}
			} catch (FDSRecordFormatException e) {
				// Rethrown with the record attached, so that the error is reported against it.
				throw error(e.getError());
			}
		}

		private void assignScalar(FDSRecordSpec.Field field, String index, List<String> values)
				throws FDSRecordFormatException {
			// A scalar accepts the index (1) only.
			if (index != null && !index.equals("1")) {
				throw new FDSRecordFormatException(String.format(Intl.intl("%s is not an array."), field.name));
			}
			int n = 0;
			String value = null;
			for (String v : values) {
				if (v != null) {
					n++;
					value = v;
				}
			}
			// Empty places are not counted: "X=,5" sets X to 5.
			if (n > 1) {
				throw new FDSRecordFormatException(String.format(Intl.intl("%s takes a single value."), field.name));
			}
			// An assignment with only empty places leaves the parameter unset.
			if (value != null) {
				d_rec.setValue(field.name, field.parseValue(value));
			}
		}

		private void assignArray(FDSRecordSpec.ArrayFld field, String index, List<String> values)
				throws FDSRecordFormatException {
			FDSArray<Object> old = d_rec.get(field.name);
			// A copy of the earlier array is changed, so that several assignments to the same
			// array combine: A(1)=1 A(2)=2.
			FDSArray<Object> arr = old != null ? old.clone() : field.newArray();

			List<Integer> places = places(field, index, values.size());
			// Values beyond the last place are an error, not dropped.
			if (values.size() > places.size()) {
				throw new FDSRecordFormatException(String.format(Intl.intl("Too many values for %s."), field.name));
			}
			for (int k = 0; k < values.size(); k++) {
				String v = values.get(k);
				if (v != null) {
					arr.set(places.get(k), field.elementChecker.parseValue(v));
				}
			}
			// An array with no element set is stored as unset.
			d_rec.setValue(field.name, arr.isEmpty() ? null : arr);
		}

		/**
		 * The flat indices the values of an assignment go to: those of the index ranges in FDS
		 * order, or from the designated element (or the first) on in storage order.
		 */
		private List<Integer> places(FDSRecordSpec.ArrayFld field, String index, int count)
				throws FDSRecordFormatException {
			int[] dims = field.dims;
			int capacity = field.getCapacity();
			List<Integer> places = new ArrayList<Integer>();
			if (index == null) {
				// Without an index, the values fill from the first element. Places stop at the
				// capacity, so extra values fail the check above.
				for (int k = 0; k < Math.min(count, capacity); k++) {
					places.add(k);
				}
				return places;
			}
			// The -1 limit keeps empty parts. "1," gives an empty second part, which fails to
			// parse and is reported as an invalid index.
			String[] parts = index.split(",", -1);
			if (parts.length > dims.length) {
				throw new FDSRecordFormatException(String.format(Intl.intl("Too many indices for %s."), field.name));
			}
			int[] lo = new int[dims.length];
			int[] hi = new int[dims.length];
			boolean single = true;
			for (int d = 0; d < dims.length; d++) {
				// Indices that are not given are 1, as in A(2) for a two-dimensional A.
				if (d >= parts.length) {
					lo[d] = hi[d] = 0;
					continue;
				}
				String part = parts[d];
				try {
					if (part.equals(":")) {
						lo[d] = 0;
						hi[d] = dims[d] - 1;
					} else if (part.contains(":")) {
						String[] r = part.split(":", -1);
						// An open bound is the first or last element: ":3" is 1 to 3.
						lo[d] = r[0].isEmpty() ? 0 : Integer.parseInt(r[0]) - 1;
						hi[d] = r[1].isEmpty() ? dims[d] - 1 : Integer.parseInt(r[1]) - 1;
					} else {
						lo[d] = hi[d] = Integer.parseInt(part) - 1;
					}
				} catch (NumberFormatException e) {
					throw new FDSRecordFormatException(String.format(Intl.intl("Invalid index for %1$s: (%2$s)"),
							field.name, index));
				}
				// Checked 0-based: every index must lie within its dimension, and a range must not
				// run backwards.
				if (lo[d] < 0 || hi[d] >= dims[d] || lo[d] > hi[d]) {
					throw new FDSRecordFormatException(String.format(Intl.intl("Index out of range for %1$s: (%2$s)"),
							field.name, index));
				}
				single &= lo[d] == hi[d];
			}
			// The first index varies fastest (FDS order). For dims {3,2}, (2,2) gives 1 + 1*3 = 4.
			int first = 0;
			int stride = 1;
			for (int d = 0; d < dims.length; d++) {
				first += lo[d] * stride;
				stride *= dims[d];
			}
			// From a single element, the values fill onward in storage order. A(2)=5,6 sets places
			// 1 and 2, across dimensions if need be.
			if (single) {
				for (int k = first; k < capacity && places.size() < count; k++) {
					places.add(k);
				}
				return places;
			}
			// Steps through the ranges with the first index fastest. For dims {3,2}, (1:2,2) gives
			// places 3 and 4.
			int[] ix = lo.clone();
			while (true) {
				int flat = 0;
				stride = 1;
				for (int d = 0; d < dims.length; d++) {
					flat += ix[d] * stride;
					stride *= dims[d];
				}
				places.add(flat);
				int d = 0;
				while (d < dims.length) {
					if (ix[d] < hi[d]) {
						ix[d]++;
						break;
					}
					ix[d] = lo[d];
					d++;
				}
				if (d == dims.length) {
					return places;
				}
			}
		}

		private FDSRecordFormatException error(String message) {
			return new FDSRecordFormatException(d_rec, message);
		}

		private static boolean isQuoted(String t) {
			// Only the first character is checked.
			return t.length() >= 2 && (t.charAt(0) == '\'' || t.charAt(0) == '"');
		}
	}
}
