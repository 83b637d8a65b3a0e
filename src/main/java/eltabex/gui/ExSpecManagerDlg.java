/*
 * Lists extra species in a modal manager dialog and wires four actions (new, library, rename,
 * delete) to the list and an ExSpecEditor. init must be called with the species list before the
 * dialog is useful, since every action except the library action stays disabled while d_mgr is
 * null. The list renderer shows type-0 species in bold and italicises the entry being edited while
 * the editor has unsaved changes. NewAction asks ExSpecNewDlg for a predefined or custom species,
 * then adds and selects it through the domain's task manager.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.util.Util;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class ExSpecManagerDlg extends ManagerDlg<ExSpec, ExSpecList> {

	private static final long   serialVersionUID = 7991146854485689613L;

	private final IEditor       d_editor         = new ExSpecEditor( this );
	private final Action[]      d_actions        = new Action[] { new NewAction(),
			new LibraryAction( ExSpec.class ), new RenameAction<>( this, Intl.intl( "extra species" ) ),
			new DeleteAction() };

	private ExSpecList          d_mgr;

	public ExSpecManagerDlg( JFrame parent ) {
		super( parent, Intl.intl( "Edit Species" ), true );
		setRenderer( new ExSpecListCellRen() );
		updateActions();
	}

	/**
	 * Array positions are fixed: 0 new, 2 rename, 3 delete; rename and delete also need a selected
	 * row (index above -1), and the library action at 1 is never toggled here.
	 */
	public void updateActions() {
		d_actions[0].setEnabled( d_mgr != null );
		d_actions[2].setEnabled( d_mgr != null && getList().getSelectedIx() > -1 );
		d_actions[3].setEnabled( d_mgr != null && getList().getSelectedIx() > -1 );
	}

	@Override
	public void valueChanged( ListSelectionEvent e ) {
		super.valueChanged( e );
		updateActions();
	}

	/**
	 * d_mgr is set first so the rename action and the base init both see the new list;
	 * updateActions then runs again because the selection may have changed.
	 */
	public void init( ExSpecList mgr, ExSpec obj ) {
		d_mgr = mgr;
		((RenameAction)d_actions[2]).init( d_mgr );
		super.init( d_mgr, d_editor, d_actions, obj );
		updateActions();
	}

	/**
	 * Shows species of type 0 in bold, and the species being edited in italics
	 * while it has unsaved changes.
	 */
	private class ExSpecListCellRen extends DefaultListCellRenderer {
		private static final long serialVersionUID = 4749567436250904536L;

		private Font d_italic;
		private Font d_plain;
		private Font d_bold;
		private Font d_boldItalic;

		public ExSpecListCellRen() {
			d_italic = new Font( "SansSerif", Font.ITALIC, 11 );
			d_plain = new Font( "SansSerif", Font.PLAIN, 11 );
			d_bold = new Font( "SansSerif", Font.BOLD, 11 );
			d_boldItalic = new Font( "SansSerif", Font.BOLD | Font.ITALIC, 11 );
		}

		@Override
		public Component getListCellRendererComponent( JList list, Object obj, int ix,
				boolean selected, boolean hasFocus ) {

			Component lbl = super.getListCellRendererComponent( list,
					Util.getName( (ExSpec)obj ), ix, selected, hasFocus );
			lbl.setEnabled( ((ExSpec)obj).isEnabled() );

			boolean isBold = ((ExSpec)obj).getType() == 0;

			// The italic font marks only the row whose index matches d_edix, and only while the
			// editor is modified.
			if( ix == d_edix && d_editor.isModified() ) {
				if( isBold ) lbl.setFont( d_boldItalic );
				else lbl.setFont( d_italic );
			}
			else {
				if( isBold ) lbl.setFont( d_bold );
				else lbl.setFont( d_plain );
			}
			return lbl;
		}
	}

	private class NewAction extends guiAction {
		private static final long serialVersionUID = -1252470174172443054L;

		public NewAction() {
			super( Intl.intl( "New" ) );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			// Stops here if preSave returns false, so the new species is not created.
			if( !preSave() ) return;

			ExSpec spec;

			PyroMod domain = (PyroMod)d_mgr.getDomain();
			ExSpecNewDlg dlg = new ExSpecNewDlg( ExSpecManagerDlg.this,
					(PyroMod)d_mgr.getDomain() );

			if( dlg.doModal() != 1 ) return;

			if( dlg.isPredefined() ) {
				final String predefined = dlg.getSpeciesPredef();
				spec = new ExSpec( ExSpecList.PREDEFINED.get( predefined ) );
				assert spec != null;
			}
			else if( dlg.isCustom() ) {
				// A custom primitive species gets type 1 and any other custom species gets type 2.
				if( dlg.isPrimitive() )
					spec = new ExSpec( dlg.getSpeciesCustom(), 1 );
				else spec = new ExSpec( dlg.getSpeciesCustom(), 2 );
			}
			else {
				spec = null;
				assert false;
			}

			// The add task is nested inside the select task, so one exec call both adds and
			// selects the species as a single "New Extra Species" task.
			AddTask add = new AddTask<>( d_mgr, spec );
			SelectTask select = new SelectTask( domain, spec );
			select.addTask( add );
			domain.getTaskManager().exec( select, Intl.intl( "New Extra Species" ) );

			getList().updateModelView( d_mgr );
			getList().select( spec );
			// Clearing the modified flag keeps the renderer from italicising the freshly added
			// species.
			d_editor.getEditorPanel().setModified( false );

			updateActions();
		}
	}
}
