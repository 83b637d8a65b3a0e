package eltabex.gui;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.hvac.IHvacObject;

import thunderheadeng.gui.guiAction;

/**
 * The item of the main frame's Model menu that edits the HVAC components of
 * the open model: its fans, filters, aircoils and leaks ({@link HvacManagerDlg}).
 */
public final class HvacActions {
	private static guiAction s_edit;

	private HvacActions() {
	}

	/** Model > Edit HVAC: the HVAC components of the open model, the selected one selected. */
	public static guiAction getEditHvacAction() {
		// One action is made on the first call and shared afterwards.
		if (s_edit == null) {
			s_edit = new guiAction(Intl.intl("Edit &HVAC...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					// Without a model that can be edited, nothing is shown.
					if (mod == null)
						return;
					HvacManagerDlg dlg = new HvacManagerDlg(app.getMainFrame(), mod, app.getUnitSystem());
					// The dialog is filled before pack, so pack sizes it to its editor.
					dlg.init(mod.getHvacList(), PyroGuiUtil.selected(mod, IHvacObject.class));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the fans, filters, aircoils and leaks of the HVAC systems"));
		}
		return s_edit;
	}
}
