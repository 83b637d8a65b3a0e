package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import thunderheadeng.gui.SplitButton;

/**
 * A split button that offers a choice of actions (e.g. the ways to run FDS):
 * its arrow lists them, and the one last chosen is the selected action,
 * which the button itself performs and whose name it shows.
 */
public class ActionDropdown extends SplitButton {
	private static final long serialVersionUID = 1L;

	private Action d_selected;

	/**
	 * @param actions the actions offered; the first is selected first
	 */
	public ActionDropdown(Action... actions) {
		JPopupMenu menu = new JPopupMenu();
		for (final Action action : actions) {
			JMenuItem item = new JMenuItem(action);
			// A menu item built on the action runs it when chosen; this listener also makes it the
			// selected one.
			item.addActionListener(e -> setSelectedAction(action));
			menu.add(item);
		}
		setMenu(menu);
		// At least one action is needed; with none, indexing actions[0] throws.
		setSelectedAction(actions[0]);
		// A click on the button runs the selected action, with the button as source and the
		// action's name as command.
		addActionListener(e -> d_selected.actionPerformed(
				new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) d_selected.getValue(Action.NAME))));
	}

	/** The action last chosen, which the button performs. */
	public Action getSelectedAction() {
		return d_selected;
	}

	/** Makes the action the selected one, shown on the button. */
	public void setSelectedAction(Action action) {
		d_selected = action;
		// The name and tooltip are read here, when the action is selected.
		setText((String) action.getValue(Action.NAME));
		setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
	}
}
