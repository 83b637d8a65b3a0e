/*
 * Builds a label, a combo and a swap panel for choosing between a default value and a custom ramp,
 * with the offered options set by a bit mask. The panel holds a read-only field showing the
 * default time function's value and an Edit Values button, and the combo's selection decides which
 * of the two is visible. The button runs a RampAction, which opens RampFuncDlg on the ramp it
 * holds and keeps the edited result. getRamp returns that ramp for Custom and null for Default.
 * Callers place the parts with addToPanel or getComponents and seed the state through init.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * This is a put together object for editing Ramp Functions
 */
public class RampOptEditor {
	
	/**
	 * Combo index of each option, or -1 when the option was not requested.
	 */
	public final int IX_DEFAULT;
	public final int IX_FROM_TABLE;
	/**
	 * Bit flags for the constructor's opt; passing 3 offers both options, with Default at index 0
	 * and Custom at index 1.
	 */
	public static final int DEFAULT = 1;
	public static final int CUSTOM  = 2;
	
	public static final String STR_DEFAULT = Intl.intl("Default");
	public static final String STR_CUSTOM  = Intl.intl("Custom");
	
	private guiComboBox<String> d_combo;
	private guiLabel d_rampLab;
	private ValueField<UnitDouble> d_defaultFld, d_autoFld;
	private JButton d_button;
	private guiPanel d_panel;
	
	/**
	 * Maps an Integer combo index to the tooltip shown on the label for that option.
	 */
	private Hashtable d_tipTable = null;
	
	public RampOptEditor(final String Description, int opt){
		super();
		
		int count = 0;//start count
		
		// This combo updates component visibility before its action listeners run.
		d_combo = new PreFireComboBox();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0d;
		
		d_rampLab = new guiLabel(Description + ":");
		
		d_defaultFld = ValueFields.udFld(UnitSystem.getSource(2));
		d_autoFld = ValueFields.udFld(UnitSystem.getSource(2));
		d_defaultFld.setEditable(false);
		d_autoFld.setEditable(false);
		
		d_button = new JButton(Intl.intl("Edit Values") + "...");

		d_defaultFld.setValue((UnitDouble)TimeFunction.newDefault().val);
	
		// All three take the field's height and the button's width, so switching between them
		// keeps the panel's size.
		Dimension d = d_defaultFld.getPreferredSize();
		d.width  = d_button.getPreferredSize().width;
		d_defaultFld.setPreferredSize(d);
		d_autoFld.setPreferredSize(d);
		d_button.setPreferredSize(d);
		
		d_panel = new guiPanel(gbl);
		
		// The panel is the Modifiable that gets flagged when the ramp changes.
		d_rampAction = new RampAction(d_panel);
		d_button.addActionListener(d_rampAction);
		
		// Options are numbered in the order they are added; with opt set to CUSTOM alone,
		// IX_DEFAULT is -1 and IX_FROM_TABLE is 0. Only the first added option's component starts
		// visible.
		if ((opt & DEFAULT) != 0) {
			d_defaultFld.setVisible(count==0);
			d_combo.addItem(STR_DEFAULT);
			IX_DEFAULT = count++;
			d_panel.add(d_defaultFld, gbc);
		} else {
			IX_DEFAULT = -1;
		}
		
		if ((opt & CUSTOM) != 0) {
			d_button.setVisible(count== 0);
			d_combo.addItem(STR_CUSTOM);
			IX_FROM_TABLE = count++;
			d_panel.add(d_button, gbc);
		} else {
			IX_FROM_TABLE = -1;
		}
		
		d_combo.setMinimumSize(d_combo.getPreferredSize());
		// Starts on Default with no custom ramp loaded.
		init(null);//initialize if no custom
	}

