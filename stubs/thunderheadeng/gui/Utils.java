// Stand-in for Thunderhead's shared library class thunderheadeng.gui.Utils:
// small component helpers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.SwingUtilities;

public final class Utils {
	private Utils() {
	}

	/** Enables or disables the components and everything inside them. */
	public static void setEnabled(Component[] comps, boolean enable) {
		for (Component c : comps) {
			c.setEnabled(enable);
			if (c instanceof Container)
				setEnabled(((Container) c).getComponents(), enable);
		}
	}

	/** The window that holds the component, or the component if it is one. */
	public static Window findParentWindow(Component comp) {
		if (comp == null || comp instanceof Window)
			return (Window) comp;
		return SwingUtilities.getWindowAncestor(comp);
	}

	/** Keeps the toolbar's buttons from taking the keyboard focus. */
	public static void noToolBarFocus(javax.swing.JToolBar toolBar) {
		for (Component c : toolBar.getComponents())
			c.setFocusable(false);
	}
}
