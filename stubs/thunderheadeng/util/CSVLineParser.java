// Stand-in for Thunderhead's shared library class thunderheadeng.util.CSVLineParser:
// splits one line of a comma separated values file into its fields.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

public class CSVLineParser {
	private CSVLineParser() {
	}

	/**
	 * Splits the line into its fields.
	 *
	 * @param line       the line
	 * @param separators the characters that end a field
	 * @param quotes     pairs of characters, the opening and the closing quote:
	 *                   a separator inside quotes belongs to the field, and the
	 *                   quotes themselves are dropped; a closing quote written
	 *                   twice stands for itself
	 * @return the fields, as many as there are separators outside quotes, plus one
	 */
	public static List<String> parse(String line, String separators, String quotes) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		char close = 0;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != close) {
					field.append(c);
				} else if (i + 1 < line.length() && line.charAt(i + 1) == close) {
					field.append(c);
					i++;
				} else {
					quoted = false;
				}
				continue;
			}
			int q = quotes.indexOf(c);
			if (q >= 0 && q % 2 == 0 && q + 1 < quotes.length()) {
				quoted = true;
				close = quotes.charAt(q + 1);
			} else if (separators.indexOf(c) >= 0) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
