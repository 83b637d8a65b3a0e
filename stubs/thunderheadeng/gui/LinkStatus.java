// Stand-in for Thunderhead's shared library class thunderheadeng.gui.LinkStatus:
// makes controls follow a check box or radio button: they are enabled only
// while it is selected and enabled itself.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public final class LinkStatus {
	private LinkStatus() {
	}

	/**
	 * Links the components to the button: from now on they are enabled while
	 * it is selected and enabled, and disabled otherwise (the components of a
	 * plain panel with it). A linked button passes the state on to its own
	 * links.
	 */
	public static void link(AbstractButton button, Component... comps) {
		Link link = new Link(button, comps);
		button.addItemListener(link);
		button.addPropertyChangeListener("enabled", link);
		link.update();
	}

	private static final class Link implements ItemListener, PropertyChangeListener {
		private final AbstractButton d_button;
		private final Component[] d_comps;

		Link(AbstractButton button, Component[] comps) {
			d_button = button;
			d_comps = comps.clone();
		}

		void update() {
			boolean enabled = d_button.isEnabled() && d_button.isSelected();
			for (Component comp : d_comps)
				setEnabled(comp, enabled);
		}

		private static void setEnabled(Component comp, boolean enabled) {
			if (comp == null)
				return;
			comp.setEnabled(enabled);
			// a guiPanel passes the state on to its components itself
			if (comp instanceof JPanel && !(comp instanceof guiPanel)) {
				for (Component child : ((JPanel) comp).getComponents())
					setEnabled(child, enabled);
			}
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			update();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			update();
		}
	}
}
