// Stand-in for Thunderhead's shared library class thunderheadeng.gui.ValueFields:
// makes the ValueFields of each kind of value (whole numbers, values with units).
package thunderheadeng.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.DoubleFormat;
import thunderheadeng.gui.format.IntFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IObserver;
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

	/**
	 * A field of values with units of the unit type, of any value; it starts
	 * at 0 in the unit type's unit.
	 */
	public static ValueField<UnitDouble> udFld(IUnitType unit) {
		return udFld(unit, UnitDoubleVR.unbounded());
	}

	/**
	 * A field of values with units of the unit type in the range; it starts
	 * at the value of the range nearest 0 in the unit type's unit.
	 */
	public static ValueField<UnitDouble> udFld(IUnitType unit, UnitDoubleVR range) {
		return udFld(range.clampValue(new UnitDouble(0, unit.getUnit())), range, unit);
	}

	/** A field of whole numbers in the range, starting at the value. */
	public static ValueField<Integer> intFld(int value, IntVR range) {
		return new ValueField<Integer>(new IntFormat(), range, value);
	}

	/** A field of numbers of any value, starting at 0. */
	public static ValueField<Double> doubleFld() {
		return doubleFld(0);
	}

	/** A field of numbers of any value, starting at the value. */
	public static ValueField<Double> doubleFld(double value) {
		return doubleFld(value, DoubleVR.unbounded());
	}

	/** A field of numbers in the range, starting at the value. */
	public static ValueField<Double> doubleFld(double value, DoubleVR range) {
		return new ValueField<Double>(new DoubleFormat(), range, value);
	}

	/** A field of values with units of the unit type, of any value, starting at the value. */
	public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitType unit) {
		return udFld(value, UnitDoubleVR.unbounded(), unit);
	}

	/**
	 * A field of values with units of the unit type whose values are the
	 * numbers of the range in the unit; it starts at the number of the range
	 * nearest 0.
	 */
	public static ValueField<UnitDouble> udFld(DoubleVR range, Unit rangeUnit, IUnitType unit) {
		return udFld(unit, UnitDoubleVR.from(range, rangeUnit));
	}

	/**
	 * A field of values with units, of any value, shown in the unit; it
	 * starts at the value in the unit.
	 */
	public static ValueField<UnitDouble> udFld(double value, Unit unit) {
		return udFld(value, unit, new FixedUnit(unit));
	}

	/**
	 * A field of values with units of the unit type, of any value; it starts
	 * at the value in the unit.
	 */
	public static ValueField<UnitDouble> udFld(double value, Unit valueUnit, IUnitType unit) {
		return udFld(new UnitDouble(value, valueUnit), unit);
	}

	/**
	 * A field of values with units of the unit type that the check accepts;
	 * a value it refuses is refused with the check's text (its toString())
	 * as the message.
	 */
	public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<UnitDouble> check, IUnitType unit) {
		return new ValueField<UnitDouble>(new UnitDoubleFormat(unit), check, value);
	}

	/** A field of numbers in the range; it starts at the number of the range nearest 0. */
	public static ValueField<Double> doubleFld(DoubleVR range) {
		return doubleFld(range.clampValue(0.0), range);
	}

	/**
	 * The format the field shows and reads its values with (e.g. to give a
	 * value a text of its own with {@link AFormat#alias}).
	 */
	@SuppressWarnings("unchecked")
	public static <T> AFormat<T> getFormat(ValueField<T> fld) {
		guiFormattedFld.Formatter<T> fmt = (guiFormattedFld.Formatter<T>) fld.getFormatterFactory().getFormatter(fld);
		return (AFormat<T>) fmt.getFormat();
	}

	/** A unit type always shown in one unit. */
	private static final class FixedUnit implements IUnitType {
		private final Unit d_unit;

		FixedUnit(Unit unit) {
			d_unit = unit;
		}

		@Override
		public Unit getUnit() {
			return d_unit;
		}

		@Override
		public void addObserver(IObserver observer, boolean performInitialNotify) {
			if (performInitialNotify)
				observer.update(this, null);
		}

		@Override
		public void deleteObserver(IObserver observer) {
		}
	}
}
