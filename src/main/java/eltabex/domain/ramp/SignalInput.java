package eltabex.domain.ramp;

import eltabex.domain.signals.IDoubleOutPin;

/**
 * A ramp input that follows the output of a device (an FDS RAMP with a
 * DEVC_ID): the ramp's values depend on what the device measures.
 */
public class SignalInput implements IRampInput
    {
    static final long serialVersionUID = 1;

    public final IDoubleOutPin input;

    public SignalInput(IDoubleOutPin input)
        { this.input = input; }

    /** The name of the pin it follows. */
    @Override
    public String getName()
        { return input.getName(); }

    @Override
    public int getUnitType()
        { return input.getUnitType(); }

    /** Equal to an input that follows the same pin. */
    @Override
    public boolean equals(Object o)
        { return o instanceof SignalInput && input.equals(((SignalInput)o).input); }

    /**
     * The hash is built from the pin's hash, to match equals.
     */
    @Override
    public int hashCode()
        { return 7207 + input.hashCode(); }
    }
