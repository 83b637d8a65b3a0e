package eltabex.io.fds.v6.renderers;

import eltabex.domain.evac.Door;

/**
 * Writes the model's doors as FDS+Evac DOOR records.
 */
public class DoorRenderer extends AEvacRenderer {

    public DoorRenderer () {
        // Hands the shared evacuation renderer the DOOR record name and the Door class.
        super ("DOOR", Door.class);
    }
}
