package eltabex.gui;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Floor;

import thunderheadeng.gui.guiAction;

/**
 * The item of the main frame's Model menu that edits the floors of the open
 * model and their background images ({@link FloorManagerDlg}).
 */
public final class FloorActions {
	private static guiAction s_edit;

	private FloorActions() {
	}

	/** Model > Floors: the floors of the open model, the selected floor selected. */
	public static guiAction getEditFloorsAction() {
		// The action is made on the first call and shared, so every later call returns the same
		// instance.
		if (s_edit == null) {
			s_edit = new guiAction(Intl.intl("&Floors...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					// When no editable model is open, the item does nothing and no dialog opens.
					if (mod == null)
						return;
					FloorManagerDlg dlg = new FloorManagerDlg(app.getMainFrame());
					dlg.init(mod.getFloorManager(), PyroGuiUtil.selected(mod, Floor.class));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the floors of the model and their background images"));
		}
		return s_edit;
	}
}
