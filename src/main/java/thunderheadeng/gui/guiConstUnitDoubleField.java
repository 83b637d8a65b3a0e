package thunderheadeng.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.ValueRange;

/**
 * Text field holding a {@link UnitDouble} that is displayed and parsed in a fixed unit.
 */
public class guiConstUnitDoubleField extends guiValueField<UnitDouble>
{
    private static final long serialVersionUID = -7319076963805498832L;
    private Unit d_unit;

    /**
     * Create a new field without a range. The value is set to zero.
     *
     * @param unit
     */
    public guiConstUnitDoubleField(Unit unit)
    {
        this(unit, UnitDoubleVR.unbounded());
    }

    /**
     * Create a new field with a range given in the specified unit. The value is set to zero.
     *
     * @param unit
     * @param range
     */
    public guiConstUnitDoubleField(Unit unit, DoubleVR range)
    {
        // The numbers in range are read as amounts in unit.
        this(unit, UnitDoubleVR.from(range, unit));
    }

    /**
     * Create a new field with a range. The value is set to zero.
     *
     * @param unit
     * @param range
     */
    public guiConstUnitDoubleField(Unit unit, UnitDoubleVR range)
    {
        // The starting zero passes through range.clampValue, so a range that excludes zero does
        // not begin out of range.
        this(unit, range.clampValue(new UnitDouble(0.0, unit)), range);
    }

    /**
     * Create a new field containing the specified value.
     *
     * @param unit
     * @param value
     */
    public guiConstUnitDoubleField(Unit unit, double value)
    {
        this(unit, new UnitDouble(value, unit));
    }

    public guiConstUnitDoubleField(Unit unit, double value, DoubleVR range)
    {
        this(unit, new UnitDouble(value, unit), UnitDoubleVR.from(range, unit));
    }

    /**
     * Create a new field containing the specified value.
     *
     * @param unit
     * @param value
     */
    public guiConstUnitDoubleField(Unit unit, UnitDouble value)
    {
        this(unit, value, UnitDoubleVR.UNBOUNDED);
    }

    /**
     * Creates a new field containing the specified value and sets its range.
     *
     * @param unit
     * @param value
     * @param range
     */
    public guiConstUnitDoubleField(Unit unit, UnitDouble value, ValueRange<UnitDouble> range)
    {
        super();
        d_unit = unit;
        init(value, range);
    }

    @Override protected String format(UnitDouble value)
    {
        // The value is converted to d_unit before formatting. Whatever unit the stored UnitDouble
        // carries, the text is always in d_unit.
        return Global.format(value.getValue(d_unit));
    }

    @Override public UnitDouble parse(String valueString) throws ParseException
    {
        // The typed number is taken to be in d_unit.
        double number = Global.parseDouble(valueString);
        return new UnitDouble(number,d_unit);
    }

    /**
     * Allows any value.
     */
    @Override protected ValueRange<UnitDouble> getUncheckedRange(UnitDouble value)
    {
        return UnitDoubleVR.unbounded();
    }

    public Unit getUnit()
    {
        return d_unit;
    }

    public void setUnit(Unit unit)
    {
        // The stored value keeps its own unit. Only later formatting and parsing use the new unit,
        // and the field is flagged modified.
        d_unit = unit;
        setModified(true);
    }
}
