package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Evss;

/**
 * Writes the model's inclined surfaces as FDS+Evac EVSS records.
 */
public class EvssRenderer extends AEvacRenderer {

    public EvssRenderer () {
        // Hands the shared evacuation renderer the EVSS record name and the Evss class.
        super ("EVSS", Evss.class);
    }
}
