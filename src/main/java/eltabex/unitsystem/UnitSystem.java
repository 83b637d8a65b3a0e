package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitType;
import thunderheadeng.util.IObserver;

/**
 * A system of units: the unit in which it gives values of each unit type.
 * <p>
 * Unit types are integer indices shared by the whole program (a variant's
 * constant, a ramp's values, a property of an FDS record, ...). Those known:
 * <pre>
 *  0 length                       29 angle
 *  1 temperature                  38 mass flow rate
 *  2 time                         39 pressure (ambient, fan curves)
 *  3 response time index (RTI)    45 mass flux
 *  4 density                      46 heat of vaporization
 *  5 temperature lapse rate       48 heat of combustion
 *  6 acceleration (gravity)
 *  7 pressure (fans)              50 pre-exponential factor, rate (1/s)
 *  8 velocity                     54 activation energy
 *  9 thermal conductivity
 * 10 dynamic viscosity
 * 11 specific heat                60 conduction factor (sprinkler links)
 * 12 pressure (sprinkler supply)  64 relative humidity, percentage
 * 13 heat transfer coefficient
 * 14 mass per area
 * 15 mass
 * 31 obscuration (smoke links)
 * 18 mass fraction                73 vapor mass flux
 * 22 heat flux, HRR per area      74 heating rate
 * 24 volume flow rate             78 heat release rate
 * 25 HRR per volume               79 area
 *                                 92 force per volume (WIND FORCE_VECTOR)
 * 28 fraction (dimensionless)     93 temperature difference
 *                                 94 absorption, extinction coefficient (1/m)
 * </pre>
 */
public abstract class UnitSystem {
	/**
	 * These indices must agree with the table above and with what SIUS.unit accepts, since getUnit
	 * is called with them as they stand.
	 */
	private static final int LENGTH = 0;
	private static final int TEMPERATURE = 1;
	private static final int TIME = 2;
	private static final int RTI = 3;
	private static final int DENSITY = 4;
	private static final int VELOCITY = 8;
	private static final int ABSORPTION = 94;
	/** The index of no unit type. */
	private static final int UNDEFINED = -1;
	private static final int MASS = 15;
	private static final int FRACTION = 28;

	/** The sources of the units that values are shown in, by unit type. */
	private static final Map<Integer, IUnitType> s_sources = new HashMap<Integer, IUnitType>();

	/**
	 * The unit type as fields show it: the unit its values are shown and
	 * entered in, its unit in SI, EltaBex's unit system.
	 *
	 * @throws IllegalArgumentException when no unit type has that index
	 */
	public static synchronized IUnitType getSource(int unitType) {
		// One source per unit type, made on first request and kept for the program's life, so
		// every caller gets the same object. Being synchronized, two first requests can't make two
		// sources.
		IUnitType source = s_sources.get(unitType);
		if (source == null) {
			// SIUS.unit throws IllegalArgumentException for an unknown index before anything is
			// stored, so a bad index is never cached.
			source = new UnitSource(SIUS.unit(unitType));
			s_sources.put(unitType, source);
		}
		return source;
	}

	/**
	 * A unit type shown in one unit for good: SI is EltaBex's only unit
	 * system, so the unit never changes and observers are only told of it
	 * when they ask for a first notice.
	 */
	private static final class UnitSource implements IUnitType {
		private final Unit d_unit;

		UnitSource(Unit unit) {
			d_unit = unit;
		}

		@Override
		public Unit getUnit() {
			return d_unit;
		}

		@Override
		public void addObserver(IObserver observer, boolean performInitialNotify) {
			// No observer is kept: the unit never changes, so there is nothing to tell later, and
			// deleteObserver has nothing to remove.
			if (performInitialNotify)
				observer.update(this, null);
		}

		@Override
		public void deleteObserver(IObserver observer) {
		}
	}

	/**
	 * The unit of values of the unit type in this system.
	 *
	 * @throws IllegalArgumentException when no unit type has that index
	 */
	public abstract Unit getUnit(int unitType);

	public Unit getLengthUnit() {
		return getUnit(LENGTH);
	}

	public Unit getTimeUnit() {
		return getUnit(TIME);
	}

	public Unit getTempUnit() {
		return getUnit(TEMPERATURE);
	}

	public Unit getDensityUnit() {
		return getUnit(DENSITY);
	}

	public Unit getMass() {
		return getUnit(MASS);
	}

	/** The unit of dimensionless values (fractions, efficiencies, multipliers). */
	public Unit getUnitlessUnit() {
		return getUnit(FRACTION);
	}

	public Unit getVelocityUnit() {
		return getUnit(VELOCITY);
	}

	/** The unit of absorption coefficients (RADI KAPPA0). */
	public Unit getAbsorptionCoefficientUnit() {
		return getUnit(ABSORPTION);
	}

	/** The unit of the constant absorption coefficient KAPPA0 (as {@link #getAbsorptionCoefficientUnit()}). */
	public Unit getKappa0Unit() {
		// Delegates, so the two units can never differ.
		return getAbsorptionCoefficientUnit();
	}

	/** The index of no unit type (a value without one, e.g. a ramp's missing constant). */
	public static int getUndefinedUnit() {
		return UNDEFINED;
	}

	/** Whether the index is that of a unit type. */
	public static boolean isValidUnit(int unitType) {
		// Checked first, so -1 answers false without asking SIUS.
		if (unitType == UNDEFINED)
			return false;
		// Validity is whatever SIUS.unit accepts; the table in the class comment is not consulted.
		try {
			SIUS.unit(unitType);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The unit of the response time index of sprinkler and heat detector links. */
	public Unit getRtiUnit() {
		return getUnit(RTI);
	}
}
