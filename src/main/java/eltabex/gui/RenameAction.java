/*
 * Renames the item selected in a manager dialog's list, once that dialog's preSave agrees. The
 * user is prompted with the current name until Util.validateName accepts the entry or the prompt
 * is cancelled, and each rejection shows the exception's message. The accepted name is applied as
 * a SetNameTask through the model's task manager, and then the dialog's item view and list are
 * refreshed. init must supply the composite before the action runs, since the model and list
 * contents come from it.
 */
package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.tasks.SetNameTask;
import eltabex.util.Util;

import thunderheadeng.gui.guiAction;

public class RenameAction<T extends INamed> extends guiAction {
	private static final long serialVersionUID = -3997701728956750319L;
	
	private final ManagerDlg<T, ?> 	d_owner;
	private Composite<T> d_mgr;
	private final String d_desc;
	
	public RenameAction(ManagerDlg<T, ?> owner, String desc) {
		super(Intl.intl("Rename") + "...");
		d_owner = owner;
		d_desc = desc;
	}
	
	public void init(Composite<T> mgr) {
		d_mgr = mgr;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (!d_owner.preSave())
			return;
		
		PyroMod mod = (PyroMod) d_mgr.getDomain();
		int ix = d_owner.getList().getSelectedIx();
		INamed item = (INamed) d_owner.getList().getItem(ix);
		
		// ask again until a valid name is entered or the dialog is cancelled
		while (true) {
			String current = item.getName();
			
			String valid = JOptionPane.showInputDialog(d_owner, Intl.intl("Name") +  ": ", current);
			// A null answer means the prompt was cancelled, so nothing is renamed.
			if (valid == null)
				return;
			
			try {
				valid = Util.validateName(mod, item, valid);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(d_owner, e.getLocalizedMessage(), Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			
			// The name is set only after it has passed validation, and the list is then rebuilt
			// from the composite.
			mod.getTaskManager().exec(new SetNameTask(item, valid), Intl.intl("Rename"));
			((ManagerDlg) d_owner).initItem(item);
			((ManagerDlg) d_owner).getList().updateModelView(d_mgr);
			return;
		}		
	}

}
