/*
 * Shows a one-column, non-focusable table of row numbers beside a guiTable, reading the row count
 * from that table through its own model. Each row shows its 1-based number, or "*" where the main
 * table reports its add row. Two selection listeners keep the tables in step: selecting header
 * rows selects whole rows in the main table, and any selection change in the main table clears the
 * header's selection. Each listener detaches the other while it changes selection and reattaches
 * it afterward, so the two never set each other off. Pressing Delete here removes the main table's
 * selected rows.
 */
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import thunderheadeng.gui.ContextMenuListener;

public class guiRowHeader extends JTable {
	private static final long serialVersionUID = -803426342149240755L;

	private guiTable d_mainTable;
	private TableColumn d_column;
	private TableColumnModel d_columnModel;
	private Dimension d_size;

	// Selection Listeners for handling the communication of selections between this
	// RowHeader and the associated main table.

	private final RowHeaderSelectionListener d_rowHeaderSelList;
	private final MainTableSelectionListener d_mainTableSelList;

	public guiRowHeader(guiTable table) {
		setModel(new guiRowHeaderModel());
		d_mainTable = table;
		// The size object is reused; getPreferredScrollableViewportSize overwrites it from the
		// column's current width on each call.
		d_size = new Dimension(getColumn().getPreferredWidth(), getRowHeight());

		// This table stops listening to its own model, so model events do not run JTable's
		// table-change handling here.
		getModel().removeTableModelListener(this);
		setDefaultRenderer(Object.class, getTableHeader().getDefaultRenderer());
		setDefaultRenderer(Object.class, new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// Borrows the header renderer's component so row numbers look like column headers,
				// then adds a 3-pixel left inset and copies this table's enabled state.
				JComponent comp = (JComponent) getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				comp.setBorder(new EmptyBorder(0, 3, 0, 0));
				comp.setEnabled(guiRowHeader.this.isEnabled());
				return comp;
			}
		});

		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Gaining focus ends any edit in progress in the main table before the header
				// acts.
				TableCellEditor editor = d_mainTable.getCellEditor();
				if (editor != null)
					editor.stopCellEditing();
			}
		});
		// The context menu listener is built around the main table, not this header.
		addMouseListener(new ContextMenuListener(d_mainTable));
		d_rowHeaderSelList = new RowHeaderSelectionListener();
		d_mainTableSelList = new MainTableSelectionListener();
		// Both the row and column selection models of each table are watched, because either kind
		// of change can alter what is selected.
		getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		getColumnModel().getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		d_mainTable.getSelectionModel().addListSelectionListener(d_mainTableSelList);
		d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(d_mainTableSelList);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
	}

	/** This table never takes the keyboard focus. */
	@Override
	public boolean isFocusable() {
		return false;
	}

	private TableColumn getColumn() {
		// Built on first request, so a column exists whenever the column model or the size setup
		// asks for one.
		if (d_column == null)
			d_column = new guiRowHeaderColumn();
		return d_column;
	}

	@Override
	public TableColumnModel getColumnModel() {
		if (d_columnModel == null) {
			d_columnModel = new DefaultTableColumnModel() {
				private static final long serialVersionUID = 4078290809039133028L;

				@Override
				public TableColumn getColumn(int index) {
					// Every index maps to the same single column, whatever the default model
					// itself holds.
					return guiRowHeader.this.getColumn();
				}
			};
		}
		return d_columnModel;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// One row tall and as wide as the column's computed width.
		d_size.setSize(getColumn().getWidth(), getRowHeight());
		return d_size;
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Only a key press counts, not a release; returning true after consuming the event keeps
		// any other binding from acting, and focus goes back to the main table.
		if (e.getKeyCode() == KeyEvent.VK_DELETE && pressed && !ks.isOnKeyRelease()) {
			System.out.println("Delete.");
			d_mainTable.removeSelectedRows();
			d_mainTable.requestFocus();
			e.consume();
			return true;
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	/** The only column in the row-header table. */
	class guiRowHeaderColumn extends TableColumn {
		private static final long serialVersionUID = -4855081633492660015L;

		private TableCellRenderer d_cellRenderer;
		private Component d_componentRenderer = new JButton();

		public guiRowHeaderColumn() {
			d_cellRenderer = new TableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, int column) {
					((JButton) d_componentRenderer).add(new JLabel(Integer.toString(row)));
					return d_componentRenderer;
				}
			};
		}

		@Override
		public int getWidth() {
			// Without graphics the width can only be estimated.
			if (getGraphics() == null)
				return 10;
			// Width fits the widest number plus 8 pixels. With 12 rows, the last of them the add
			// row, rowCount becomes 11, which matches the label "11" on row index 10.
			int rowCount = getRowCount();
			if (d_mainTable.canAddRow() && rowCount > 0)
				rowCount--;
			return getGraphics().getFontMetrics().stringWidth(Integer.toString(rowCount)) + 8;
		}
	}

	/** An implementation of the model for the row header. */
	class guiRowHeaderModel extends AbstractTableModel {
		private static final long serialVersionUID = -4074248857584272038L;

		@Override
		public int getRowCount() {
			// The main table is not yet set while the model is installed.
			if (d_mainTable == null)
				return 0;
			return d_mainTable.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Row index 0 shows 1; the main table's add row shows an asterisk instead of a number.
			return d_mainTable.isAddRow(row) ? new String("*") : new Integer(row + 1);
		}
	}

	// Selection Listener for handling the case we change the main table's selection.
	private class MainTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// The header's own listener is removed first, otherwise clearing this selection would
			// clear the main table's new selection as well.
			getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
			clearSelection();
			getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		}
	}

	// Selection Listener for handling the case we change the row header's selection.
	private class RowHeaderSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// The main-table listener is detached while the selection is rebuilt, otherwise each
			// change below would clear this header's selection.
			d_mainTable.getSelectionModel().removeListSelectionListener(d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().removeListSelectionListener(d_mainTableSelList);
			d_mainTable.clearSelection();
			// When we have rows selected, we need to make sure all columns are selected too.
			for (int row : getSelectedRows())
				d_mainTable.addRowSelectionInterval(row, row);
			// Columns 0 through the last are selected, so each chosen header row lights up across
			// the full width of the main table.
			d_mainTable.setColumnSelectionInterval(0, d_mainTable.getColumnCount() - 1);
			d_mainTable.getSelectionModel().addListSelectionListener(d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(d_mainTableSelList);
		}
	}
}
