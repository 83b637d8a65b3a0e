package eltabex.gui;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import thunderheadeng.gui.BooleanAction;

/**
 * Fills a menu (a popup menu, or a menu of the menu bar) with items made
 * from actions, in groups set apart by separators.
 */
public class MenuBuilder {
	private final JPopupMenu d_menu;

	public MenuBuilder(JPopupMenu menu) {
		d_menu = menu;
	}

	public MenuBuilder(JMenu menu) {
		// A menu of the menu bar is filled through its popup menu, so both constructors fill the
		// same kind of component.
		this(menu.getPopupMenu());
	}

	/** Sets the items added next apart from those above, unless there are none or they end with a separator. */
	private void separate() {
		int n = d_menu.getComponentCount();
		// A separator goes in only after an item, so the menu never starts with one and two never
		// follow each other.
		if (n > 0 && !(d_menu.getComponent(n - 1) instanceof JSeparator))
			d_menu.addSeparator();
	}

	/**
	 * Adds a group of items of which at most one is selected (radio items),
	 * one per action; an item is selected with its action.
	 */
	public void addMutuallyExclusive(List<? extends BooleanAction> actions) {
		separate();
		ButtonGroup group = new ButtonGroup();
		for (BooleanAction action : actions) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			// In the group, selecting one item deselects the others; the item takes its text and
			// selected state from its action.
			group.add(item);
			d_menu.add(item);
		}
	}
}
