package eltabex.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A function given as a table of points (an FDS RAMP): for each value of its
 * input (T) a value (F). The input defaults to the one of the property the
 * ramp is for, and may be another one (a device's output, ...).
 */
public class Ramp implements Serializable, Cloneable
    {
    static final long serialVersionUID = 1;

    /** A point of the table: the input value and the function value. */
    public static class Entry implements Serializable
        {
        static final long serialVersionUID = 1;

        public final UnitDouble t;
        public final UnitDouble f;

        public Entry(UnitDouble t, UnitDouble f)
            {
            this.t = t;
            this.f = f;
            }

        @Override
        public boolean equals(Object o)
            {
            if (!(o instanceof Entry)) return false;
            Entry other = (Entry)o;
            return theUtil.equal(t,other.t) && theUtil.equal(f,other.f);
            }

        @Override
        public int hashCode()
            { return 31*theUtil.hashCode(t) + theUtil.hashCode(f); }
        }

    private List<Entry> d_records;
    private final IRampInput d_defInput;
    private final IRampInput d_input;
    private final int d_fUnitType;

    /**
     * A ramp on its default input.
     *
     * @param records the points of the table, in order
     * @param defInput the input of the property the ramp is for
     * @param fUnitType the unit type of the function values (F)
     */
    public Ramp(List<Entry> records, IRampInput defInput, int fUnitType)
        {
        d_records = new ArrayList<Entry>(records);
        d_defInput = defInput;
        d_input = defInput;
        d_fUnitType = fUnitType;
        }

    @Override
    public boolean equals(Object o)
        {
        if (!(o instanceof Ramp)) return false;
        Ramp other = (Ramp)o;
        return d_records.equals(other.d_records) &&
            theUtil.equal(d_defInput,other.d_defInput) &&
            theUtil.equal(d_input,other.d_input) &&
            d_fUnitType == other.d_fUnitType;
        }

    @Override
    public int hashCode()
        { return d_records.hashCode() + 31*theUtil.hashCode(d_input) + d_fUnitType; }

    /** A copy with its own table. */
    @Override
    public Ramp clone()
        {
        try
            {
            Ramp copy = (Ramp)super.clone();
            copy.d_records = new ArrayList<Entry>(d_records);
            return copy;
            }
        catch (CloneNotSupportedException e)
            { throw new AssertionError(e); }
        }
    }
