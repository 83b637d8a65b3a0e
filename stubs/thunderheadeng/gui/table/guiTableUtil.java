// Stand-in for Thunderhead's shared library class thunderheadeng.gui.table.guiTableUtil:
// builds the tables the dialogs use.
package thunderheadeng.gui.table;

import java.awt.Dimension;

public final class guiTableUtil {
	private guiTableUtil() {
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
}
