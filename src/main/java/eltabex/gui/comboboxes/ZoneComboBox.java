package eltabex.gui.comboboxes;

import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

/**
 * guiComboBox with a list of Zones that can be chosen.
 */
public class ZoneComboBox extends PyroComboBox<Zone> {
    private static final long serialVersionUID = 6802025186853583570L;

    /**
     * Without a zone argument, the initial selection is left to PyroComboBox.
     */
    public ZoneComboBox(final ZoneMgr mgr) {
        super(mgr, Zone.class);
    }

    /**
     * defaultObject is passed to PyroComboBox together with Zone.class.
     */
    public ZoneComboBox(final ZoneMgr mgr, final Zone defaultObject) {
        super(mgr, defaultObject, Zone.class);
    }
}
