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

	/** The same amount in another unit. */
	public UnitDouble convert(Unit unit) {
		return new UnitDouble(getValue(unit), unit);
	}

	/** The opposite amount. */
	public UnitDouble negate() {
		return new UnitDouble(-d_value, d_unit);
	}

	/** Whether this amount exceeds the other by more than the tolerance (in this unit). */
	public boolean gt(UnitDouble other, double tol) {
		return d_value - other.getValue(d_unit) > tol;
	}

	public boolean isCompatible(Unit unit) {
		return d_unit.isCompatible(unit);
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
