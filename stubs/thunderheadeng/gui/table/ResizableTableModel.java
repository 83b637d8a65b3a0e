// Stand-in for Thunderhead's shared library interface thunderheadeng.gui.table.ResizableTableModel:
// a table model that rows can be added to, up to a maximum.
package thunderheadeng.gui.table;

import javax.swing.table.TableModel;

public interface ResizableTableModel extends TableModel {
	int getMaxRows();

	/** Inserts the row of values at the index, unless the model holds its maximum of rows. */
	void insertRow(int row, Object[] rowData);

	/** Removes the row at the index. */
	void removeRow(int row);
}
