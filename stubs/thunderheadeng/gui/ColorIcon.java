// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ColorIcon:
// an icon showing a swatch of one colour.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColorIcon implements Icon {
	private final Color d_color;
	private final int d_width;
	private final int d_height;
	private final int d_inset;

	/**
	 * @param color the colour shown
	 * @param width the icon's width
	 * @param height the icon's height
	 * @param inset the blank margin, in pixels, around the outlined swatch
	 */
	public ColorIcon(Color color, int width, int height, int inset) {
		d_color = color;
		d_width = width;
		d_height = height;
		d_inset = inset;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = d_width - 2 * d_inset;
		int h = d_height - 2 * d_inset;
		if (w <= 0 || h <= 0)
			return;
		Color old = g.getColor();
		if (d_color != null) {
			g.setColor(c != null && !c.isEnabled() ? disabled(d_color) : d_color);
			g.fillRect(x + d_inset, y + d_inset, w, h);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x + d_inset, y + d_inset, w - 1, h - 1);
		g.setColor(old);
	}

	/** The colour greyed and lightened, as disabled components show it. */
	private static Color disabled(Color color) {
		int grey = (color.getRed() * 30 + color.getGreen() * 59 + color.getBlue() * 11) / 100;
		int v = (grey + 2 * 255) / 3;
		return new Color(v, v, v, color.getAlpha());
	}

	@Override
	public int getIconWidth() {
		return d_width;
	}

	@Override
	public int getIconHeight() {
		return d_height;
	}
}
