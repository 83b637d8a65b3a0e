/*
 * Renders table header cells as centered text with an optional icon, copying colors, font and
 * enabled state from the table's own header on each call.
 */
package thunderheadeng.gui.table;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/** Simple renderer of text and an image. */
class CustomHeader extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -6337855167616962740L;

	public CustomHeader() {
		this(null);
	}

	public CustomHeader(String iconLoc) {
		// iconLoc is a resource name resolved against this class; null gives a text-only header.
		ImageIcon icon = iconLoc == null ? null : new ImageIcon(getClass().getResource(iconLoc));
		setHorizontalAlignment(SwingConstants.CENTER);
		// LEADING puts the text before the icon.
		setHorizontalTextPosition(SwingConstants.LEADING);
		setIcon(icon);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (table != null) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
				setEnabled(header.isEnabled());
			}
		}
		// A null value shows as empty text, and the same component is reused for every cell.
		setText((value == null) ? "" : value.toString());
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
