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
import javax.swing.SwingUtilities;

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
		link(button, false, comps);
	}

	/**
	 * Links the components to the button as {@link #link(AbstractButton,
	 * Component...)} does, or, inverted, so that they are enabled while it is
	 * enabled and not selected.
	 */
	public static void link(AbstractButton button, boolean inverted, Component... comps) {
		Link link = new Link(button, inverted, comps);
		button.addItemListener(link);
		button.addPropertyChangeListener("enabled", link);
		// what else enables a component (e.g. the panel holding it) doesn't outdo the link; a
		// button is put back once its own change is over (its model would undo it)
		for (Component comp : comps) {
			if (comp == null)
				continue;
			Runnable putBack = () -> {
				if (comp.isEnabled() && !link.enables())
					comp.setEnabled(false);
			};
			comp.addPropertyChangeListener("enabled", e -> {
				if (Boolean.TRUE.equals(e.getNewValue()) && !link.enables()) {
					if (comp instanceof AbstractButton)
						SwingUtilities.invokeLater(putBack);
					else
						putBack.run();
				}
			});
		}
		link.update();
	}

	private static final class Link implements ItemListener, PropertyChangeListener {
		private final AbstractButton d_button;
		private final boolean d_inverted;
		private final Component[] d_comps;

		Link(AbstractButton button, boolean inverted, Component[] comps) {
			d_button = button;
			d_inverted = inverted;
			d_comps = comps.clone();
		}

		/** Whether the button lets the components be enabled. */
		boolean enables() {
			return d_button.isEnabled() && d_button.isSelected() != d_inverted;
		}

		void update() {
			boolean enabled = enables();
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
