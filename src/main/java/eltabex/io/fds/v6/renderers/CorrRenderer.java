package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Corr;

/**
 * Writes the model's corridors as FDS+Evac CORR records.
 */
public class CorrRenderer extends AEvacRenderer {

    /**
     * CORR is the record name; the Corr class is the domain type written.
     */
    public CorrRenderer () {
        super ("CORR", Corr.class);
    }
}
