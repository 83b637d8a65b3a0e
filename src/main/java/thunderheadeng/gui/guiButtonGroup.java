/*
 * ButtonGroup that adds every button passed to its constructor, in argument order, so at most one
 * of them is selected at a time.
 */
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup {
	private static final long serialVersionUID = -5380670344452268101L;

	public guiButtonGroup(AbstractButton... buttons) {
		for (AbstractButton button : buttons) {
			this.add(button);
		}
	}
}
