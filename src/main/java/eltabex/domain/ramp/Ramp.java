package eltabex.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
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
            // Entries are compared field by field, and hashCode combines the same two fields, so
            // equal entries hash alike.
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
        { this(records, defInput, defInput, fUnitType); }

    /**
     * @param defInput the input of the property the ramp is for
     * @param input what the ramp's input values (T) are
     */
    public Ramp(List<Entry> records, IRampInput defInput, IRampInput input, int fUnitType)
        {
        // The list is copied so later changes to the caller's list do not change the table.
        d_records = new ArrayList<Entry>(records);
        d_defInput = defInput;
        d_input = input;
        d_fUnitType = fUnitType;
        }

    /** The input of the property the ramp is for. */
    public IRampInput getDefaultInput()
        { return d_defInput; }

    /** The points of the table, in order. */
    public List<Entry> getRecords()
        { return Collections.unmodifiableList(d_records); }

    /** Whether the table has no point. */
    public boolean isEmpty()
        { return d_records.isEmpty(); }

    /** What the ramp's input values (T) are. */
    public IRampInput getInput()
        { return d_input; }

    /** The unit type of the input values (T). */
    public int getTUnitType()
        { return d_input.getUnitType(); }

    /** The unit type of the function values (F). */
    public int getFUnitType()
        { return d_fUnitType; }

    /**
     * A copy of the ramp with its function values (F) multiplied by the factor
     * (e.g. fractions of a value made the values themselves).
     */
    public Ramp scaleF(double factor)
        {
        // Entry fields are final, so new entries are built instead of changing old ones. T is kept
        // and a null F stays null. For example, F = 80 with factor 0.5 gives 40 in the same unit.
        List<Entry> scaled = new ArrayList<Entry>(d_records.size());
        for (Entry e : d_records)
            scaled.add(new Entry(e.t, e.f == null ? null : new UnitDouble(e.f.getValueNoUnit()*factor,e.f.getUnit())));
        // The clone keeps the inputs and unit type, and only its table is swapped for the scaled
        // one. The original ramp's entries are not touched.
        Ramp copy = clone();
        copy.d_records = scaled;
        return copy;
        }

    @Override
    public boolean equals(Object o)
        {
        if (!(o instanceof Ramp)) return false;
        Ramp other = (Ramp)o;
        // hashCode leaves out d_defInput. Equal ramps still hash alike because it uses only fields
        // that equals compares.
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
            // super.clone would share the list with the original, so a new list gives the copy its
            // own table. The entries themselves are shared, and their fields are final.
            copy.d_records = new ArrayList<Entry>(d_records);
            return copy;
            }
        catch (CloneNotSupportedException e)
            { throw new AssertionError(e); }
        }
    }
