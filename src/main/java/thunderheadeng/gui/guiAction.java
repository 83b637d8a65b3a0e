package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Convenience subclass of Action to help with adding/removing actions to
 * menus.
 * 
 */
public abstract class guiAction extends AbstractAction {
	private static final long serialVersionUID = -8444922645997932824L;

	/**
	 * Create an action with a name.
	 * 
	 * @param name name of the action, an '&' marks the mnemonic
	 */
	public guiAction(String name) {
		setName(name);
	}

	public guiAction(String name, Icon icon) {
		this(name);
		putValue(SMALL_ICON, icon);
	}
	
	public void setIcon(Icon icon) {
		putValue(SMALL_ICON, icon);
	}

	/**
	 * Set the name of this action.
	 * 
	 * @param name name of the action, an '&' marks the mnemonic
	 */
	public void setName(String name) {
		// Extract any mnemonic prefixed with &
		int ic = (name != null) ? name.indexOf('&') : -1;
		if (ic >= 0) {
			// The character after the first '&' becomes the mnemonic, upper-cased; every '&' is
			// then removed: "&Open" gives "Open" and key 'O'.
			char mnemonic = name.charAt(ic + 1);
			name = name.replaceAll("&", "");
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(mnemonic));
		}

		putValue(NAME, name);
	}

	/**
	 * Get the name of this action.
	 * 
	 * @return name of this action or null if none
	 */
	public String getName() {
		return (String) getValue(NAME);
	}

	public void addAccelerator(KeyStroke ks) {
		KeyStroke[] curStrokes = getAccelerators();
		// The first accelerator uses the standard key, later ones numbered keys: the third goes
		// under ACCELERATOR_KEY + 2.
		String key = (curStrokes.length == 0) ? ACCELERATOR_KEY : ACCELERATOR_KEY + curStrokes.length;
		putValue(key, ks);
	}

	public KeyStroke[] getAccelerators() {
		List<KeyStroke> ksList = new ArrayList<KeyStroke>();

		for (int i = 0;; i++) {
			String key = (i > 0) ? ACCELERATOR_KEY + i : ACCELERATOR_KEY;

			Object value = getValue(key);
			// Stops at the first missing key, so numbered keys must stay contiguous.
			if (!(value instanceof KeyStroke))
				break;

			ksList.add((KeyStroke) value);
		}

		KeyStroke[] ksArray = new KeyStroke[ksList.size()];
		ksList.toArray(ksArray);
		return ksArray;
	}

	/**
	 * Add this action to a menu.
	 * 
	 * @param parent menu to add the action to
	 * @return the menu item created for this action
	 */
	public JMenuItem addToMenu(JMenu parent) {
		JMenuItem mitem = parent.add(this);
		KeyStroke[] ks = getAccelerators();
		// The menu item shows and handles index 0 itself; the others are bound window-wide here,
		// and only those present now.
		for (int i = 1; i < ks.length; i++) {
			mitem.getActionMap().put(this, this);
			mitem.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks[i], this);
		}
		return mitem;
	}
}
