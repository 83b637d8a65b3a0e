package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Evho;

/**
 * Writes the model's evacuation holes as FDS+Evac EVHO records.
 */
public class EvhoRenderer extends AEvacRenderer {

    public EvhoRenderer () {
        // Hands the shared evacuation renderer the EVHO record name and the Evho class.
        super ("EVHO", Evho.class);
    }
}
