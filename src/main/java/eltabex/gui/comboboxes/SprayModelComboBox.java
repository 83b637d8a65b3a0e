package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;

/**
 * guiComboBox with a list of known Spray Models that can be chosen.
 */
public class SprayModelComboBox extends PyroComboBox<SprayModel> {

    private static final long serialVersionUID = 115616750887785061L;

    public SprayModelComboBox(final SprayModelMgr sprayModelMgr) {
        super(sprayModelMgr, SprayModel.class);
    }

    public SprayModelComboBox(final SprayModelMgr sprayModelMgr, final SprayModel sprayModel) {
        super(sprayModelMgr, sprayModel, SprayModel.class);
    }

    /** Selects the first SprayModel with the specified type. If no models have that type, then
     * the first spray model is selected
     */
    public void selectFirstOfType(final Particle.Type type) {
        // Models are scanned in list order, so the earliest model whose particle has the type
        // wins. Each item must have a particle.
        for(int q = 0; q < getItemCount(); ++q) {
            if (getItemAt(q).getParticle().getType() == type) {
                setSelectedIndex(q);
                return;
            }
        }
        // An empty list leaves the selection unchanged.
        if(getItemCount() > 0) {
            setSelectedIndex(0);
        }
    }
}
