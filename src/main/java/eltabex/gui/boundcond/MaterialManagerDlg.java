package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;

/**
 * The materials of the model (Model > Edit Materials, and the layers of a
 * surface): lists them, creates, renames, deletes them and edits the one
 * selected in a {@link MaterialPanel}.
 */
public class MaterialManagerDlg extends ManagerDlg<Material, MaterialManager> {
	private static final long serialVersionUID = 1L;

	private final Action[] d_actions;
	private final RenameAction<Material> d_rename = new RenameAction<Material>(this, Intl.intl("material"));
	private final MaterialPanel d_editor;
	private MaterialManager d_matMgr;

	/** @param mod the model whose materials are edited */
	public MaterialManagerDlg(JFrame owner, PyroMod mod) {
		super(owner, Intl.intl("Edit Materials"), true);
		// updateActions relies on this order: index 2 is Rename and index 3 is Delete.
		d_actions = new Action[] { new NewAction(), new LibraryAction(Material.class),
				d_rename, new DeleteAction() };
		d_editor = new MaterialPanel(mod);
	}

	/** Shows the materials, the given one (may be null) selected. */
	public void init(MaterialManager matMgr, Material select) {
		// Kept for NewAction, which adds materials to this manager.
		d_matMgr = matMgr;
		d_rename.init(matMgr);
		super.init(matMgr, d_editor, d_actions, select);
		updateActions();
	}

	private void updateActions() {
		boolean selected = getList().getSelectedIx() > -1;
		// Rename and Delete need a selected material. New and Library stay enabled.
		d_actions[2].setEnabled(selected);
		d_actions[3].setEnabled(selected);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		updateActions();
	}

	/** Adds a material that the user names, with the default properties of an inert solid. */
	private class NewAction extends guiAction {
		private static final long serialVersionUID = 1L;

		NewAction() {
			super(Intl.intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// New goes on only when preSave returns true, before the list changes.
			if (!preSave())
				return;
			NewDlg<Material> dlg = new NewDlg<Material>(d_matMgr, Material.class, Intl.intl("Material"));
			if (dlg.doModal() != guiDialog.OK)
				return;
			Material mat = new Material(dlg.getName());
			PyroMod mod = (PyroMod) d_matMgr.getDomain();
			SelectTask st = new SelectTask(mod, mat);
			// The add is nested in the select task, so one exec runs both as a single task named
			// "New Material".
			st.addTask(new AddTask<Material>(d_matMgr, mat));
			mod.getTaskManager().exec(st, Intl.intl("New Material"));
			// The list is refreshed from the manager first, so the new material is in it when it
			// is selected.
			getList().updateModelView(d_matMgr);
			getList().select(mat);
			// The newly shown material starts out not marked modified.
			d_editor.getEditorPanel().setModified(false);
			updateActions();
		}
	}
}
