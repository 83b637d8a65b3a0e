package thunderheadeng.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.ValueRange;

/**
 * A text box for entering a UnitDouble, in a specific Unit.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
    private static final long serialVersionUID = -1062088526787771326L;

    /**
     * The unit in which the value is displayed. Should not be null except
     * briefly during construction.
     */
    private Unit d_displayUnit;

    /**
     * Constructs a guiUnitDoubleField that accepts any UnitDouble but displays
     * every value in the specified Unit.
     * 
     * @param displayUnit
     */
    public guiUnitDoubleField(Unit displayUnit) {
        this(new UnitDouble(0.0, displayUnit));
    }

    /**
     * Constructs a UnitDoubleField that contains the specified value.
     * 
     * @param value the value it contains
     * @param displayUnit the Unit in which the value isdisplayed
     */
    public guiUnitDoubleField(double value, Unit displayUnit) {
        this(new UnitDouble(value, displayUnit));
    }

    /**
     * Constructs a guiUnitDoubleField that displays the specified UnitDouble.
     * 
     * @param value the UnitDouble to display.
     */
    public guiUnitDoubleField(UnitDouble value) {
        this(value, UnitDoubleVR.unbounded());
    }

    /**
     * Constructs a UnitDoubleField that contains the UnitDouble 0 in the
     * specified Unit, and accepts numbers in the the specified DoubleVR,
     * interpreted as the specified Unit.
     * 
     * @param displayUnit
     * @param range
     */
    public guiUnitDoubleField(Unit displayUnit, DoubleVR range) {
        this(displayUnit, UnitDoubleVR.from(range, displayUnit));
    }

    /**
     * Constructs a UnitDoubleField that contains the UnitDouble 0 in the
     * specified Unit, and accepts the specified range.
     * 
     * @param displayUnit
     * @param range
     */
    public guiUnitDoubleField(Unit displayUnit, UnitDoubleVR range) {
        // Zero is passed through range.clampValue so that a range excluding zero does not trip the
        // in-range assertion in setValue.
        this(range.clampValue(new UnitDouble(0.0, displayUnit)), range);
    }

    /**
     * Constructs a UnitDoubleField that contains the specified value in the
     * specified unit, numerically ranged in the specified range.
     * 
     * @param value
     * @param range
     * @param displayUnit
     */
    public guiUnitDoubleField(double value, DoubleVR range, Unit displayUnit) {
        this(new UnitDouble(value, displayUnit), UnitDoubleVR.from(range, displayUnit));
    }

    /**
     * Constructs a guiUnitDoubleField that displays the specified UnitDouble,
     * and accepts user input in the specified range.
     * 
     * @param value
     * @param range
     */
    public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range) {
        super(value, range);
        // Set only after super returns. The initial setValue inside init formats while
        // d_displayUnit is still null, so format falls back to the value's own unit.
        d_displayUnit = value.getUnit();
    }

    public Unit getDisplayUnit() {
        return d_displayUnit;
    }

    /**
     * A null displayUnit fails at equals. The new unit must be stored before setValue so the text
     * is formatted in it.
     */
    public void setDisplayUnit(Unit displayUnit) {
        if (displayUnit.equals(d_displayUnit)) {
            return; // No Op
        }
        // With doApply false, validateData stores the parsed text into d_value without showing a
        // dialog. getValue below therefore returns what is currently typed. Text that does not
        // parse is kept as is and only the unit changes.
        if (!validateData(false, false)) {
            // Data didn't parse.
            d_displayUnit = displayUnit;
            return;
        } else {
            // Try to name a value in the new unit.
            UnitDouble F = getValue();
            // reinterpret is used only when the current value cannot be converted to the new unit.
            if (!F.isCompatible(displayUnit)) {
                F = F.reinterpret(displayUnit);
            }
            d_displayUnit = displayUnit;
            setValue(F);
        }
        return;
    }

    private static String format(double number, Unit unit) {
        return Global.format(number, unit);
    }

    private String format(UnitDouble value, Unit unit) {
        return format(value.getValue(unit), unit);
    }

    @Override
    protected String format(UnitDouble value) {
        return format(value, d_displayUnit == null ? value.getUnit() : d_displayUnit);
    }

    @Override
    public UnitDouble parse(String input) throws ParseException, IllegalArgumentException {
        UnitDouble value = Global.parseUnitDouble(input, d_displayUnit);
        // A null parse result becomes zero in the display unit, clamped into range, rather than an
        // error.
        if (value == null) {
            return getValueRange().clampValue(new UnitDouble(0.0, d_displayUnit));
        }
        return value;
    }

    @Override
    protected ValueRange<UnitDouble> getUncheckedRange(UnitDouble value) {
        return UnitDoubleVR.unbounded();
    }
}
