/*
 * A combo box listing the sprinkler link models held by the given manager, built on PyroComboBox
 * with SprinklerLinkModel as its element class.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;

/**
 * guiComboBox with a list of known Sprinkler Link Models that can be chosen.
 */
public class SprinklerLinkModelComboBox extends PyroComboBox<SprinklerLinkModel> {

    private static final long serialVersionUID = -7977126023445575037L;

    public SprinklerLinkModelComboBox(final SprinklerLinkModelMgr sprinklerLinkModelMgr) {
        super(sprinklerLinkModelMgr, SprinklerLinkModel.class);
    }

    /**
     * Like the single-argument form, but also hands defModel to PyroComboBox along with the
     * manager.
     */
    public SprinklerLinkModelComboBox(final SprinklerLinkModelMgr sprinklerLinkModelMgr, final SprinklerLinkModel defModel) {
        super(sprinklerLinkModelMgr, defModel, SprinklerLinkModel.class);
    }
}