	/**
	 * Puts label, combo and panel in columns x to x+2 of row y. a and c go to all three, b only to
	 * the label and d only to the panel; the other two use 0 and 6 in those places.
	 */
	public void addToPanel(guiPanel setPanel, int x, int y, int a, int b, int c, int d){
		GridBagUtil.add(setPanel, getLabel(), x+0, y,1, 1, a, b, c, 6, GridBagConstraints.NONE,       0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(setPanel, getCombo(), x+1, y,1, 1, a, 0, c, 6, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(setPanel, getEditor(),x+2, y,1, 1, a, 0, c, d, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
	}
	/**
	 * apply right panel designations for visibility etc.
	 *
	 */
	public void updateComponents(){
		boolean b = d_combo.getSelectedIndex() == IX_DEFAULT;
		boolean c = d_combo.getSelectedIndex() == IX_FROM_TABLE;
		d_defaultFld.setVisible(b);
		d_button.setVisible(c);
		
		// Without a lookup table, or with no entry for the selected index, the label's tooltip is
		// cleared.
		if (d_tipTable != null && d_tipTable.containsKey(new Integer(d_combo.getSelectedIndex()))) {
			d_rampLab.setToolTipText((String)d_tipTable.get(new Integer(d_combo.getSelectedIndex())));
		} else {
			d_rampLab.setToolTipText(null);
		}
		
		// Lays the panel out again because the visible component changed.
		d_panel.revalidate();
	}
	/**
	 * returns the ramp from the panel settings
	 */
	public Ramp getRamp(){
		Ramp ramp = null;
		String onoff = (String) d_combo.getSelectedItem();
		// Default yields null, meaning no custom ramp; Custom yields the ramp held by the button's
		// action, whether or not it was ever edited.
		if (onoff == STR_CUSTOM){
			ramp = d_rampAction.getRamp();
		} else if (onoff == STR_DEFAULT) {
			ramp = null;
		}
		return ramp;
	}
	
	/**
	 * A non-null ramp is stored before Custom is selected, so the selection change shows the
	 * button with the ramp already in place.
	 */
	public void init(Ramp init){
		if (init==null) {
			d_combo.setSelectedItem(STR_DEFAULT);
		} else if (init != null){
			d_rampAction.setRamp(init);
			d_combo.setSelectedItem(STR_CUSTOM);
		}
	}
	
	public Component[] getComponents(){
		return new Component[] {d_rampLab, d_combo, d_panel};
	}
	public guiLabel getLabel(){
		return d_rampLab;
	}
	public guiComboBox getCombo(){
		return d_combo;
	}
    public guiPanel getEditor(){
		return d_panel;
	}
    public JButton getButton() {
		return d_button;
	}
	public ValueField getAutoField() {
		return d_autoFld;
	}
    
    public void setToolTipLookUp(Hashtable tt) {
    	d_tipTable = tt;
    }
    
    /**
	 * 
	 * This Captures an Action Event from the RampBtn in the Panel
	 * Converts to Ramping Dialog 
	 */
	public static class RampAction implements ActionListener {
		private Modifiable d_owner;
		private Ramp d_ramp;
		
		// Constructor
		public RampAction(Modifiable owner){
			d_owner = owner;
			// Starts from an empty ramp on the time input with function unit type 28, the same
			// unit type the edit dialog gives its Fraction column.
			d_ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
		}
		
		public Ramp getRamp(){
			return d_ramp;
		}
		public void setRamp(Ramp ramp){
			d_ramp = ramp;
		}
		
		@Override
		public void actionPerformed(ActionEvent evt){
			// The ramp is replaced and the owner flagged only when the dialog returns 1 and the
			// edited ramp differs, so confirming without changes leaves the owner unmodified.
			RampFuncDlg dlg = RampFuncDlg.newTimeFracDlg(d_ramp);
			if (dlg.doModal() == 1) {
				Ramp newRamp = dlg.getRamp();
				if (!theUtil.equal(d_ramp, newRamp)) {
					d_ramp = newRamp;
					d_owner.setModified(true);
				}
			}
		}
	}
	
	/**
	 * An inner, non-static class so that it can call updateComponents on its editor.
	 */
	private class PreFireComboBox extends guiComboBox {
		
		private static final long serialVersionUID = 4742729770060033745L;

		@Override
		protected void fireActionEvent() {
			// Call method on ramp editor to do any update.
			updateComponents();
			super.fireActionEvent();
		}
		
	}
	
	/**
	 * Set in the constructor before init, which may store a ramp in it.
	 */
	private RampAction d_rampAction;

}
