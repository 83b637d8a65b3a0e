/*
 * Dialog that collects the parent group and the name for a new group. The parent is picked in a
 * combo box built over the composite tree from rootNode, preselected to defaultSelection when one
 * is given. The name field starts with a default text. After the dialog closes, callers read the
 * choice through getParentComposite and getCompositeDescription. validateData rejects an empty
 * name before the base validation runs.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.comboboxes.CompositeComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewGroupDialog<T extends IPyroObject> extends guiDialog {

	private static final long serialVersionUID = 3945130785694113129L;
	private PyroMod d_mediator;
	private CompositeComboBox<T> d_group;
	private guiTextField d_newGroupFld;

	public NewGroupDialog(JFrame owner, Composite<T> rootNode, Composite<T> defaultSelection) {
		super(owner, Intl.intl("Create Group"), 9);

		// give the new group name field focus once the window is opened
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// The listener is registered before d_newGroupFld is assigned. This works because
				// windowOpened only fires once the window is shown, after the constructor has
				// finished and the field exists.
				d_newGroupFld.requestFocusInWindow();
			}
		});
		
		this.d_newGroupFld = new guiTextField(Intl.intl("New Group"));		
		this.d_mediator = EltaBex.getApp().getMediator();
		this.d_group = new CompositeComboBox<T>(rootNode);
		if(null != defaultSelection)
			this.d_group.setSelectedComposite(defaultSelection);

		guiPanel main = this.getDialogPane();
		main.setLayout(new GridBagLayout());

		// row is post-incremented in the combo box call, so the parent label and combo box sit on
		// row 0 and the name label and field share row 1.
		int row = 0;
		GridBagUtil.add(main, new guiLabel(Intl.intl("Parent Group")+":"),     0, row, 1, 1, 
				0, 0, 0, 0,
				GridBagConstraints.NONE, 
				0.0, 0.0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(main, this.d_group,        1, row++, 1, 1, 
				0, 6, 0, 0, 
				GridBagConstraints.BOTH, 
				1.0, 1.0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(main, new guiLabel(Intl.intl("Group Name")+":"),       0, row, 1, 1, 
				6, 0, 0, 0, 
				GridBagConstraints.NONE,
				0.0, 0.0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(main, this.d_newGroupFld,  1, row, 1, 1, 
				6, 6, 0, 0, 
				GridBagConstraints.BOTH,
				1.0, 1.0, 
				GridBagConstraints.WEST);

	}
	
	public Composite<T> getParentComposite() {
		return (Composite<T>) this.d_group.getSelectedItem();
	}
	
	public String getCompositeDescription() {
		return this.d_newGroupFld.getText();
	}
	
	@Override
	public boolean validateData(boolean bShow, boolean optionalFocus) {
		// Only the exact empty string is rejected, because the text is not trimmed here, so a name
		// of only blanks passes. When the name is empty, super.validateData is not reached at all.
		if(this.getCompositeDescription().equals("")) {
			showMessageBox(Intl.intl("Error: Please enter a name for the group."));
			requestFocusHack();
			return false;
		}
		return super.validateData(bShow, optionalFocus);
	}
}
