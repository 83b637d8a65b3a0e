package eltabex.gui;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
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
		if (s_edit == null) {
			s_edit = new guiAction(Intl.intl("Edit &HVAC...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = app.getMediator();
					if (mod.isWriteProtected()) {
						JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The model is write-protected."),
								Intl.intl("Write Protected"), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					HvacManagerDlg dlg = new HvacManagerDlg(app.getMainFrame(), mod, app.getUnitSystem());
					dlg.init(mod.getHvacList(), selected(mod));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the fans, filters, aircoils and leaks of the HVAC systems"));
		}
		return s_edit;
	}

	/** The HVAC component selected in the model, when it is the only object selected; else null. */
	private static IHvacObject selected(PyroMod mod) {
		Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
		if (sel.size() != 1)
			return null;
		Object obj = sel.iterator().next();
		return obj instanceof IHvacObject ? (IHvacObject) obj : null;
	}
}
