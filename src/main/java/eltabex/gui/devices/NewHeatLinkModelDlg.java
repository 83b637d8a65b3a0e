package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.gui.NewDlg;

/**
 * Asks the name of a new heat detector link model: a name not used by
 * another link of the model, offered to begin with.
 */
public class NewHeatLinkModelDlg extends NewDlg<HeatLinkModel> {
	private static final long serialVersionUID = 1L;

	public NewHeatLinkModelDlg(PyroMod domain) {
		super(domain.getHeatLinkModels(), HeatLinkModel.class, Intl.intl("Heat Detector Link"));
	}

	/** The name entered. */
	public String getHeatLinkName() {
		// Spaces before or after the name entered are dropped from it.
		return getName().trim();
	}
}
