package thunderheadeng.gui.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A {@link ResizableTableModel} based on the DefaultTableModel with the ability to limit the number of rows and columns.
 * <p>
 * We also have the ability to specify class types of each column, something the DefaultTableModel doesn't do.
 */
public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel {
	private static final long serialVersionUID = -5736190724477829675L;

	/** The maximum numbers of rows/columns of this model. */
	private int d_maxRows, d_maxColumns;
	/** Whether rows/columns can be added to this model; a gateway to {@link #d_maxRows} and {@link #d_maxColumns}. */
	private boolean d_canAddRows, d_canAddColumns;

	/** The Class for each column. When null, getColumnClass(int) returns the default for this column. */
	private Vector d_columnClasses;

	/**
	 * Constructs an empty table.
	 */
	public guiDefaultTableModel() {
		this(0, 0);
	}

	/**
	 * Constructs a table with the specified numbers of rows and columns. Rows/columns can still be added to this table.
	 * 
	 * @param intRows
	 *            The initial number of rows for this table.
	 * @param intColumns
	 *            The initial number of columns for this table.
	 */
	public guiDefaultTableModel(int intRows, int intColumns) {
		// Integer.MAX_VALUE limits mean rows and columns can be added without bound.
		this(intRows, intColumns, true, Integer.MAX_VALUE, true, Integer.MAX_VALUE);
	}

	/**
	 * Constructs a table with the specified numbers of rows and columns and the given limits on adding rows and columns.
	 * 
	 * @param intRows
	 *            The initial number of rows for this table.
	 * @param intColumns
	 *            The initial number of columns for this table.
	 * @param allowRows
	 *            Whether rows can be added.
	 * @param numRows
	 *            The maximum number of rows.
	 * @param allowColumns
	 *            Whether columns can be added.
	 * @param numColumns
	 *            The maximum number of columns.
	 */
	public guiDefaultTableModel(int intRows, int intColumns, boolean allowRows, int numRows, boolean allowColumns, int numColumns) {
		super(intRows, intColumns);
		d_canAddRows = allowRows;
		d_maxRows = numRows;
		d_canAddColumns = allowColumns;
		// The maxima are not checked against the initial counts, which may exceed them.
		d_maxColumns = numColumns;

		// ** Initialize Vectors
		d_columnClasses = new Vector(intColumns);
		// fill each index with a null pointer
		d_columnClasses.setSize(intColumns);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxRows() {
		return d_maxRows;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class getColumnClass(int columnIndex) {
		// Columns beyond the last one take the class of the last column.
		if (columnIndex >= getColumnCount()) {
			// Columns past the end take the last column's class.
			return getColumnClass(getColumnCount() - 1);
		} else {
			Class cls = columnIndex < d_columnClasses.size() ? (Class) d_columnClasses.get(columnIndex) : null;
			// With no class set, DefaultTableModel answers Object.class.
			return cls == null ? super.getColumnClass(columnIndex) : cls;
		}
	}

	/**
	 * Sets the class of values at the specified column.
	 * 
	 * @param columnIndex
	 *            The column to be modified; a 0 column is the first.
	 * @param theClass
	 *            The class type that this column is comprised of.
	 */
	public void setColumnClass(int columnIndex, Class theClass) {
		d_columnClasses.set(columnIndex, theClass);
	}

	/**
	 * Sets the class of values at every column to the specified type.
	 * 
	 * @param theClass
	 *            The class type that this column is comprised of.
	 */
	public void setColumnClass(Class theClass) {
		int intColumns = getColumnCount();
		for (int i = 0; i < intColumns; i++)
			setColumnClass(i, theClass);
	}

	/**
	 * @param intColumns
	 *            The number of columns to include in the table.
	 */
	@Override
	public void setColumnCount(int intColumns) {
		// Resized before super.setColumnCount fires its structure change, so listeners see
		// matching classes. Shrinking drops the classes of removed columns, and regrowing gives
		// nulls.
		d_columnClasses.setSize(intColumns);
		super.setColumnCount(intColumns);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		boolean goodAdd = true;

		// Row index r needs r + 1 rows and is allowed only when r < d_maxRows; for example, a
		// maximum of 10 admits index 9. Nothing is written if either check fails, though a row
		// added here stays even when the column check then fails.
		if (row >= getRowCount()) {
			if (d_canAddRows && row < d_maxRows)
				setRowCount(row + 1);
			else
				goodAdd = false;
		}
		if (column >= getColumnCount()) {
			if (d_canAddColumns && column < d_maxColumns)
				setColumnCount(column + 1);
			else
				goodAdd = false;
		}

		if (goodAdd)
			super.setValueAt(aValue, row, column);
	}

	/**
	 * @param row
	 *            The row index where a new row should be placed in the table.
	 * @param rowData
	 *            The new row to be placed. A new row will only be added if rows may be added and the maximum is not reached.
	 */
	@Override
	public void insertRow(int row, Object[] rowData) {
		// Inserts at the limit are silently ignored. DefaultTableModel.addRow goes through
		// insertRow, so it obeys the same limit.
		if (d_canAddRows && getRowCount() < d_maxRows)
			super.insertRow(row, rowData);
	}

	/**
	 * @param row
	 *            The row index where a new row should be placed in the table.
	 * @param rowData
	 *            The new row to be placed. A new row will only be added if rows may be added and the maximum is not reached.
	 */
	@Override
	public void insertRow(int row, Vector rowData) {
		if (d_canAddRows && getRowCount() < d_maxRows)
			super.insertRow(row, rowData);
	}
}
