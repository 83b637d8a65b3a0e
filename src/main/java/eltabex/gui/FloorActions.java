package eltabex.gui;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.IPyroObject;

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
		if (s_edit == null) {
			s_edit = new guiAction(Intl.intl("&Floors...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = app.getMediator();
					if (mod == null)
						return;
					if (mod.isWriteProtected()) {
						JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The model is write-protected."),
								Intl.intl("Write Protected"), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					FloorManagerDlg dlg = new FloorManagerDlg(app.getMainFrame());
					dlg.init(mod.getFloorManager(), selected(mod));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the floors of the model and their background images"));
		}
		return s_edit;
	}

	/** The floor when it is the one selected in the model; null otherwise. */
	private static Floor selected(PyroMod mod) {
		Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
		if (sel.size() != 1)
			return null;
		Object obj = sel.iterator().next();
		return obj instanceof Floor ? (Floor) obj : null;
	}
}
