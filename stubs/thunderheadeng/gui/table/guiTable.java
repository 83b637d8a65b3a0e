// Stand-in for Thunderhead's shared library class thunderheadeng.gui.table.guiTable:
// a table whose rows can be inserted, removed, moved, copied and pasted through
// commands, and sorted by a column.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import eltabex.Intl;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.Command;

public class guiTable extends JTable {
	private static final long serialVersionUID = 1L;

	/** Sort orders of {@link #setSortOrder(int)}. */
	public static final int SORT_ASCENDING = 0, SORT_DESCENDING = 1, SORT_NONE = 2;

	private int d_sortColumn = 0;
	private int d_sortOrder = SORT_NONE;
	private boolean d_sortEnabled = true;

	public guiTable(TableModel model) {
		super(model);
		setRowSorter(new TableRowSorter<TableModel>(model));
		getRowSorter().setSortKeys(null);
	}

	private DefaultTableModel rows() {
		return (DefaultTableModel) getModel();
	}

	/** Whether rows may be added to the table. */
	public boolean canAddRow() {
		TableModel m = getModel();
		return m instanceof ResizableTableModel && m.getRowCount() < ((ResizableTableModel) m).getMaxRows();
	}

	/** Whether the row is past the rows of data, where a new row would go. */
	public boolean isAddRow(int row) {
		return row >= getModel().getRowCount();
	}

	/** The selected rows, as rows of the model, highest first. */
	private List<Integer> selectedModelRows() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int r : getSelectedRows())
			rows.add(convertRowIndexToModel(r));
		Collections.sort(rows, Collections.reverseOrder());
		return rows;
	}

	public void removeSelectedRows() {
		if (isEditing())
			getCellEditor().cancelCellEditing();
		for (int row : selectedModelRows())
			rows().removeRow(row);
	}

	private void moveSelectedRow(int delta) {
		int row = getSelectedRow();
		if (row < 0)
			return;
		int from = convertRowIndexToModel(row);
		int to = from + delta;
		if (to < 0 || to >= rows().getRowCount())
			return;
		rows().moveRow(from, from, to);
		int view = convertRowIndexToView(to);
		setRowSelectionInterval(view, view);
	}

	/** The selected cells as text: a line per row, tab between columns. */
	private String selectionText() {
		StringBuilder sb = new StringBuilder();
		int[] cols = getSelectedColumns();
		for (int r : getSelectedRows()) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0)
					sb.append('\t');
				Object v = getValueAt(r, cols[i]);
				sb.append(v == null ? "" : v);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private void copy() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selectionText()), null);
	}

	/** Sets the clipboard's lines and tab-separated cells from the selected cell on. */
	private void paste() {
		String text;
		try {
			text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		int row0 = Math.max(getSelectedRow(), 0);
		int col0 = Math.max(getSelectedColumn(), 0);
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String[] cells = lines[i].split("\t", -1);
			for (int j = 0; j < cells.length && col0 + j < getColumnCount(); j++) {
				int row = row0 + i;
				if (row >= getRowCount())
					rows().addRow(new Object[getColumnCount()]);
				setValueAt(cells[j], row, col0 + j);
			}
		}
	}

	private void cut() {
		copy();
		for (int r : getSelectedRows())
			for (int c : getSelectedColumns())
				setValueAt(null, r, c);
	}

	private abstract class TableCommand extends AbstractCommand {
		private final String d_help;

		TableCommand(String name, String help) {
			super(name, "");
			d_help = help;
		}

		@Override
		public String helpText() {
			return d_help;
		}

		@Override
		public boolean isEnabled() {
			return guiTable.this.isEnabled();
		}
	}

	public Command getInsertRowCommand() {
		return new TableCommand(Intl.intl("Insert Row"), Intl.intl("Insert a row above the selected row")) {
			public void execute() {
				int row = getSelectedRow();
				int at = row < 0 ? rows().getRowCount() : convertRowIndexToModel(row);
				rows().insertRow(at, new Object[getColumnCount()]);
			}
		};
	}

	public Command getRemoveRowCommand() {
		return new TableCommand(Intl.intl("Remove Rows"), Intl.intl("Remove the selected rows")) {
			public void execute() {
				removeSelectedRows();
			}
		};
	}

	public Command getMoveRowUpCommand() {
		return new TableCommand(Intl.intl("Move Up"), Intl.intl("Move the selected row up")) {
			public void execute() {
				moveSelectedRow(-1);
			}
		};
	}

	public Command getMoveRowDownCommand() {
		return new TableCommand(Intl.intl("Move Down"), Intl.intl("Move the selected row down")) {
			public void execute() {
				moveSelectedRow(1);
			}
		};
	}

	public Command getCopyCommand() {
		return new TableCommand(Intl.intl("Copy"), Intl.intl("Copy the selected cells")) {
			public void execute() {
				copy();
			}
		};
	}

	public Command getPasteCommand() {
		return new TableCommand(Intl.intl("Paste"), Intl.intl("Paste into the table")) {
			public void execute() {
				paste();
			}
		};
	}

	public Command getCutCommand() {
		return new TableCommand(Intl.intl("Cut"), Intl.intl("Cut the selected cells")) {
			public void execute() {
				cut();
			}
		};
	}

	public Command getEnableSortCommand() {
		return new TableCommand(Intl.intl("Sort"), Intl.intl("Sort the rows by the selected column")) {
			@Override
			public boolean isSelected() {
				return d_sortEnabled;
			}

			public void execute() {
				d_sortEnabled = !d_sortEnabled;
				applySort();
			}
		};
	}

	public int getSortColumn() {
		return d_sortColumn;
	}

	public int getSortOrder() {
		return d_sortOrder;
	}

	/** Sorts the rows by the sort column: {@link #SORT_ASCENDING}, {@link #SORT_DESCENDING} or {@link #SORT_NONE}. */
	public void setSortOrder(int order) {
		d_sortOrder = order;
		applySort();
	}

	private void applySort() {
		RowSorter<? extends TableModel> sorter = getRowSorter();
		if (!d_sortEnabled || d_sortOrder == SORT_NONE || getColumnCount() == 0) {
			sorter.setSortKeys(null);
			return;
		}
		SortOrder order = d_sortOrder == SORT_ASCENDING ? SortOrder.ASCENDING : SortOrder.DESCENDING;
		sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(d_sortColumn, order)));
	}

	/**
	 * Sizes each column to its widest cell (and header).
	 *
	 * @param includeHeader whether the header's width counts
	 */
	public void autoSizeColumns(boolean includeHeader) {
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn column = getColumnModel().getColumn(c);
			int width = 20;
			if (includeHeader && getTableHeader() != null) {
				TableCellRenderer hr = getTableHeader().getDefaultRenderer();
				Component comp = hr.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, c);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			for (int r = 0; r < getRowCount(); r++) {
				Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			column.setPreferredWidth(width + getIntercellSpacing().width + 4);
		}
	}
}
