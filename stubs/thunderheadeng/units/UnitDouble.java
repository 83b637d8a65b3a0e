// Stand-in for Thunderhead's shared library class thunderheadeng.units.UnitDouble:
// a number in a unit.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Global;

public class UnitDouble implements Comparable<UnitDouble>, Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** The value converted to the given unit. */
	public double getValue(Unit unit) {
		if (unit.equals(d_unit))
			return d_value;
		return d_unit.getConverterTo(unit).convert(d_value);
	}

	/** The value converted to the given unit (as getValue). */
	public double get(Unit unit) {
		return getValue(unit);
	}

	/** The number, in whatever unit the value has. */
	public double getValueNoUnit() {
		return d_value;
	}

	/** The amount given in the one unit, expressed in the other (e.g. a length in meters shown in feet). */
	public static UnitDouble from(double value, Unit unit, Unit shownIn) {
		return new UnitDouble(value, unit).convert(shownIn);
	}

	/** The same amount in another unit. */
	public UnitDouble convert(Unit unit) {
		return new UnitDouble(getValue(unit), unit);
	}

	/** The opposite amount. */
	public UnitDouble negate() {
		return new UnitDouble(-d_value, d_unit);
	}

	/** The sum, in this unit. */
	public UnitDouble add(UnitDouble other) {
		return new UnitDouble(d_value + other.getValue(d_unit), d_unit);
	}

	/** The difference this - other, in this unit. */
	public UnitDouble sub(UnitDouble other) {
		return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
	}

	/** How far apart the amounts are (never negative), in this unit. */
	public UnitDouble diff(UnitDouble other) {
		return new UnitDouble(Math.abs(d_value - other.getValue(d_unit)), d_unit);
	}

	/** Whether this amount is at least the other, less the tolerance (in this unit). */
	public boolean ge(UnitDouble other, double tol) {
		return d_value >= other.getValue(d_unit) - tol;
	}

	/** The value converted from one unit to another. */
	public static double convert(double value, Unit from, Unit to) {
		return from.equals(to) ? value : from.getConverterTo(to).convert(value);
	}

	/** Whether this amount exceeds the other by more than the tolerance (in this unit). */
	public boolean gt(UnitDouble other, double tol) {
		return d_value - other.getValue(d_unit) > tol;
	}

	/** Whether this amount falls short of the other by more than the tolerance (in this unit). */
	public boolean lt(UnitDouble other, double tol) {
		return other.getValue(d_unit) - d_value > tol;
	}

	/** Whether the amounts differ by no more than the tolerance (in this unit). */
	public boolean epsilonEquals(UnitDouble other, double tol) {
		return Math.abs(d_value - other.getValue(d_unit)) <= tol;
	}

	public boolean isCompatible(Unit unit) {
		return d_unit.isCompatible(unit);
	}

	/** Whether amounts in the one unit can be converted to the other (they measure the same kind of thing). */
	public static boolean areCompatible(Unit u1, Unit u2) {
		return u1.isCompatible(u2);
	}

	/** The same number in another unit (not a conversion). */
	public UnitDouble reinterpret(Unit unit) {
		return new UnitDouble(d_value, unit);
	}

	/** Compares the amounts, converting the other value to this unit. */
	public int compareTo(UnitDouble other) {
		return Double.compare(d_value, other.getValue(d_unit));
	}

	/** Equal when both are the same amount in the same unit. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitDouble))
			return false;
		UnitDouble other = (UnitDouble) obj;
		return d_unit.equals(other.d_unit) && Double.compare(d_value, other.d_value) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(d_value) + d_unit.hashCode();
	}

	@Override
	public String toString() {
		return Global.format(d_value, d_unit);
	}
}
