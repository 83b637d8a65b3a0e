/*
 * Edits HVAC devices of two kinds, duct and node, each measuring one quantity. The int type
 * decides which device create builds and which quantity type the combo lists. load switches that
 * type to match the device it receives and refilters the combo when the type changes. Save and
 * load go through the private inner panel, which shares the type field with the outer editor.
 * Validation needs a quantity to be chosen, and no geometry editor is offered.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

@SuppressWarnings("serial")
public class HvacDevcEditor extends ADevcEditor<HvacDevice>
{
	///////////////////////////////////
	//                               //
	//    Public Static Constants    //
	//                               //
	///////////////////////////////////

	public static final int DUCT   = 0;
	/**
	 * These values are compared with d_type. DUCT and NODE each select a device class and a
	 * quantity filter.
	 */
	public static final int NODE   = 1;

	///////////////////////////////////
	//                               //
	//    HvacDevcEditor fields    //
	//                               //
	///////////////////////////////////

	private final String d_desc;
	private final String d_defName;
	/**
	 * Not final, because loading a device of the other kind changes it.
	 */
	private int d_type;
	@SuppressWarnings("unused")
	private final IDevcEditor.Mode d_mode;
	private final HvacDevcDataPanel d_dataPanel;

	///////////////////////////////////
	//                               //
	//   HvacDevcEditor constructor   //
	//                               //
	///////////////////////////////////

	public HvacDevcEditor(PyroMod domain, IDevcEditor.Mode mode, int type)
	{
		this(domain, Intl.intl("HVAC Device"), Intl.intl("HVAC"), mode, type);
	}

	public HvacDevcEditor(PyroMod domain, String desc, String defName, IDevcEditor.Mode mode, int type)
	{
		d_desc    = desc;
		d_defName = defName;
		d_type    = type;
		d_mode    = mode;

		d_dataPanel = new HvacDevcDataPanel(domain);
	}

	public HvacDevice create()
	{
		// Reads the combo directly. The selection may be null.
		IQuantity dhQ = (IQuantity)d_dataPanel.d_measCombo.getSelectedItem();
		if(d_type == DUCT)
			return new DuctDevice("", dhQ);

		if(d_type == NODE)
			return new NodeDevice("", dhQ);

		// A type other than DUCT or NODE produces no device.
		return null;
	}

	public void save(HvacDevice hvacDevc)
	{
		if (hvacDevc == null)
		{
			create();
		}
		else
		{
			d_dataPanel.save(hvacDevc);
		}
	}

	public void load(HvacDevice hvacDevc)
	{
		d_dataPanel.load(hvacDevc);
	}

	public String getDesc()
	{
		return d_desc;
	}

	public String getDefName()
	{
		return d_defName;
	}

	@Override
	public guiPanel getDataPanel()
	{
		return d_dataPanel;
	}

	@Override
	public IGeomEditor createGeomEditor()
	{
		// HVAC devices get no geometry editor.
		return null;
	}

	public boolean validateData(Component parent, HvacDevice device, boolean showMessage, boolean focusWhenError)
	{
		// Uses the panel's quantity check with messages and focus both turned off. Only the
		// returned flag reports a missing quantity.
		return d_dataPanel.validateData(false, false);
	}

	//////////////////////////////////////
	//                                  //
	//    HvacDevcDataPanel implementation    //
	//                                                //
	////////////////////////////////////


	private class HvacDevcDataPanel extends guiPanel
	{
		private static final long serialVersionUID = 5620527752378853409L;

		QuantityComboBox d_measCombo;
		PyroMod  d_pyMod;

		public HvacDevcDataPanel(PyroMod domain)
		{
			d_pyMod       = domain;
			setLayout(new GridBagLayout());
			guiLabel quantLbl = new guiLabel(Intl.intl("Quantity: "));

			d_measCombo =  new QuantityComboBox();

			// Runs before the combo is placed, so it first appears already filtered for the
			// constructor's type.
			updateDlg();

			// quantity label
			GridBagUtil.add(this, quantLbl, 0, 1, 1, 1, 15, 0, 0, 0);

			// quantity drop down
			GridBagUtil.add(this, d_measCombo, 1, 1, 1, 1, 11, 0, 0, 0);
		}

		////////////////////////////
		//   Quantity Filter      //
		////////////////////////////

		private void updateDlg()
		{
			QuantityUtil.TypeFilter filter = null;

			// only list quantities matching the device type
			if(d_type == DUCT)
			{
				filter = new QuantityUtil.TypeFilter(
					0,
					QuantityType.HVAC_DUCT);
			}
			else
			{
				filter = new QuantityUtil.TypeFilter(
					0,
					QuantityType.HVAC_NODE);
			}
			d_measCombo.setFilter(filter);
		}

		public void load(HvacDevice device)
		{

			// For example, an editor built as DUCT that receives a NodeDevice switches to NODE
			// here and the combo is refiltered to node quantities. The filter is rebuilt only when
			// the type actually changes.
			if(device instanceof DuctDevice && d_type != DUCT)
			{
				d_type = DUCT;
				updateDlg();
			}

			if(device instanceof NodeDevice && d_type != NODE)
			{
				d_type = NODE;
				updateDlg();
			}

			// A null device or a device with no quantity leaves the combo's earlier selection in
			// place.
			if(device != null && device.getQuantity() != null)
			{
				d_measCombo.setSelectedItem(device.getQuantity());
			}
		}

		public void save(HvacDevice d)
		{
			// May store null if nothing is selected. validateData is the step that rejects that
			// case.
			d.setQuantity((IQuantity)d_measCombo.getSelectedItem());
		}

		@Override
		public boolean validateData(boolean displayUI, boolean grabFocus)
		{
			if (!super.validateData(displayUI, grabFocus))
				return false;

			if (d_measCombo.getSelectedItem() == null)
			{
				if (displayUI)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a quantity."));
				if (grabFocus)
					d_measCombo.requestFocus();
				return false;
			}

			return true;
		}
	}
}
