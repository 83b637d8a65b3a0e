// Stand-in for the old JScience API class org.jscience.physics.units.SI:
// the SI units, taken from JScience 4.3.1's javax.measure.unit.SI.
package org.jscience.physics.units;

public final class SI {
	private SI() {
	}

	public static final BaseUnit METER = new BaseUnit((javax.measure.unit.BaseUnit<?>) javax.measure.unit.SI.METER);
	public static final BaseUnit KILOGRAM = new BaseUnit(javax.measure.unit.SI.KILOGRAM);
	public static final BaseUnit SECOND = new BaseUnit((javax.measure.unit.BaseUnit<?>) javax.measure.unit.SI.SECOND);
	public static final BaseUnit KELVIN = new BaseUnit((javax.measure.unit.BaseUnit<?>) javax.measure.unit.SI.KELVIN);
	public static final BaseUnit MOLE = new BaseUnit((javax.measure.unit.BaseUnit<?>) javax.measure.unit.SI.MOLE);
	public static final Unit GRAM = new Unit(javax.measure.unit.SI.GRAM);
	public static final Unit PASCAL = new Unit(javax.measure.unit.SI.PASCAL);
	public static final Unit JOULE = new Unit(javax.measure.unit.SI.JOULE);
	public static final Unit WATT = new Unit(javax.measure.unit.SI.WATT);
	public static final Unit CELSIUS = new Unit(javax.measure.unit.SI.CELSIUS);

	/** The unit a thousand times the given one (e.g. kW from W). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Unit KILO(Unit unit) {
		return new Unit(javax.measure.unit.SI.KILO((javax.measure.unit.Unit) unit.measureUnit()));
	}
}
