package eltabex.gui;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;

import thunderheadeng.gui.guiAction;

/**
 * The item of the main frame's Model menu that edits the species of the open
 * model ({@link ExSpecManagerDlg}).
 */
public final class ExSpecActions {
	private static guiAction s_edit;

	private ExSpecActions() {
	}

	/** Model > Edit Species: the species of the open model, the selected species selected. */
	public static guiAction getEditSpeciesAction() {
		// The action is made on the first call and shared, so every later call returns the same
		// instance.
		if( s_edit == null ) {
			s_edit = new guiAction( Intl.intl( "Edit Sp&ecies..." ) ) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					// When no editable model is open, the item does nothing and no dialog opens.
					if (mod == null)
						return;
					ExSpecManagerDlg dlg = new ExSpecManagerDlg( app.getMainFrame() );
					dlg.init( mod.getExSpecList(), PyroGuiUtil.selected(mod, ExSpec.class) );
					dlg.pack();
					dlg.setLocationRelativeTo( app.getMainFrame() );
					dlg.doModal();
				}
			};
			s_edit.putValue( guiAction.SHORT_DESCRIPTION, Intl.intl( "Edit the gas species of the model" ) );
		}
		return s_edit;
	}
}
