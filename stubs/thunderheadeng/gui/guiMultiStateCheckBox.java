// Stand-in for Thunderhead's shared library class thunderheadeng.gui.guiMultiStateCheckBox: a check
// box with a third state, "mixed", for a setting that differs among the objects edited.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

public class guiMultiStateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	/** 0 not selected, 1 selected, 2 mixed. */
	private int d_state;

	public guiMultiStateCheckBox(String text) {
		super(text);
		final Icon box = UIManager.getIcon("CheckBox.icon");
		if (box != null) {
			// the mixed state: an empty box with a bar across it
			setIcon(new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
					box.paintIcon(c, g, x, y);
					if (d_state == 2) {
						g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
						int w = getIconWidth(), h = getIconHeight();
						g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
					}
				}

				public int getIconWidth() {
					return box.getIconWidth();
				}

				public int getIconHeight() {
					return box.getIconHeight();
				}
			});
		}
		// a click leaves the mixed state for selected, then toggles
		addItemListener(e -> d_state = isSelected() ? 1 : 0);
	}

	/** 0 not selected, 1 selected, 2 mixed (shown not selected, with a bar). */
	public int getState() {
		return d_state;
	}

	public void setState(int state) {
		if (state < 0 || state > 2)
			throw new IllegalArgumentException("No check box state " + state);
		super.setSelected(state == 1);
		d_state = state;
		repaint();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		d_state = selected ? 1 : 0;
	}
}
