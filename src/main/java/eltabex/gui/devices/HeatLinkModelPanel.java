/*
 * Edits one heat link model in a two-tab panel. The Properties tab holds the description, an
 * optional initial temperature behind a checkbox, the activation temperature and the response time
 * index. The Advanced tab holds custom settings. init copies a model into the fields and enables
 * the panel only for a non-null model. save copies the fields back. commit runs save as an
 * undoable task through the application's task manager. preview calls save directly on the given
 * model. validateData guards both paths against a non-positive RTI and an activation temperature
 * that is not above the initial temperature.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

public class HeatLinkModelPanel extends guiPanel implements IEditor<HeatLinkModel>
{
	private static final long serialVersionUID = -4639877275088909555L;

	////////////////////////////////
	//
	//  HeatLinkModelPanel private data
	//
	////////////////////////////////

	private final HeatLinkModelMgr d_heatLMMgr;
	private final guiDialog   					d_parent;
	private final UnitSystem 	d_currentUS;

	private final guiCheckBox 					d_initTempCB;		// initial temperature checkbox
	private final ValueField<UnitDouble> 	d_initTemp; 		// initial temperature value
	private final ValueField<UnitDouble> 	d_activTemp; 		// activation temperature value
	private final guiConstUnitDoubleField  	d_respTimeInd; 		// RTI value

	/**
	 * Shown read-only. save never writes the name back.
	 */
	private final guiTextField 	  				d_name;		// heat link name
	private final guiTextField 	  				d_fyi;		// description of link

	private final CustomFDSPanel d_customPnl = new CustomFDSPanel(6);

	
	////////////////////////////////
	//
	//  HeatLinkModelPanel constructor
	//
	////////////////////////////////

	public HeatLinkModelPanel(guiDialog parent)
	{
		EltaBex app = EltaBex.getApp();
		d_heatLMMgr = app.getMediator().getHeatLinkModels();
		d_currentUS = app.getUnitSystem();
		
		d_parent = parent;
		
		d_name = new guiTextField();
		d_name.setEditable(false);
		d_fyi = new guiTextField();
		
		setLayout(new GridBagLayout());

		d_initTempCB = new guiCheckBox(Intl.intl("Initial Temperature") + ":");
		// The initial and activation temperature fields share the same unit source.
		d_initTemp = ValueFields.udFld(UnitSystem.getSource(1));
		d_activTemp = ValueFields.udFld(UnitSystem.getSource(1));
		// The RTI field has a fixed unit. Its label on the same row is built from that unit.
		d_respTimeInd = new guiConstUnitDoubleField(UnitSystem.getSource(3).getUnit());

		guiLabel activTempLbl = new guiLabel(Intl.intl("Activation Temperature") + ":");
		guiLabel respTimeIndLbl = new guiLabel(Intl.intl("Response Time Index") + ":");
		guiLabel dsiLbl = new guiLabel(d_respTimeInd.getUnit().toString());

		guiPanel cellPnl = new guiPanel(new GridBagLayout());

		int row = 0;
		
		GridBagUtil.add(cellPnl, new guiLabel(Intl.intl("Heat Detector Model ID") + ":"), 0, row, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		// Each label sits in column 0 and its field in column 1. row++ runs after the field is
		// placed, so each pair shares one row.
		GridBagUtil.add(cellPnl, d_name, 1, row++, 3, 1,
			0, 0, 6, 1, 2, 1.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(cellPnl, new guiLabel(Intl.intl("Description") + ":"), 0, row, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cellPnl, d_fyi, 1, row++, 3, 1,
			0, 0, 6, 1, 2, 1.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(cellPnl, d_initTempCB, 0, row, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cellPnl, d_initTemp, 1, row++, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(cellPnl, activTempLbl, 0, row, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cellPnl, d_activTemp, 1, row++, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(cellPnl, respTimeIndLbl, 0, row, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		// The RTI row does not advance here because a third cell, the unit label, still goes in
		// column 2.
		GridBagUtil.add(cellPnl, d_respTimeInd, 1, row, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cellPnl, dsiLbl, 2, row++, 1, 1,
			0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);

		//make sure that the last row eats all the extra space
		GridBagUtil.addGlue(cellPnl);
		// Ties the initial temperature field to the checkbox state.
		LinkStatus.link(d_initTempCB, new Component[] { d_initTemp });
		
		cellPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(Intl.intl("Properties"), cellPnl);
		tabbedPane.addTab(Intl.intl("Advanced"), d_customPnl);

		// Replaces the GridBagLayout set earlier. The panel's own content is just the tabbed pane
		// in the center.
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);

		// Fills the fields with a blank model's values so they start with defaults.
		init(new HeatLinkModel(""));

		// The panel stays disabled and unmodified until a real model is passed to init.
		setEnabled(false);
		setModified(false);
	}

	@Override
	public HeatLinkModel commit(final HeatLinkModel hlm)
	{
		// Wrapping save in a task lets the task manager record the edit under the label "Edit Heat
		// Detector Model". The same instance is returned, changed in place.
		AOneTimeTask cmd = new AOneTimeTask()
		{
			@Override
			public void run()
			{
				save(hlm);
			}
		};

		EltaBex.getApp().getMediator().getTaskManager().exec(cmd, Intl.intl("Edit Heat Detector Model"));

		setModified(false);

		return hlm;
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	/**
	 * Besides the fields' entries: the RTI must be positive, and the link must
	 * start below its activation temperature (else the detectors would
	 * activate at once).
	 */
	@Override
	public boolean validateData(boolean showMessage, boolean grabFocus)
	{
		if (!super.validateData(showMessage, grabFocus))
			return false;
		// When the base says no validation is needed, the checks below are skipped and the data
		// counts as valid.
		if (!shouldValidate())
			return true;

		UnitDouble rti = (UnitDouble)d_respTimeInd.getValue();
		// A null or zero RTI is rejected. For example, 0 fails because the check is <= 0.
		if (rti == null || rti.getValueNoUnit() <= 0)
		{
			if (showMessage)
				guiDialog.showInvalidEntryMessage(this, Intl.intl("The response time index must be greater than 0."));
			if (grabFocus)
				d_respTimeInd.requestFocus();
			return false;
		}

		// This comparison is made only when an initial temperature is enabled. compareTo <= 0 also
		// rejects equal values: initial 20 °C and activation 20 °C give 0, which fails.
		if (d_initTempCB.isSelected() && d_activTemp.getValue().compareTo(d_initTemp.getValue()) <= 0)
		{
			if (showMessage)
				guiDialog.showInvalidEntryMessage(this,
						Intl.intl("The activation temperature must be above the initial temperature: the detectors would activate at once."));
			if (grabFocus)
				d_activTemp.requestFocus();
			return false;
		}
		return true;
	}

	private void save(HeatLinkModel hlm)
	{
		hlm.setFYI(d_fyi.getText());

		// An unchecked box stores null, meaning the model has no initial temperature, whatever the
		// field shows.
		UnitDouble initTemp = null;
		if (d_initTempCB.isSelected())
			initTemp = d_initTemp.getValue();
		hlm.setActivationTemp(d_activTemp.getValue());
		hlm.setRti((UnitDouble)d_respTimeInd.getValue());
		hlm.setInitialTemp(initTemp);

		d_customPnl.save(hlm);
	}

	@Override
	public HeatLinkModel preview(HeatLinkModel hlm)
	{
		// Changes the model directly, without the task manager.
		save(hlm);
		
		return hlm;
	}

	@Override
	public void init(HeatLinkModel hlm)
	{
		// A null model disables the panel and leaves the fields as they were, but it still clears
		// the modified flag.
		setEnabled(hlm != null);
		if (hlm != null)
		{
			d_name.setText(hlm.getName());
			d_fyi.setText(hlm.getFYI());
			
			if (hlm.getInitialTemp() != null)
			{
				d_initTempCB.setSelected(true);
				d_initTemp.setValue(hlm.getInitialTemp());
			}
			else
			{
				d_initTempCB.setSelected(false);
				// With no stored initial temperature, the box is cleared and the field shows 20
				// °C, so ticking the box starts from that value.
				d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
			}
			
			d_activTemp.setValue(hlm.getActivationTemp());
			d_respTimeInd.setValue(hlm.getRti());

			d_customPnl.load(hlm);
		}
		setModified(false);
	}
}
