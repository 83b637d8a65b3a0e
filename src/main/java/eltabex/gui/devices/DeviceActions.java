package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.PyroGuiUtil;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;

/**
 * The items of the main frame's Devices menu: new heat detectors and HVAC
 * devices ({@link DevcDlg}), and the heat detector links.
 */
public final class DeviceActions {
	/**
	 * Each action is made on its first request and then kept, so every caller gets the same
	 * instance.
	 */
	private static guiAction s_newHeatDetector, s_newHvacDevice, s_heatLinkModels;

	private DeviceActions() {
	}

	/** Devices > New Heat Detector: places a new heat detector and chooses its link. */
	public static guiAction getNewHeatDetectorAction() {
		if (s_newHeatDetector == null) {
			s_newHeatDetector = new guiAction(Intl.intl("New &Heat Detector...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// Nothing is asked or shown when editableModel gives no model.
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					DevcDlg<HeatDetector> dlg = new DevcDlg<HeatDetector>(EltaBex.getApp().getMainFrame(), mod,
							new HeatDetectorEditor(mod), null);
					// The heat detector is saved only when the dialog is accepted; cancelling
					// leaves the model as it was.
					if (dlg.doModal() == guiDialog.OK)
						dlg.saveData();
				}
			};
			s_newHeatDetector.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Add a heat detector to the model"));
		}
		return s_newHeatDetector;
	}

	/**
	 * Devices > New HVAC Device: a device measuring a quantity of an HVAC duct
	 * or node, the kind chosen first.
	 */
	public static guiAction getNewHvacDeviceAction() {
		if (s_newHvacDevice == null) {
			s_newHvacDevice = new guiAction(Intl.intl("New HVAC &Device...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					EltaBex app = EltaBex.getApp();
					Object[] kinds = { Intl.intl("Duct"), Intl.intl("Node") };
					int kind = JOptionPane.showOptionDialog(app.getMainFrame(),
							Intl.intl("What does the device measure a quantity of?"), Intl.intl("New HVAC Device"),
							JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, kinds, kinds[0]);
					// showOptionDialog gives -1 when the chooser is closed without a choice, and
					// then no dialog opens.
					if (kind < 0)
						return;
					// Index 0 is "Duct" and 1 is "Node", so this mapping must follow the order of
					// the kinds array.
					HvacDevcEditor editor = new HvacDevcEditor(mod, IDevcEditor.Mode.NEW,
							kind == 0 ? HvacDevcEditor.DUCT : HvacDevcEditor.NODE);
					DevcDlg<HvacDevice> dlg = new DevcDlg<HvacDevice>(app.getMainFrame(), mod, editor, null);
					if (dlg.doModal() == guiDialog.OK)
						dlg.saveData();
				}
			};
			s_newHvacDevice.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Add a device measuring a quantity of an HVAC duct or node"));
		}
		return s_newHvacDevice;
	}

	/** Devices > Heat Link Models: the links heat detectors choose from. */
	public static guiAction getHeatLinkModelsAction() {
		if (s_heatLinkModels == null) {
			s_heatLinkModels = new guiAction(Intl.intl("Heat &Link Models...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					if (PyroGuiUtil.editableModel() != null)
						Actions.editHeatLinkModels(null);
				}
			};
			s_heatLinkModels.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the links of the heat detectors"));
		}
		return s_heatLinkModels;
	}
}
