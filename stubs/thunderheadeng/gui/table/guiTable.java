// Stand-in for Thunderhead's shared library class thunderheadeng.gui.table.guiTable:
// a table whose rows can be inserted, removed, moved, copied and pasted through
// commands, and sorted by a column.
package thunderheadeng.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Collections;
import java.text.ParseException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.Command;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class guiTable extends JTable implements Validateable, Modifiable {
	private static final long serialVersionUID = 1L;

	/** Sort orders of {@link #setSortOrder(int)}. */
	public static final int SORT_ASCENDING = 0, SORT_DESCENDING = 1, SORT_NONE = 2;

	private int d_sortColumn = 0;
	private int d_sortOrder = SORT_NONE;
	private boolean d_sortEnabled = true;
	private boolean d_nullValuesAllowed = true;
	/**
	 * Whether the cells changed since {@link #setModified(boolean)} last
	 * cleared it (the initializer clears the change JTable's constructor
	 * reports).
	 */
	private boolean d_modified = false;
	/** The most rows the table may hold (see {@link #setRowLimit}). */
	private int d_rowLimit = Integer.MAX_VALUE;
	/** How the cells of some columns are copied and pasted, by column. */
	private final Map<Integer, CellClipboard> d_clipboards = new HashMap<Integer, CellClipboard>();

	public guiTable(TableModel model) {
		super(model);
		setRowSorter(new TableRowSorter<TableModel>(model));
		getRowSorter().setSortKeys(null);
	}

	/**
	 * @param menuFlags the row commands a right click on the table offers:
	 *            guiTableEditor's INSERT_ROW, REMOVE_ROW, MOVE_ROW_UP_DOWN and
	 *            CUT_COPY_PASTE; 0 for none
	 */
	public guiTable(TableModel model, int menuFlags) {
		this(model);
		if (menuFlags != 0)
			addMouseListener(new RowMenu(menuFlags));
	}

	private DefaultTableModel rows() {
		return (DefaultTableModel) getModel();
	}

	/** Whether rows may be added to the table. */
	public boolean canAddRow() {
		TableModel m = getModel();
		return m instanceof ResizableTableModel
				&& m.getRowCount() < Math.min(((ResizableTableModel) m).getMaxRows(), d_rowLimit);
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
				CellClipboard clip = d_clipboards.get(convertColumnIndexToModel(cols[i]));
				sb.append(v == null ? "" : clip != null ? clip.copy(v) : v);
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
				if (row >= getRowCount()) {
					if (getRowCount() >= d_rowLimit)
						return;
					rows().addRow(new Object[getColumnCount()]);
				}
				CellClipboard clip = d_clipboards.get(convertColumnIndexToModel(col0 + j));
				setValueAt(clip != null ? clip.paste(cells[j]) : cells[j], row, col0 + j);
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
				if (rows().getRowCount() >= d_rowLimit)
					return;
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

	/**
	 * Sizes each column to its widest cell and header, and to at least the
	 * given width.
	 */
	public void autoSizeColumns(int minWidth) {
		autoSizeColumns(true);
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn column = getColumnModel().getColumn(c);
			column.setPreferredWidth(Math.max(column.getPreferredWidth(), minWidth));
		}
	}

	/** A change of the cells (or rows) marks the table modified. */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		d_modified = true;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** Limits the rows the table may hold: no row is inserted or pasted past the limit. */
	public void setRowLimit(int limit) {
		d_rowLimit = limit;
	}

	/**
	 * Whether the cells of a row may be left empty (when not,
	 * {@link #validateData} refuses a row with an empty cell).
	 */
	public void setNullValuesAllowed(boolean allowed) {
		d_nullValuesAllowed = allowed;
	}

	/**
	 * Ends the edit of a cell, and checks that no row has an empty cell when
	 * empty cells aren't allowed.
	 *
	 * @param showMessage whether to tell the user what is wrong
	 * @param select whether to select the cell that is wrong
	 */
	@Override
	public boolean validateData(boolean showMessage, boolean select) {
		if (isEditing() && !getCellEditor().stopCellEditing())
			return false;
		if (d_nullValuesAllowed)
			return true;
		for (int r = 0; r < getRowCount(); r++) {
			int empty = -1;
			for (int c = 0; c < getColumnCount() && empty < 0; c++) {
				Object v = getValueAt(r, c);
				if (v == null || v.toString().trim().isEmpty())
					empty = c;
			}
			if (empty >= 0) {
				flagInvalidCell(r, empty, showMessage, select, Intl.intl("Please enter a value."));
				return false;
			}
		}
		return true;
	}

	/**
	 * Points out a cell whose value is wrong.
	 *
	 * @param showMessage whether to show the message to the user
	 * @param select whether to select the cell
	 */
	public void flagInvalidCell(int row, int column, boolean showMessage, boolean select, String message) {
		if (select) {
			changeSelection(row, column, false, false);
			requestFocusInWindow();
		}
		if (showMessage)
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), message, Intl.intl("Invalid Entry"),
					JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Edits the cells holding values with units: the value is shown in the
	 * editor's unit, and a number entered alone is in that unit (one may also
	 * be entered with the symbol of another unit of the same kind).
	 */
	public static class UnitDoubleEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private final Unit d_unit;
		private UnitDouble d_value;

		public UnitDoubleEditor(Unit unit) {
			super(new JTextField());
			d_unit = unit;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			JTextField fld = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			fld.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			fld.setText(value instanceof UnitDouble ? Global.format(((UnitDouble) value).getValue(d_unit), d_unit) : "");
			return fld;
		}

		/** Ends the edit when the text is empty or a value of the unit's kind. */
		@Override
		public boolean stopCellEditing() {
			JTextField fld = (JTextField) getComponent();
			String text = fld.getText().trim();
			try {
				d_value = text.isEmpty() ? null : Global.parseUnitDouble(text, d_unit);
			} catch (ParseException e) {
				fld.setBorder(BorderFactory.createLineBorder(Color.RED));
				return false;
			}
			return super.stopCellEditing();
		}

		@Override
		public Object getCellEditorValue() {
			return d_value;
		}
	}

	/**
	 * Sizes each column to its widest cell (and header, if asked), and to at
	 * least the given width.
	 */
	public void autoSizeColumns(boolean includeHeader, int minWidth) {
		autoSizeColumns(includeHeader);
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn column = getColumnModel().getColumn(c);
			column.setPreferredWidth(Math.max(column.getPreferredWidth(), minWidth));
		}
	}

	/** Makes the cells of the column chosen among the options, in a drop-down list. */
	public void setColumnOptions(int column, Object[] options) {
		setColumnOptions(column, Arrays.asList(options));
	}

	/** Makes the cells of the column chosen among the options, in a drop-down list. */
	public void setColumnOptions(int column, Collection<?> options) {
		ComboBoxTableCell<Object> cell = new ComboBoxTableCell<Object>(options);
		TableColumn col = getColumnModel().getColumn(column);
		col.setCellEditor(cell);
		col.setCellRenderer(cell);
	}

	/** Sets how the cells of the column are copied as text and pasted from text. */
	public void setClipboard(int column, CellClipboard clipboard) {
		d_clipboards.put(column, clipboard);
	}

	/** Turns the values of a column's cells into text to copy, and pasted text into values. */
	public interface CellClipboard {
		/** The text copied for a cell's value (not null). */
		String copy(Object value);

		/** The value of the pasted text; null when it stands for no value. */
		Object paste(String text);
	}

	/** Shows values with units right-aligned, in their own unit, with the unit's symbol. */
	public static class UnitDoubleRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public UnitDoubleRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value) {
			if (value instanceof UnitDouble) {
				UnitDouble ud = (UnitDouble) value;
				setText(Global.format(ud.getValueNoUnit(), ud.getUnit()));
			} else {
				super.setValue(value);
			}
		}
	}

	/** The pop-up menu of row commands shown on a right click. */
	private final class RowMenu extends MouseAdapter {
		private final int d_flags;

		RowMenu(int flags) {
			d_flags = flags;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			maybeShow(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShow(e);
		}

		private void maybeShow(MouseEvent e) {
			if (!e.isPopupTrigger() || !isEnabled())
				return;
			int row = rowAtPoint(e.getPoint());
			if (row >= 0 && !isRowSelected(row))
				changeSelection(row, Math.max(columnAtPoint(e.getPoint()), 0), false, false);
			List<Command> cmds = new ArrayList<Command>();
			if ((d_flags & guiTableEditor.INSERT_ROW) != 0)
				cmds.add(getInsertRowCommand());
			if ((d_flags & guiTableEditor.REMOVE_ROW) != 0)
				cmds.add(getRemoveRowCommand());
			if ((d_flags & guiTableEditor.MOVE_ROW_UP_DOWN) != 0) {
				cmds.add(getMoveRowUpCommand());
				cmds.add(getMoveRowDownCommand());
			}
			if ((d_flags & guiTableEditor.CUT_COPY_PASTE) != 0) {
				cmds.add(getCutCommand());
				cmds.add(getCopyCommand());
				cmds.add(getPasteCommand());
			}
			JPopupMenu menu = new JPopupMenu();
			for (final Command cmd : cmds) {
				menu.add(new AbstractAction(cmd.name()) {
					private static final long serialVersionUID = 1L;

					public void actionPerformed(ActionEvent evt) {
						cmd.execute();
					}
				});
			}
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
