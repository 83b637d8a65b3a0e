/*
 * Modal dialog that asks for a new extra species, either one of the predefined names still free in
 * the domain or a custom name with a primitive or lumped kind. ExSpecManagerDlg opens it, and when
 * doModal returns 1 it reads the choice through isPredefined, isCustom, getSpeciesPredef,
 * getSpeciesCustom and isPrimitive. validateData rejects a custom name that is blank after
 * trimming or is already registered for ExSpec, so only a usable custom name gets through. The
 * defaults depend on whether any predefined name is free.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

public class ExSpecNewDlg extends guiDialog {

	private static final long  serialVersionUID = -4447950882839500308L;
	private final PyroMod      d_domain;

	private guiRadioButton d_rbPredef;
	private guiRadioButton d_rbCustom;
	private guiComboBox    d_cbPredef;
	private guiTextField   d_custom;

	private guiRadioButton d_rbPrimitive;
	private guiRadioButton d_rbLumped;

	public ExSpecNewDlg( JDialog parent, PyroMod domain ) {
		super( parent, Intl.intl( "New Species" ), 9 );
		d_domain = domain;
		initWidgets( domain );
		addWidgets( getDialogPane() );
	}

	private void initWidgets( PyroMod domain ) {
		// The custom field starts with a generated name, and freeList holds the predefined names
		// not yet used, which fill the combo box.
		final String unregistered = domain.getNames( ExSpec.class ).generateName();
		final List<String> freeList = domain.getExSpecList().getPredefinedSpeciesNamesFree();

		d_rbPredef = new guiRadioButton( Intl.intl( "Predefined:" ) );
		d_rbCustom = new guiRadioButton( Intl.intl( "Custom:" ) );

		d_cbPredef = new guiComboBox( freeList );
		d_custom = new guiTextField( unregistered );

		d_rbPrimitive = new guiRadioButton( Intl.intl( "Primitive" ) );
		d_rbLumped = new guiRadioButton( Intl.intl( "Lumped" ) );
		LinkStatus.link( d_rbPredef, new Component[] { d_cbPredef } );
		LinkStatus.link( d_rbCustom, new Component[] { d_custom, d_rbPrimitive, d_rbLumped } );

		// Each ButtonGroup makes its two radio buttons mutually exclusive; primitive is the
		// default kind.
		ButtonGroup g1 = new ButtonGroup();
		g1.add( d_rbPredef );
		g1.add( d_rbCustom );

		ButtonGroup g2 = new ButtonGroup();
		g2.add( d_rbPrimitive );
		g2.add( d_rbLumped );
		d_rbPrimitive.setSelected( true );

		// Adjust default settings, depending on availability of free values:
		if( freeList.size() > 0 ) {
			d_rbPredef.setSelected( true );
		}
		else {
			d_rbPredef.setEnabled( false );
			d_cbPredef.setEnabled( false );
			d_rbCustom.setSelected( true );
		}
	}

	@Override
	public boolean validateData( boolean reportErrors, boolean canDefault ) {
		if( !super.validateData( reportErrors, canDefault ) ) return false;

		// Only the custom path is checked; a predefined choice passes once the base validation
		// succeeds. For example, a name of "  " trims to "" and is rejected as empty.
		if( d_rbCustom.isSelected() ) {
			final String name = d_custom.getText().trim();
			if( name.isEmpty() ) {
				if( reportErrors ) {
					showMessageBox( Intl.intl( "The name cannot be empty." ) );
					requestFocusHack();
				}
				return false;
			}
			else if( d_domain.getNames( ExSpec.class ).isRegistered( name ) ) {
				if( reportErrors ) {
					showMessageBox( Intl.intl( "Species name is already in use.\n" + "Each species must have a unique name." ) );
					requestFocusHack();
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Four grid rows: predefined and custom each put the radio button in column 0 and its input in
	 * column 1, and the two kind buttons span both columns beneath them.
	 */
	private void addWidgets( Container pane ) {
		pane.setLayout( new GridBagLayout() );

		int y = 0;

		GridBagUtil.add( pane, d_rbPredef, 0, y, 1, 1, 0, 0, 12, 12, 0, 0., 0., GridBagConstraints.WEST );
		GridBagUtil.add( pane, d_cbPredef, 1, y, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0., 0., GridBagConstraints.WEST );

		y++;
		GridBagUtil.add( pane, d_rbCustom, 0, y, 1, 1, 0, 0, 0, 12, 0, 0., 0., GridBagConstraints.WEST );
		GridBagUtil.add( pane, d_custom, 1, y, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0., 0., GridBagConstraints.WEST );

		y++;
		GridBagUtil.add( pane, d_rbPrimitive, 0, y, 2, 1, 12, 18, 0, 12, 0, 0., 0., GridBagConstraints.WEST );

		y++;
		GridBagUtil.add( pane, d_rbLumped, 0, y, 2, 1, 0, 18, 0, 12, 0, 0., 0., GridBagConstraints.WEST );
	}

	public boolean isPredefined() {
		return d_rbPredef.isSelected();
	}

	public boolean isCustom() {
		return d_rbCustom.isSelected();
	}

	public String getSpeciesPredef() {
		return d_cbPredef.getSelectedItem().toString();
	}

	/**
	 * Trims the text exactly as validateData does, so the returned name is the one that passed the
	 * empty and uniqueness checks.
	 */
	public String getSpeciesCustom() {
		return d_custom.getText().trim();
	}

	public boolean isPrimitive() {
		return d_rbPrimitive.isSelected();
	}

	public boolean isLumped() {
		return d_rbLumped.isSelected();
	}
}
