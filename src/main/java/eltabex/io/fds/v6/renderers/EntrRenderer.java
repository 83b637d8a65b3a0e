package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Entr;

/**
 * Writes the model's entrances as FDS+Evac ENTR records.
 */
public class EntrRenderer extends AEvacRenderer {

    public EntrRenderer () {
        // Hands the shared evacuation renderer the ENTR record name and the Entr class.
        super ("ENTR", Entr.class);
    }
}
