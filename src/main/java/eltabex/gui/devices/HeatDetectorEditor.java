/*
 * Edits heat detectors by moving each detector's heat link model between the device and a small
 * data panel. The outer editor supplies the label, the default name and a free-point geometry
 * editor. The nested panel holds a combo of the domain's heat link models and an Edit button that
 * opens the model editor. create, save and load all go through that combo's current selection.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

@SuppressWarnings("serial")
public class HeatDetectorEditor extends ADevcEditor<HeatDetector>
{
	private final HeatDetectorDataPanel d_dataPanel;

	public HeatDetectorEditor(PyroMod domain)
	{
		d_dataPanel = new HeatDetectorDataPanel(domain);
	}

	@Override
	public String getDesc()
	{
		return Intl.intl("Heat Detector");
	}

	@Override
	public String getDefName()
	{
		return Intl.intl("HD");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor()
	{
		return new FreePointGeomEditor();
	}

	//----------------------------------IDevcEditor implementation--------------------------------------------------//
	@Override
	public HeatDetector create()
	{
		// The new detector gets an empty name, a fresh point location and whatever model the combo
		// holds at this moment.
		return new HeatDetector("", d_dataPanel.getHeatLinkModel(), new FreePointLoc());
	}

	@Override
	public void save(HeatDetector device)
	{
		// Only the link model is written back. Name and location are not touched here.
		device.setModel(d_dataPanel.getHeatLinkModel());
	}

	@Override
	public void load(HeatDetector device)
	{
		d_dataPanel.setHeatLinkModel(device.getModel());
	}

	@Override
	public guiPanel getDataPanel()
	{
		return d_dataPanel;
	}

	@Override
	public boolean validateData(Component parent, HeatDetector device, boolean showMessage, boolean grabFocus)
	{
		// No check is made at this level, so every detector is accepted here. The panel's own
		// validateData is what rejects a missing link.
		return true;
	}

	public static class HeatDetectorDataPanel extends guiPanel
	{
		private static final long serialVersionUID = -5913785177024606267L;

		private final guiComboBox<HeatLinkModel> d_linkCombo;

		public HeatDetectorDataPanel(PyroMod domain)
		{
			setLayout(new GridBagLayout());
			// The combo is filled from the domain's heat link model list.
			d_linkCombo = new HeatLinkModelComboBox(domain.getHeatLinkModels());
			// The minimum size is pinned to the preferred size, which stops the layout from
			// shrinking the combo below its natural width.
			d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());
			JButton editBtn = new JButton(Intl.intl("Edit") + "...");
			editBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					// Opens the model editor with the current choice, which may be null.
					Actions.editHeatLinkModels((HeatLinkModel)d_linkCombo.getSelectedItem());
					// After editing, the combo can be left with no selection while it still lists
					// models. In that case the first model is picked so the detector keeps a link.
					// An empty combo stays unselected.
					if (d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0)
						d_linkCombo.setSelectedIndex(0);
				}
			});
			GridBagHelper gbHelper = new GridBagHelper(this);
			gbHelper.addRow
			(
				new Object[] { Intl.intl("Link:"), d_linkCombo, editBtn, 0 }
			);
			gbHelper.finalizeRows();
		}

		public HeatLinkModel getHeatLinkModel()
		{
			return (HeatLinkModel)d_linkCombo.getSelectedItem();
		}

		public void setHeatLinkModel(HeatLinkModel hlm)
		{
			d_linkCombo.setSelectedItem(hlm);
		}

		@Override
		public boolean validateData(boolean displayUI, boolean grabFocus)
		{
			if (!super.validateData(displayUI, grabFocus))
				return false;

			// A null selection means no model is chosen, so the panel is reported invalid. The
			// message and the focus change each happen only when their flag asks for it.
			if (d_linkCombo.getSelectedItem() == null)
			{
				if (displayUI)
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a link."));
				if (grabFocus)
					d_linkCombo.requestFocus();
				return false;
			}
			return true;
		}
	}
}
