/*
 * Dialog for creating an object of a chosen type, where a combo box picks the type and a text
 * field holds the name. The name field is filled with a suggestion for the selected type until the
 * user edits it. Subclasses shape the suggestion by overriding getNameSuggestion. They reject a
 * name by throwing from validateName, and the exception's localized message is shown to the user;
 * NameInUseException supplies a standard message for a duplicate. setVisible(true) links the
 * suggestion to combo-box changes, and hiding the dialog unlinks it.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewTypeDlg<ObjT extends IPyroObject,TypeT> extends guiDialog {
	private static final long serialVersionUID = 2559290931720333058L;
	private final Composite<ObjT> d_mgr;
	
	private final guiTextField d_nameFld;
	private final guiComboBox<TypeT> d_typeCB;
	
	/**
	 * Re-suggests the name on every combo-box selection change. It is attached only while the
	 * dialog is visible and is removed once the user types, though a later setVisible(true) adds
	 * it back.
	 */
	private final ItemListener d_suggestNameListener;
	/**
	 * Fires on the first edit of the name field and then detaches both listeners. After that, a
	 * typed name is no longer overwritten when the type changes.
	 */
	private final DocumentListener d_nameListener;
	
	public NewTypeDlg(Window w, String title, Composite<ObjT> mgr, String typeLbl, guiComboBox<TypeT> typeCB) {
		super(w, title, 9);
		
		this.d_mgr = mgr;
		this.d_nameFld = new guiTextField();
		this.d_typeCB = typeCB;
		
		this.d_suggestNameListener = new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent e) {												
				suggestName();
			}
		};
		
		this.d_nameListener = new DocumentListener() {			
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				changed();
			}
			
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				changed();
			}
			
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				changed();
			}
			
			public void changed() {
				// if the user has typed a name then we don't
				// need to let the combo box set it
				d_typeCB.removeItemListener(d_suggestNameListener);
				d_nameFld.getDocument().removeDocumentListener(this);
			}
		};
		this.d_nameFld.getDocument().addDocumentListener(d_nameListener);
		
		final guiPanel pan = this.getDialogPane();
		pan.setLayout(new GridBagLayout());
		
		guiLabel lblName = new guiLabel(Intl.intl("Name:"));
		
		GridBagUtil.add(pan, new guiLabel(typeLbl),   0, 0, 1, 1,
				0, 0, 6, 6, 
				GridBagConstraints.NONE, 0.0, 0.0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(pan, this.d_typeCB,           1, 0, 1, 1,
				0, 0, 6, 0,
				GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(pan, lblName,                 0, 1, 1, 1, 
				0, 0, 6, 6, 
				GridBagConstraints.NONE, 0.0, 0.0, 
				GridBagConstraints.WEST);
		GridBagUtil.add(pan, this.d_nameFld,          1, 1, 1, 1,        
				0, 0, 6, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);
	}
	
	public Composite<ObjT> getManager() {
		return this.d_mgr;
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Showing the dialog fills in a suggestion for the current type immediately, so the field
		// is not left empty before any selection change.
		if(visible) {
			this.d_typeCB.addItemListener(this.d_suggestNameListener);
			suggestName();
		}
		else {
			this.d_typeCB.removeItemListener(this.d_suggestNameListener);
		}
		super.setVisible(visible);
	}
	
	protected void suggestName() {
		// The document listener is taken off while setText runs, because setText fires remove and
		// insert events that would otherwise look like a user edit and turn suggestions off. The
		// listener is put back afterwards.
		this.d_nameFld.getDocument().removeDocumentListener(this.d_nameListener);
		
		TypeT type = (TypeT) this.d_typeCB.getSelectedItem();
		String name = getNameSuggestion((PyroMod)d_mgr.getDomain(),type);
		d_nameFld.setText(name);
		this.d_nameFld.getDocument().addDocumentListener(this.d_nameListener);
	}
	
	/**
	 * The default ignores d and uses the type's own text as the suggested name.
	 */
	protected String getNameSuggestion(PyroMod d, TypeT type) { return type.toString(); }
	
	/**
	 * The default accepts every name. An override signals rejection by throwing, and validateData
	 * displays the exception's localized message.
	 */
	protected void validateName(PyroMod d, TypeT type, String name) throws Exception { }
	
	public String getSelectedName() {
		return this.d_nameFld.getText().trim();
	}
	
	public TypeT getSelectedType() {
		return (TypeT) this.d_typeCB.getSelectedItem();
	}
	
	@Override
	public boolean validateData(boolean bShow, boolean optionalFocus) {
		if(!super.validateData(bShow, optionalFocus))
			return false;
		
		// Trimming makes a name of only spaces count as empty. getSelectedName trims the same way,
		// so the name that is checked matches the name that is returned.
		String name = this.d_nameFld.getText().trim();
		
		if(name.length() < 1) {
			showMessageBox(Intl.intl("A name must be specified."));
			requestFocusHack();
			return false;
		}
		
		// Reached only after the base checks pass and the trimmed name is non-empty.
		try {
			validateName((PyroMod)this.d_mgr.getDomain(),(TypeT) this.d_typeCB.getSelectedItem(),name);
			
			return true;
		}
		catch(Exception ex) {
			showMessageBox(ex.getLocalizedMessage());
			requestFocusHack();
			return false;
		}
	}
	
	protected static class NameInUseException extends Exception {
		private static final long serialVersionUID = -7782920107540813641L;
		
		public NameInUseException() {
			super(Intl.intl("Name already in use. Each name must be unique."));
		}
	}
}
