package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;

/**
 * guiComboBox with a list of known Smoke Link Models that can be chosen.
 */
public class SmokeLinkModelComboBox extends PyroComboBox<SmokeLinkModel> {

    private static final long serialVersionUID = 3423273163709625412L;

    /**
     * Without a model argument, the initial selection is left to PyroComboBox.
     */
    public SmokeLinkModelComboBox(final SmokeLinkModelMgr smokeLinkModelMgr) {
        super(smokeLinkModelMgr, SmokeLinkModel.class);
    }

    /**
     * defModel is passed through to PyroComboBox together with the element class.
     */
    public SmokeLinkModelComboBox(final SmokeLinkModelMgr smokeLinkModelMgr, final SmokeLinkModel defModel) {
        super(smokeLinkModelMgr, defModel, SmokeLinkModel.class);
    }
}
