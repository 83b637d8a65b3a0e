package eltabex.domain.ramp;

import java.io.ObjectStreamException;

import eltabex.Intl;

/**
 * The standard inputs of ramps. Each is a single object; reading a saved one
 * gives it back.
 */
public final class RampInputs
    {
    /** The simulation time: RAMP T is a time. */
    public static final IRampInput TIME = new Std(0, Intl.intl("Time"));
    /** The temperature (of temperature-dependent properties). */
    public static final IRampInput HEAT = new Std(1, Intl.intl("Temperature"));
    /** A pressure (fan curves given as flow over pressure). */
    public static final IRampInput PRESSURE = new Std(2, Intl.intl("Pressure"));
    /** The x coordinate: RAMP X. */
    public static final IRampInput XPOS = new Std(3, Intl.intl("X Position"));
    /** The height: RAMP Z. */
    public static final IRampInput ZPOS = new Std(4, Intl.intl("Z Position"));
    /** A mass (the loading of a filter). */
    public static final IRampInput MASS = new Std(5, Intl.intl("Mass"));
    /** A volume flow (fan curves given as pressure over flow). */
    public static final IRampInput FLOW = new Std(6, Intl.intl("Volume Flow"));

    private static final IRampInput[] s_all = { TIME, HEAT, PRESSURE, XPOS, ZPOS, MASS, FLOW };

    private RampInputs()
        { }

    private static final class Std implements IRampInput
        {
        static final long serialVersionUID = 1;

        private final int d_id;
        private final transient String d_name;

        private Std(int id, String name)
            {
            d_id = id;
            d_name = name;
            }

        @Override
        public String getName()
            { return d_name; }

        private Object readResolve()
            throws ObjectStreamException
            { return s_all[d_id]; }
        }
    }
