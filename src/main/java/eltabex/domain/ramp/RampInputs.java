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
    public static final IRampInput TIME = new TimeInput();
    /** The temperature (of temperature-dependent properties). */
    public static final IRampInput HEAT = new Std(1, 1, Intl.intl("Temperature"));
    /** A pressure (fan curves given as flow over pressure). */
    public static final IRampInput PRESSURE = new Std(2, 39, Intl.intl("Pressure"));
    /** The x coordinate: RAMP X. */
    public static final IRampInput XPOS = new Std(3, 0, Intl.intl("X Position"));
    /** The height: RAMP Z. */
    public static final IRampInput ZPOS = new Std(4, 0, Intl.intl("Z Position"));
    /** A mass (the loading of a filter). */
    public static final IRampInput MASS = new Std(5, 15, Intl.intl("Mass"));
    /** A volume flow (fan curves given as pressure over flow). */
    public static final IRampInput FLOW = new Std(6, 24, Intl.intl("Volume Flow"));

    /**
     * An input's id is its index here, because readResolve returns s_all[d_id]. TIME is 0 through
     * FLOW at 6, and ids and positions must stay in step.
     */
    private static final IRampInput[] s_all = { TIME, HEAT, PRESSURE, XPOS, ZPOS, MASS, FLOW };

    private RampInputs()
        { }

    /** The class of {@link #TIME}, the simulation time. */
    public static class TimeInput extends Std
        {
        static final long serialVersionUID = 1;

        /**
         * The constructor is private, so TIME is the only instance.
         */
        private TimeInput()
            { super(0, 2, Intl.intl("Time")); }

        /**
         * Std's readResolve is private and does not apply to a subclass, so TimeInput needs its
         * own to give back TIME.
         */
        private Object readResolve()
            throws ObjectStreamException
            { return TIME; }
        }

    private static class Std implements IRampInput
        {
        static final long serialVersionUID = 1;

        private final int d_id;
        /**
         * Only the id is written. Unit type and name are transient because readResolve swaps the
         * read object for the loaded instance, which holds them.
         */
        private final transient int d_unitType;
        private final transient String d_name;

        private Std(int id, int unitType, String name)
            {
            d_id = id;
            d_unitType = unitType;
            d_name = name;
            }

        @Override
        public int getUnitType()
            { return d_unitType; }

        @Override
        public String getName()
            { return d_name; }

        private Object readResolve()
            throws ObjectStreamException
            { return s_all[d_id]; }
        }
    }
