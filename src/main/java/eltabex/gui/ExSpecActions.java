package eltabex.gui;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;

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
		if( s_edit == null ) {
			s_edit = new guiAction( Intl.intl( "Edit Sp&ecies..." ) ) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed( ActionEvent e ) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = app.getMediator();
					if( mod == null ) return;
					if( mod.isWriteProtected() ) {
						JOptionPane.showMessageDialog( app.getMainFrame(), Intl.intl( "The model is write-protected." ),
								Intl.intl( "Write Protected" ), JOptionPane.INFORMATION_MESSAGE );
						return;
					}
					ExSpecManagerDlg dlg = new ExSpecManagerDlg( app.getMainFrame() );
					dlg.init( mod.getExSpecList(), selected( mod ) );
					dlg.pack();
					dlg.setLocationRelativeTo( app.getMainFrame() );
					dlg.doModal();
				}
			};
			s_edit.putValue( guiAction.SHORT_DESCRIPTION, Intl.intl( "Edit the gas species of the model" ) );
		}
		return s_edit;
	}

	/** The species when it is the one selected in the model; null otherwise. */
	private static ExSpec selected( PyroMod mod ) {
		Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
		if( sel.size() != 1 ) return null;
		Object obj = sel.iterator().next();
		return obj instanceof ExSpec ? (ExSpec)obj : null;
	}
}
