// Stand-in for the old JScience API class org.jscience.physics.units.Unit, which
// no registry serves: a thin wrapper that hands units, conversion and labels to
// JScience 4.3.1's javax.measure.unit.Unit.
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

public class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	private final javax.measure.unit.Unit<?> d_unit;

	protected Unit(javax.measure.unit.Unit<?> unit) {
		d_unit = unit;
	}

	/**
	 * The unit of the given symbol, e.g. "m" or "ft".
	 *
	 * @return the unit, or null when the symbol names none
	 */
	public static Unit valueOf(String symbol) {
		try {
			return new Unit(javax.measure.unit.Unit.valueOf(symbol));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Whether values of this unit can be converted to the other unit. */
	public boolean isCompatible(Unit other) {
		return d_unit.isCompatible(other.d_unit);
	}

	/** The converter of values in this unit to values in the other unit. */
	public UnitConverter getConverterTo(Unit other) {
		return d_unit.getConverterTo(other.d_unit);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unit && d_unit.equals(((Unit) obj).d_unit);
	}

	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}

	/** The unit's symbol. */
	@Override
	public String toString() {
		return d_unit.toString();
	}
}
