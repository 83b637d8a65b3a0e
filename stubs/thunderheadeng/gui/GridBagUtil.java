// Stand-in for Thunderhead's shared library class thunderheadeng.gui.GridBagUtil:
// adds a component to a GridBagLayout container in one call.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public final class GridBagUtil {
	private GridBagUtil() {
	}

	/**
	 * Adds the component at the given cell with the given insets (top, left,
	 * bottom, right), no fill, no weight, anchored west.
	 */
	public static void add(Container parent, Component comp, int x, int y, int w, int h, int top, int left,
			int bottom, int right) {
		add(parent, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0);
	}

	public static void add(Container parent, Component comp, int x, int y, int w, int h, int top, int left,
			int bottom, int right, int fill, double weightx, double weighty) {
		add(parent, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
	}

	public static void add(Container parent, Component comp, int x, int y, int w, int h, int top, int left,
			int bottom, int right, int fill, double weightx, double weighty, int anchor) {
		GridBagConstraints gbc = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
				new Insets(top, left, bottom, right), 0, 0);
		parent.add(comp, gbc);
	}

	/**
	 * Adds an empty component below and right of everything in the container,
	 * taking all extra space so that the content keeps to the top left.
	 */
	public static void addGlue(Container parent) {
		int row = 0;
		int col = 0;
		if (parent.getLayout() instanceof GridBagLayout) {
			GridBagLayout layout = (GridBagLayout) parent.getLayout();
			for (Component c : parent.getComponents()) {
				GridBagConstraints gbc = layout.getConstraints(c);
				row = Math.max(row, gbc.gridy + Math.max(gbc.gridheight, 1));
				col = Math.max(col, gbc.gridx + Math.max(gbc.gridwidth, 1));
			}
		}
		add(parent, Box.createGlue(), col, row, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}
}
