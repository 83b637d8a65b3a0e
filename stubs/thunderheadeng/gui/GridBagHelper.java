// Stand-in for Thunderhead's shared library class thunderheadeng.gui.GridBagHelper:
// lays out a panel row by row in a GridBagLayout, so that labels and fields
// line up in columns and the rows under a title are indented.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JSeparator;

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

	/** Pixels between rows (a dense list of facts may want fewer). */
	public int d_rowSpace = ROW_GAP;

	private final Container d_container;
	private int d_row;
	private int d_indent;
	/** The most columns a row has used. */
	private int d_columns;
	/** Whether a cell takes a share of the extra width. */
	private boolean d_widened;
	/** Whether a cell takes a share of the extra height. */
	private boolean d_heightened;
	/** The name of the group being made (see {@link #beginGroup(String)}), or null. */
	private String d_groupName;
	/** The components of the rows added to the group being made. */
	private final List<Component> d_group = new ArrayList<Component>();

	/**
	 * As a cell modifier (see {@link #addRow(Object...)}): how the
	 * component fills its cell, which is as large as its row and column.
	 */
	public enum Fill {
		NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL),
		VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

		private final int d_fill;

		private Fill(int fill) {
			d_fill = fill;
		}
	}

	/** Lays out the container, which is given a GridBagLayout if it has none. */
	public GridBagHelper(Container container) {
		d_container = container;
		if (!(container.getLayout() instanceof GridBagLayout))
			container.setLayout(new GridBagLayout());
	}

	/**
	 * @param insetBorder whether the rows keep a margin from the container's
	 *            edges (an empty border around it)
	 */
	public GridBagHelper(Container container, boolean insetBorder) {
		this(container);
		if (insetBorder && container instanceof javax.swing.JComponent)
			((javax.swing.JComponent) container).setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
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
	 * @param cells the row's components from left to right, one per column
	 *            (a String stands for a label showing it); a
	 *            component may be followed by an Integer, the number of columns
	 *            it spans ({@link #REMAINING}: the rest of the row), and by a
	 *            Double, its share of the extra width (it then fills its
	 *            cells), or a double[] {width share, height share}, an int[]
	 *            {columns, rows} it spans, a {@link Fill}. A null component
	 *            leaves its cell empty.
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
		if (d_groupName != null)
			d_group.add(comp);
		d_columns = Math.max(d_columns, 1);
		d_row++;
	}

	/** Adds a line across the whole width, set apart from the rows above it. */
	public void addSeparator() {
		addFilledRow(new JSeparator());
	}

	/** Adds a title across the whole width (a {@link TitleSeparator}). */
	public void addTitle(String title) {
		addFilledRow(new TitleSeparator(title));
	}

	/**
	 * Starts a group: the components of the rows added until
	 * {@link #endGroup()} make the group of that name of the container (a
	 * {@link guiPanel}, see {@link guiPanel#getGroup(String)}), enabled or
	 * shown together.
	 */
	public void beginGroup(String name) {
		endGroup();
		d_groupName = name;
	}

	/** Ends the group begun by {@link #beginGroup(String)}. */
	public void endGroup() {
		if (d_groupName == null)
			return;
		if (d_container instanceof guiPanel)
			((guiPanel) d_container).putGroup(d_groupName,
					new ComponentGroup(d_group.toArray(new Component[d_group.size()])));
		d_groupName = null;
		d_group.clear();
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
		c.weighty = d_heightened ? 0.0 : 1.0;
		c.fill = GridBagConstraints.BOTH;
		d_container.add(Box.createGlue(), c);
		d_row++;
	}

	/** Whether a cell of a row is a modifier of the component before it. */
	private static boolean isModifier(Object cell) {
		return cell instanceof Number || cell instanceof double[] || cell instanceof int[] || cell instanceof Fill;
	}

	private void addCells(int indent, Object[] cells) {
		int column = 0;
		int i = 0;
		while (i < cells.length) {
			Object item = cells[i++];
			// a text is the label of the cells after it
			if (item instanceof String)
				item = new guiLabel((String) item);
			if (item != null && !(item instanceof Component))
				throw new IllegalArgumentException("Expected a component, found " + item);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column;
			c.gridy = d_row;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(d_row == 0 ? 0 : d_rowSpace, column == 0 ? indent * INDENT : CELL_GAP, 0, 0);
			// the cell's span, weights and fill, when given
			while (i < cells.length && isModifier(cells[i])) {
				Object m = cells[i++];
				if (m instanceof Integer) {
					c.gridwidth = ((Integer) m).intValue();
				} else if (m instanceof Number) {
					c.weightx = ((Number) m).doubleValue();
					c.fill = GridBagConstraints.HORIZONTAL;
				} else if (m instanceof double[]) {
					double[] w = (double[]) m;
					c.weightx = w[0];
					c.weighty = w.length > 1 ? w[1] : 0.0;
					c.fill = c.weighty > 0 ? (c.weightx > 0 ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL)
							: GridBagConstraints.HORIZONTAL;
				} else if (m instanceof int[]) {
					int[] span = (int[]) m;
					c.gridwidth = span[0];
					c.gridheight = span.length > 1 ? Math.max(span[1], 1) : 1;
				} else {
					c.fill = ((Fill) m).d_fill;
				}
			}
			if (c.weightx > 0)
				d_widened = true;
			if (c.weighty > 0)
				d_heightened = true;
			if (item != null) {
				d_container.add((Component) item, c);
				if (d_groupName != null)
					d_group.add((Component) item);
			}
			column += c.gridwidth == GridBagConstraints.REMAINDER ? 1 : Math.max(c.gridwidth, 1);
			if (c.gridwidth == GridBagConstraints.REMAINDER)
				break;
		}
		d_columns = Math.max(d_columns, column);
		d_row++;
	}
}
