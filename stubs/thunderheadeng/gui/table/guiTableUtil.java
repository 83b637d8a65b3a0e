// Stand-in for Thunderhead's shared library class thunderheadeng.gui.table.guiTableUtil:
// builds the tables the dialogs use.
package thunderheadeng.gui.table;

import java.awt.Dimension;
import java.text.ParseException;

import javax.swing.table.TableModel;

import thunderheadeng.util.Global;

public final class guiTableUtil {
	private guiTableUtil() {
	}

	/** The number of rows a table's viewport shows unless told otherwise. */
	private static final int DEFAULT_VISIBLE_ROWS = 6;

	/**
	 * A table with the given columns and no rows, showing a few rows; rows are
	 * added by setting values past the last row.
	 */
	public static guiTable fixedColumnTable(String[] names, Class<?>... classes) {
		return fixedColumnTable(names, classes, DEFAULT_VISIBLE_ROWS);
	}

	/**
	 * A table with the given columns and no rows; rows are added by setting
	 * values past the last row.
	 *
	 * @param visibleRows the number of rows the table's viewport shows
	 */
	public static guiTable fixedColumnTable(String[] names, Class<?>[] classes, int visibleRows) {
		guiDefaultTableModel model = new guiDefaultTableModel(0, names.length);
		model.setColumnIdentifiers(names);
		for (int i = 0; i < classes.length; i++)
			model.setColumnClass(i, classes[i]);
		guiTable table = new guiTable(model);
		Dimension size = table.getPreferredScrollableViewportSize();
		table.setPreferredScrollableViewportSize(new Dimension(size.width, visibleRows * table.getRowHeight()));
		return table;
	}

	/**
	 * The number in a cell of the table: a number as it is, a text read as
	 * a number; NaN when the cell is empty or holds no number.
	 */
	public static double getDouble(TableModel model, int row, int column) {
		Object v = model.getValueAt(row, column);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v == null || v.toString().trim().isEmpty())
			return Double.NaN;
		try {
			return Global.parseDouble(v.toString().trim());
		} catch (ParseException e) {
			return Double.NaN;
		}
	}
}
