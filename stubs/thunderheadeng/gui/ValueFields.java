// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ValueFields:
// makes the ValueFields of each kind of value (whole numbers, values with units).
package thunderheadeng.gui;

import thunderheadeng.gui.format.IntFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;

public final class ValueFields {
	private ValueFields() {
	}

	/**
	 * A field of whole numbers in the range; it starts at the number of the
	 * range nearest 0.
	 */
	public static ValueField<Integer> intFld(IntVR range) {
		return new ValueField<Integer>(new IntFormat(), range, range.clampValue(0));
	}

	/**
	 * A field of values with units in the range, shown in the current unit of
	 * the unit type; a number entered alone is in that unit, and a number may
	 * also be entered with the symbol of another unit of the same kind.
	 *
	 * @param value the first value
	 */
	public static ValueField<UnitDouble> udFld(UnitDouble value, UnitDoubleVR range, IUnitType unit) {
		return new ValueField<UnitDouble>(new UnitDoubleFormat(unit), range, value);
	}
}
