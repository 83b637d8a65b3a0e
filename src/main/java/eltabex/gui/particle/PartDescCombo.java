package eltabex.gui.particle;

import eltabex.Intl;

import thunderheadeng.gui.guiComboBox;

/**
 * The kinds of particle a new particle can be ({@link NewParticleDlg}):
 * massless tracers, liquid droplets or solid particles. The items are the
 * descriptions below, compared by identity.
 */
public class PartDescCombo extends guiComboBox<String> {

    private static final long serialVersionUID = -3519416052616591577L;

    /** Massless tracers that follow the flow (MASSLESS). */
    public static final String MASSLESS_TRACER = Intl.intl("Massless Tracer");

    /** Droplets of a liquid species that evaporate (SPEC_ID). */
    public static final String LIQUID = Intl.intl("Liquid Droplet");

    /** Solid particles made as a surface (SURF_ID). */
    public static final String SOLID = Intl.intl("Solid Particle");

    public PartDescCombo() {
        // The order here is the order shown. Index 0, the massless tracer, is the type a new
        // particle gets unless the user picks another.
        super(MASSLESS_TRACER, LIQUID, SOLID);
        setSelectedIndex(0);
    }
}
