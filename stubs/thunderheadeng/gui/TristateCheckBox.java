// Stand-in for Thunderhead's shared library class thunderheadeng.gui.TristateCheckBox:
// a check box that starts selected or not selected.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class TristateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public static final int NOT_SELECTED = 0;
	public static final int SELECTED = 1;

	public TristateCheckBox(String text, int state) {
		super(text, state == SELECTED);
	}
}
