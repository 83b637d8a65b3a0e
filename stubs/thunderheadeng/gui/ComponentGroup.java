// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ComponentGroup: components of
// a panel (a label and its field, ...) shown and hidden together.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class ComponentGroup {
	private final Component[] d_comps;

	public ComponentGroup(Component[] comps) {
		d_comps = comps.clone();
	}

	/** The components of the group. */
	public Component[] getComponents() {
		return d_comps.clone();
	}

	/** Enables or disables the components. */
	public void setEnabled(boolean enabled) {
		for (Component comp : d_comps)
			comp.setEnabled(enabled);
	}

	/** Shows or hides the components; the window holding them is laid out again. */
	public void setVisible(boolean visible) {
		Container parent = null;
		for (Component comp : d_comps) {
			if (comp.isVisible() == visible)
				continue;
			comp.setVisible(visible);
			if (parent == null)
				parent = comp.getParent();
		}
		if (parent != null) {
			parent.revalidate();
			parent.repaint();
			Window window = SwingUtilities.getWindowAncestor(parent);
			if (window != null && window.isShowing() && window.getSize().height < window.getPreferredSize().height)
				window.pack();
		}
	}
}
