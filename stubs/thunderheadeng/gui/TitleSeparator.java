// Stand-in for Thunderhead's shared library class thunderheadeng.gui.TitleSeparator:
// the title of a group of rows in a panel, followed by a line to the right edge.
package thunderheadeng.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitleSeparator extends JPanel {
	private static final long serialVersionUID = 1L;

	public TitleSeparator(String title) {
		super(new GridBagLayout());
		setOpaque(false);
		add(new JLabel(title), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}
}
