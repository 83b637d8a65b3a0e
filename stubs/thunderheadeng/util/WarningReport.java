// Stand-in for Thunderhead's shared library class thunderheadeng.util.WarningReport:
// a list of warnings, shown as a table with one column per kind of information.
package thunderheadeng.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WarningReport<T extends IWarning> {
	public static final int ASCENDING = 0;
	public static final int DESCENDING = 1;

	private final Class<T> d_type;
	private final int[] d_infoTypes;
	private final String[] d_infoDescs;
	private final List<T> d_warnings = new ArrayList<T>();

	/**
	 * @param type the class of the warnings
	 * @param infoTypes the kinds of information shown, one column each
	 * @param infoDescs the column headers
	 * @param sortType the kind of information the warnings are first sorted by
	 */
	public WarningReport(Class<T> type, int[] infoTypes, String[] infoDescs, int sortType) {
		d_type = type;
		d_infoTypes = infoTypes;
		d_infoDescs = infoDescs;
	}

	public Class<T> getType() {
		return d_type;
	}

	public void addWarning(T warning) {
		d_warnings.add(warning);
	}

	public boolean isEmpty() {
		return d_warnings.isEmpty();
	}

	public List<T> getWarnings() {
		return d_warnings;
	}

	public int[] getInfoTypes() {
		return d_infoTypes;
	}

	public String[] getInfoDescriptions() {
		return d_infoDescs;
	}

	/**
	 * Sorts the warnings by one kind of information.
	 *
	 * @param order {@link #ASCENDING}, {@link #DESCENDING}, or any other value
	 *            to keep the order
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortWarnings(final int infoType, int order) {
		if (order != ASCENDING && order != DESCENDING)
			return;
		Comparator<T> cmp = new Comparator<T>() {
			public int compare(T a, T b) {
				Comparable va = a.getWarningInfo(infoType);
				Comparable vb = b.getWarningInfo(infoType);
				if (va == null || vb == null)
					return va == vb ? 0 : (va == null ? -1 : 1);
				return va.compareTo(vb);
			}
		};
		Collections.sort(d_warnings, order == ASCENDING ? cmp : Collections.reverseOrder(cmp));
	}

	/** The report as text: a header line, then one line per warning, tab separated. */
	public String prepareReport() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.join("\t", d_infoDescs)).append(System.lineSeparator());
		for (T w : d_warnings) {
			for (int k = 0; k < d_infoTypes.length; k++) {
				if (k > 0)
					sb.append('\t');
				sb.append(w.getWarningInfo(d_infoTypes[k]));
			}
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}

	public void writeReport(String path) throws IOException {
		try (Writer w = new FileWriter(path)) {
			w.write(prepareReport());
		}
	}
}
