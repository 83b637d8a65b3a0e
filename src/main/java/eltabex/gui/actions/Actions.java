package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import eltabex.EltaBex;
import eltabex.Intl;
import thunderheadeng.gui.guiAction;

/**
 * The actions of the main frame's menus.
 */
public class Actions {
	private static guiAction s_newAction;
	private static guiAction s_exitAction;

	private Actions() {
	}

	/** File > New: a fresh model in place of the open one. */
	public static guiAction getNewAction() {
		if (s_newAction == null) {
			s_newAction = new guiAction(Intl.intl("&New")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex.getApp().newModel();
				}
			};
			s_newAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Start a new model"));
			s_newAction.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
		}
		return s_newAction;
	}

	/** File > Exit: closes EltaBex. */
	public static guiAction getExitAction() {
		if (s_exitAction == null) {
			s_exitAction = new guiAction(Intl.intl("E&xit")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex.getApp().quit(true);
				}
			};
			s_exitAction.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Close EltaBex"));
		}
		return s_exitAction;
	}
}
