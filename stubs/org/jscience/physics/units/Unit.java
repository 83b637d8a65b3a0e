// Stand-in for the old JScience API class org.jscience.physics.units.Unit, which
// no registry serves: a thin wrapper that hands units, conversion and labels to
// JScience 4.3.1's javax.measure.unit.Unit.
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.UnitFormat;

public class Unit<Q> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The units made so far. */
	private static final Set<Unit<?>> s_instances = ConcurrentHashMap.newKeySet();

	/** The dimensionless unit. */
	public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE);

	/** The labels given with {@link #label(String)}, which units are shown with. */
	private static final Map<javax.measure.unit.Unit<?>, String> s_labels = new ConcurrentHashMap<javax.measure.unit.Unit<?>, String>();

	private final javax.measure.unit.Unit<?> d_unit;

	protected Unit(javax.measure.unit.Unit<?> unit) {
		d_unit = unit;
		s_instances.add(this);
	}

	/** The units made so far. */
	public static Collection<Unit<?>> getInstances() {
		return Collections.unmodifiableSet(s_instances);
	}

	/** The JScience 4.3.1 unit this one hands its work to. */
	javax.measure.unit.Unit<?> measureUnit() {
		return d_unit;
	}

	/**
	 * The unit of the given symbol or label, e.g. "m" or "ft".
	 *
	 * @return the unit, or null when the symbol names none
	 */
	public static Unit valueOf(String symbol) {
		for (Map.Entry<javax.measure.unit.Unit<?>, String> e : s_labels.entrySet()) {
			if (e.getValue().equals(symbol))
				return new Unit(e.getKey());
		}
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

	/** The product of this unit and the other one. */
	public Unit multiply(Unit other) {
		return new Unit(d_unit.times(other.d_unit));
	}

	/** The quotient of this unit by the other one. */
	public Unit divide(Unit other) {
		return new Unit(d_unit.divide(other.d_unit));
	}

	/** This unit raised to the power n. */
	public Unit pow(int n) {
		return new Unit(d_unit.pow(n));
	}

	/**
	 * A unit of the same dimension as this one, with its own symbol, for a
	 * quantity of a different nature (e.g. J for N·m).
	 *
	 * @throws IllegalArgumentException when the symbol already names another unit
	 */
	public Unit alternate(String symbol) {
		return new Unit(d_unit.alternate(symbol));
	}

	/**
	 * Gives this unit the label it is shown with from now on; the label can
	 * also be read back by {@link #valueOf(String)}.
	 *
	 * @return this unit
	 */
	public Unit label(String label) {
		s_labels.put(d_unit, label);
		try {
			// lets compound units show the label too, when it is a valid identifier
			UnitFormat.getInstance().label(d_unit, label);
		} catch (IllegalArgumentException e) {
			// e.g. "%/ft": kept for this unit alone
		}
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unit && d_unit.equals(((Unit) obj).d_unit);
	}

	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}

	/** The unit's label, or else its symbol. */
	@Override
	public String toString() {
		String label = s_labels.get(d_unit);
		return label != null ? label : d_unit.toString();
	}
}
