// Stand-in for Thunderhead's shared library class thunderheadeng.gui.GridBagHelper:
// lays out a panel row by row in a GridBagLayout, so that labels and fields
// line up in columns and the rows under a title are indented.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagHelper {
	/** As the span of a cell: the cell takes the rest of its row. */
	public static final int REMAINING = GridBagConstraints.REMAINDER;

	/** Pixels per indentation level. */
	private static final int INDENT = 18;
	/** Pixels between the cells of a row. */
	private static final int CELL_GAP = 6;
	/** Pixels between rows. */
	private static final int ROW_GAP = 6;
	/** Pixels above a full-width row (a title) that follows other rows. */
	private static final int SECTION_GAP = 12;

	private final Container d_container;
	private int d_row;
	private int d_indent;
	/** The most columns a row has used. */
	private int d_columns;
	/** Whether a cell takes a share of the extra width. */
	private boolean d_widened;

	/** Lays out the container, which is given a GridBagLayout if it has none. */
	public GridBagHelper(Container container) {
		d_container = container;
		if (!(container.getLayout() instanceof GridBagLayout))
			container.setLayout(new GridBagLayout());
	}

	/** The rows added from now on are indented one level more. */
	public void indent() {
		d_indent++;
	}

	/** The rows added from now on are indented one level less. */
	public void unindent() {
		if (d_indent > 0)
			d_indent--;
	}

	/**
	 * Adds a row at the current indentation.
	 *
	 * @param cells the row's components from left to right, one per column; a
	 *            component may be followed by an Integer, the number of columns
	 *            it spans ({@link #REMAINING}: the rest of the row), and by a
	 *            Double, its share of the extra width (it then fills its
	 *            cells). A null component leaves its cell empty.
	 */
	public void addRow(Object... cells) {
		addCells(d_indent, cells);
	}

	/**
	 * Adds a row indented one level more than the current indentation: a row
	 * under a title. The cells are given as to {@link #addRow(Object...)}.
	 */
	public void addIdentRow(Object... cells) {
		addCells(d_indent + 1, cells);
	}

	/**
	 * Adds a component across the whole width (e.g. a {@link TitleSeparator}),
	 * set apart from the rows above it.
	 */
	public void addFilledRow(Component comp) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = d_row;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(d_row == 0 ? 0 : SECTION_GAP, d_indent * INDENT, 0, 0);
		d_container.add(comp, c);
		d_columns = Math.max(d_columns, 1);
		d_row++;
	}

	/**
	 * Ends the layout: the rows keep to the top left of the container; extra
	 * space goes below them, and to their right unless a cell takes it.
	 */
	public void finalizeRows() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = d_columns;
		c.gridy = d_row;
		c.weightx = d_widened ? 0.0 : 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		d_container.add(Box.createGlue(), c);
		d_row++;
	}

	private void addCells(int indent, Object[] cells) {
		int column = 0;
		int i = 0;
		while (i < cells.length) {
			Object item = cells[i++];
			if (item != null && !(item instanceof Component))
				throw new IllegalArgumentException("Expected a component, found " + item);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column;
			c.gridy = d_row;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(d_row == 0 ? 0 : ROW_GAP, column == 0 ? indent * INDENT : CELL_GAP, 0, 0);
			// the cell's span and weight, when given
			while (i < cells.length && cells[i] instanceof Number) {
				Number n = (Number) cells[i++];
				if (n instanceof Integer) {
					c.gridwidth = n.intValue();
				} else {
					c.weightx = n.doubleValue();
					c.fill = GridBagConstraints.HORIZONTAL;
					if (c.weightx > 0)
						d_widened = true;
				}
			}
			if (item != null)
				d_container.add((Component) item, c);
			column += c.gridwidth == GridBagConstraints.REMAINDER ? 1 : Math.max(c.gridwidth, 1);
			if (c.gridwidth == GridBagConstraints.REMAINDER)
				break;
		}
		d_columns = Math.max(d_columns, column);
		d_row++;
	}
}
