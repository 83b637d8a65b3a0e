// Stand-in for Thunderhead's shared library class thunderheadeng.gui.DecoratedIcon:
// an icon with a small decoration painted over one of its corners.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class DecoratedIcon implements Icon {
	private final Icon d_base;
	private final Icon d_decoration;
	private final int d_corner;

	/**
	 * @param corner 0 top left, 1 top right, 2 bottom left, 3 bottom right
	 */
	public DecoratedIcon(Icon base, Icon decoration, int corner) {
		d_base = base;
		d_decoration = decoration;
		d_corner = corner;
	}

	public Icon getBase() {
		return d_base;
	}

	public int getIconWidth() {
		return d_base.getIconWidth();
	}

	public int getIconHeight() {
		return d_base.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		d_base.paintIcon(c, g, x, y);
		if (d_decoration == null)
			return;
		int dx = (d_corner & 1) != 0 ? getIconWidth() - d_decoration.getIconWidth() : 0;
		int dy = (d_corner & 2) != 0 ? getIconHeight() - d_decoration.getIconHeight() : 0;
		d_decoration.paintIcon(c, g, x + dx, y + dy);
	}
}
