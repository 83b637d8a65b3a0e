/*
 * Maps each integer unit type (as listed in UnitSystem) to the unit FDS reads it in. The table is
 * filled once in the static block. unit() looks a type up and throws on an unknown one, and newud
 * and getUnit both go through it.
 */
package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The SI unit system, in the units FDS reads its input in (temperatures in
 * &deg;C, energies in kJ, powers in kW, ...). See {@link UnitSystem} for the
 * unit types.
 */
public class SIUS extends UnitSystem {
	/** The unit of each unit type. */
	private static final Map<Integer, Unit> s_units = new HashMap<Integer, Unit>();

	static {
		// The base units are built first so the compound units below can reuse them; for example,
		// type 22 is kW divided by m squared.
		Unit m = SI.METER;
		Unit s = Unit.valueOf("s");
		Unit kg = SI.KILOGRAM;
		Unit kW = SI.KILO(SI.WATT);
		Unit kJ = SI.KILO(SI.JOULE);

		s_units.put(0, m);
		s_units.put(1, SI.CELSIUS);
		s_units.put(2, s);
		// Types 3 and 60 get labels so they show as a readable root rather than in the exponent
		// syntax the parser takes.
		s_units.put(3, Unit.valueOf("m^1:2*s^1:2").label("(m\u00b7s)^\u00bd"));
		s_units.put(4, kg.divide(m.pow(3)));
		s_units.put(5, Unit.valueOf("K/m"));
		s_units.put(6, m.divide(s.pow(2)));
		// Type 94 is out of numeric order; only the key matters to the map.
		s_units.put(94, Unit.ONE.divide(m));
		s_units.put(7, Unit.valueOf("Pa"));
		s_units.put(8, m.divide(s));
		s_units.put(9, Unit.valueOf("W").divide(m.multiply(Unit.valueOf("K"))));
		s_units.put(10, kg.divide(m.multiply(s)));
		s_units.put(11, kJ.divide(kg.multiply(Unit.valueOf("K"))));
		s_units.put(12, Unit.valueOf("bar"));
		s_units.put(13, Unit.valueOf("W").divide(m.pow(2).multiply(Unit.valueOf("K"))));
		s_units.put(14, kg.divide(m.pow(2)));
		s_units.put(15, kg);
		s_units.put(18, Unit.ONE);
		s_units.put(22, kW.divide(m.pow(2)));
		s_units.put(24, m.pow(3).divide(s));
		s_units.put(25, kW.divide(m.pow(3)));
		s_units.put(28, Unit.ONE);
		s_units.put(29, NonSI.DEGREE_ANGLE);
		s_units.put(31, Unit.valueOf("%").divide(m));
		s_units.put(38, kg.divide(s));
		s_units.put(39, Unit.valueOf("Pa"));
		s_units.put(45, kg.divide(m.pow(2).multiply(s)));
		s_units.put(46, kJ.divide(kg));
		s_units.put(48, kJ.divide(kg));
		s_units.put(50, Unit.ONE.divide(s));
		s_units.put(54, Unit.valueOf("J/mol"));
		s_units.put(60, Unit.valueOf("m^1:2/s^1:2").label("(m/s)^\u00bd"));
		s_units.put(64, Unit.valueOf("%"));
		s_units.put(73, kg.divide(m.pow(2).multiply(s)));
		s_units.put(74, Unit.valueOf("K/min"));
		s_units.put(78, kW);
		s_units.put(79, m.pow(2));
		s_units.put(92, Unit.valueOf("Pa").divide(m));
		s_units.put(93, Unit.valueOf("K"));
	}

	/**
	 * Static initialisers run in textual order, so the table is already filled when this instance
	 * is created.
	 */
	private static final SIUS s_instance = new SIUS();

	/** The SI unit system. */
	public static SIUS getInstance() {
		return s_instance;
	}

	/** The value in the SI unit of the unit type. */
	public static UnitDouble newud(double value, int unitType) {
		return new UnitDouble(value, unit(unitType));
	}

	/**
	 * An index with no entry, such as 16 or the undefined -1, throws IllegalArgumentException;
	 * UnitSystem.isValidUnit relies on this.
	 */
	public static Unit unit(int unitType) {
		Unit u = s_units.get(unitType);
		if (u == null)
			throw new IllegalArgumentException("No unit type " + unitType);
		return u;
	}

	/**
	 * Every instance answers from the same static table.
	 */
	@Override
	public Unit getUnit(int unitType) {
		return unit(unitType);
	}
}
