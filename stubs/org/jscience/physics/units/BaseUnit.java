// Stand-in for the old JScience API class org.jscience.physics.units.BaseUnit:
// one of the SI base units, handed to JScience 4.3.1's javax.measure.unit.BaseUnit.
package org.jscience.physics.units;

public class BaseUnit<Q> extends Unit<Q> {
	private static final long serialVersionUID = 1L;

	BaseUnit(javax.measure.unit.BaseUnit<?> unit) {
		super(unit);
	}
}
