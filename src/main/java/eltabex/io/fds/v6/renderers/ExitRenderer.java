package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Exit;

/**
 * Writes the model's exits as FDS+Evac EXIT records.
 */
public class ExitRenderer extends AEvacRenderer {

    public ExitRenderer () {
        // Hands the shared evacuation renderer the EXIT record name and the Exit class.
        super ("EXIT", Exit.class);
    }
}
