package thunderheadeng.gui.table;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.gui.guiComboBox;

/**
 * A renderer/editor for a guiComboBox (a combo-popup box in a table cell).
 * <p>
 * All default behavior is inherited from the DefaultCellEditor; b/c we are both renderer and editor for this cell, we have to maintain the row and column being edited for users of this class.
 * 
 * @param <T>
 *            The type of Object that will be the elements of the combo box.
 */
public class ComboBoxTableCell<T> extends DefaultCellEditor implements TableCellRenderer {
	private static final long serialVersionUID = 5749446688873972349L;

	/**
	 * Unedited cells are drawn by a plain DefaultTableCellRenderer, showing the value's toString,
	 * not a combo box.
	 */
	private final TableCellRenderer d_ren;

	/**
	 * The cell most recently handed to the editor. Both are 0 until the first edit and are not
	 * reset when editing stops.
	 */
	private int d_row;
	private int d_col;

	/** Constructs an editor (and potentially renderer) that will use the given elements. */
	public ComboBoxTableCell(T[] values) {
		this(Arrays.asList(values));
	}

	/** Constructs an editor (and potentially renderer) that will use the given elements. */
	public ComboBoxTableCell(Collection<? extends T> values) {
		this(new guiComboBox<T>(values));
	}

	/** Constructs an editor (and potentially renderer) using the given combo box for editing. */
	public ComboBoxTableCell(guiComboBox<T> comboBox) {
		super(comboBox);
		d_ren = new DefaultTableCellRenderer();
	}

	/** Returns the row being edited. */
	public int getEditedRow() {
		return d_row;
	}

	/** Returns the column being edited. */
	public int getEditedColumn() {
		return d_col;
	}

	/** Sets the values in the underlying combo box. */
	public void setValues(T[] vals) {
		((guiComboBox) editorComponent).setItems(vals);
	}

	/** Sets the values in the underlying combo box. */
	public void setValues(Collection<? extends T> vals) {
		((guiComboBox) editorComponent).setItems(vals);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Recorded before the editor component is built, so they are current while it is in use.
		d_row = row;
		d_col = column;
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return d_ren.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCellEditable(EventObject anEvent) {
		// An event from a disabled component never starts editing. A null event or a non-Component
		// source is left to DefaultCellEditor alone.
		if ((anEvent != null) && (anEvent.getSource() instanceof Component))
			return ((Component) anEvent.getSource()).isEnabled() && super.isCellEditable(anEvent);
		return super.isCellEditable(anEvent);
	}
}
