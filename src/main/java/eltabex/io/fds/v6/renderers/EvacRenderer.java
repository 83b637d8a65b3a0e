package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Evac;

/**
 * Writes the model's initial positions of agents as FDS+Evac EVAC records.
 */
public class EvacRenderer extends AEvacRenderer {

    public EvacRenderer () {
        // Hands the shared evacuation renderer the EVAC record name and the Evac class.
        super ("EVAC", Evac.class);
    }
}
