// Stand-in for Thunderhead's shared library class thunderheadeng.gui.guiMenu:
// a menu whose name may mark its mnemonic with '&', as guiAction's names do.
package thunderheadeng.gui;

import javax.swing.JMenu;

public class guiMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	public guiMenu(String name) {
		int ic = name.indexOf('&');
		if (ic >= 0 && ic + 1 < name.length()) {
			setMnemonic(Character.toUpperCase(name.charAt(ic + 1)));
			name = name.replaceAll("&", "");
		}
		setText(name);
	}
}
