// Stand-in for the old JScience API class org.jscience.physics.units.NonSI:
// units outside SI, taken from JScience 4.3.1's javax.measure.unit.NonSI.
package org.jscience.physics.units;

public final class NonSI {
	private NonSI() {
	}

	public static final Unit MINUTE = new Unit(javax.measure.unit.NonSI.MINUTE);
	public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT);
	public static final Unit PERCENT = new Unit(javax.measure.unit.NonSI.PERCENT);
	public static final Unit ATMOSPHERE = new Unit(javax.measure.unit.NonSI.ATMOSPHERE);
	public static final Unit BAR = new Unit(javax.measure.unit.NonSI.BAR);
	public static final Unit DEGREE_ANGLE = new Unit(javax.measure.unit.NonSI.DEGREE_ANGLE);
}
