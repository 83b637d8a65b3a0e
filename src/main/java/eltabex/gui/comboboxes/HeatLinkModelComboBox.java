/*
 * Combo box listing a HeatLinkModelMgr's heat link models, sorted by name, without a null entry.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

public class HeatLinkModelComboBox extends PyroComboBox<HeatLinkModel> {
	private static final long serialVersionUID = -4383410147128845797L;
	
	public HeatLinkModelComboBox(HeatLinkModelMgr mgr) {
		super(mgr, HeatLinkModel.class);
	}
	
	/**
	 * Preselects the given model rather than the first one in the list.
	 */
	public HeatLinkModelComboBox(HeatLinkModelMgr mgr, HeatLinkModel selectedModel) {
		super(mgr, selectedModel, HeatLinkModel.class);
	}
}
