package eltabex.domain.ramp;

import java.io.Serializable;

/**
 * What a ramp's values depend on (the T column of an FDS RAMP): the time, a
 * temperature, a position, ..., or the output of a device.
 */
public interface IRampInput extends Serializable
    {
    /** The name shown for the input. */
    String getName();

    /** The unit type of the input values (T). */
    int getUnitType();
    }
