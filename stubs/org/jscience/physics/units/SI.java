// Stand-in for the old JScience API class org.jscience.physics.units.SI:
// the SI units, taken from JScience 4.3.1's javax.measure.unit.SI.
package org.jscience.physics.units;

public final class SI {
	private SI() {
	}

	public static final BaseUnit METER = new BaseUnit((javax.measure.unit.BaseUnit<?>) javax.measure.unit.SI.METER);
}
