package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A reaction of a solid material (one of MATL's N_REACTIONS): how fast it
 * goes, the heat it takes (HEAT_OF_REACTION), the heat its gases give when
 * they burn (HEAT_OF_COMBUSTION) and what it yields. Immutable; its
 * byproducts follow the replacement of their species and materials.
 */
public class SolidReaction implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The rate of the reaction, per unit volume:
	 * (&rho;<sub>s,i</sub>/&rho;<sub>s0</sub>)<sup>n<sub>s</sub></sup> A
	 * exp(-E/RT<sub>s</sub>) max(0, T<sub>s</sub>-T<sub>thr</sub>)<sup>n<sub>t</sub></sup>,
	 * with A and E given, or worked out by FDS from the temperature of the
	 * peak reaction rate (REFERENCE_TEMPERATURE, PYROLYSIS_RANGE,
	 * HEATING_RATE). Immutable.
	 */
	public static class Rate implements Serializable {
		private static final long serialVersionUID = 1L;

		/** How A and E are given. */
		public static interface ISpecification extends Serializable {
		}

		/** A and E given (A, E). */
		public static class AESpec implements ISpecification {
			private static final long serialVersionUID = 1L;

			/** The pre-exponential factor (A, 1/s). */
			public final UnitDouble d_a;
			/** The activation energy (E, J/mol). */
			public final UnitDouble d_e;

			/** A = 1e10 1/s, E = 1.5e5 J/mol. */
			public AESpec() {
				this(SIUS.newud(1e10, 50), SIUS.newud(1.5e5, 54));
			}

			public AESpec(UnitDouble a, UnitDouble e) {
				// Nulls are rejected here, so equals and hashCode can use both fields without
				// checks.
				if (a == null || e == null)
					throw new IllegalArgumentException("A and E must be given");
				d_a = a;
				d_e = e;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof AESpec))
					return false;
				AESpec other = (AESpec) o;
				return d_a.equals(other.d_a) && d_e.equals(other.d_e);
			}

			@Override
			public int hashCode() {
				// The 31 * a + e form depends on order, so a spec and one with A and E swapped
				// don't simply collide.
				return 31 * d_a.hashCode() + d_e.hashCode();
			}
		}

		/**
		 * A and E worked out by FDS from the temperature at which the reaction
		 * rate peaks in a test heating the sample at a given rate
		 * (REFERENCE_TEMPERATURE, PYROLYSIS_RANGE, HEATING_RATE).
		 */
		public static class RefSpec implements ISpecification {
			private static final long serialVersionUID = 1L;

			/** The temperature of the peak reaction rate (REFERENCE_TEMPERATURE). */
			public final UnitDouble d_refTemp;
			/** The width of the peak, a temperature difference (PYROLYSIS_RANGE, default 80 K). */
			public final UnitDouble d_pyrolysisRange;
			/** The heating rate of the test (HEATING_RATE, default 5 K/min). */
			public final UnitDouble d_heatingRate;

			/** A peak at 300 &deg;C, FDS's range and heating rate. */
			public RefSpec() {
				this(SIUS.newud(300, 1), SIUS.newud(80, 93), SIUS.newud(5, 74));
			}

			public RefSpec(UnitDouble refTemp, UnitDouble pyrolysisRange, UnitDouble heatingRate) {
				// All three values are required. There is no default for a missing one; the
				// no-argument constructor supplies them all.
				if (refTemp == null || pyrolysisRange == null || heatingRate == null)
					throw new IllegalArgumentException("The reference temperature, range and heating rate must be given");
				d_refTemp = refTemp;
				d_pyrolysisRange = pyrolysisRange;
				d_heatingRate = heatingRate;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof RefSpec))
					return false;
				RefSpec other = (RefSpec) o;
				return d_refTemp.equals(other.d_refTemp) && d_pyrolysisRange.equals(other.d_pyrolysisRange)
						&& d_heatingRate.equals(other.d_heatingRate);
			}

			@Override
			public int hashCode() {
				return (d_refTemp.hashCode() * 31 + d_pyrolysisRange.hashCode()) * 31 + d_heatingRate.hashCode();
			}
		}

		/** The exponent of the mass fraction (N_S, default 1). */
		public final double d_massFracExponent;
		/** The exponent of the temperature above the threshold (N_T, default 0). */
		public final double d_tempExponent;
		/** The threshold temperature (THRESHOLD_TEMPERATURE); null for none. */
		public final UnitDouble d_thresholdTemp;
		/** How A and E are given. */
		public final ISpecification d_spec;

		/** FDS's exponents, no threshold, and a peak at 300 &deg;C. */
		public Rate() {
			// With N_S = 1 and N_T = 0, the factor max(0, T-T_thr)^0 is 1. The rate then reduces
			// to (&rho;/&rho;0) A exp(-E/RT).
			this(1, 0, null, new RefSpec());
		}

		public Rate(double massFracExponent, double tempExponent, UnitDouble thresholdTemp, ISpecification spec) {
			// Only the spec is required. The threshold may be null (none). The exponents are not
			// range-checked, so negative or NaN values pass.
			if (spec == null)
				throw new IllegalArgumentException("A rate needs A and E or a reference temperature");
			d_massFracExponent = massFracExponent;
			d_tempExponent = tempExponent;
			d_thresholdTemp = thresholdTemp;
			d_spec = spec;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Rate))
				return false;
			Rate other = (Rate) o;
			// Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0.
			// This agrees with Double.hashCode in hashCode.
			return Double.compare(d_massFracExponent, other.d_massFracExponent) == 0
					&& Double.compare(d_tempExponent, other.d_tempExponent) == 0
					&& theUtil.equal(d_thresholdTemp, other.d_thresholdTemp) && d_spec.equals(other.d_spec);
		}

		@Override
		public int hashCode() {
			int h = Double.hashCode(d_massFracExponent) * 31 + Double.hashCode(d_tempExponent);
			return (h * 31 + theUtil.hashCode(d_thresholdTemp)) * 31 + d_spec.hashCode();
		}
	}

	private final Rate d_rate;
	private final UnitDouble d_heatOfReaction;
	private final UnitDouble d_heatOfCombustion;
	private final ReacByproducts d_byproducts;

	/**
	 * @param rate how fast the reaction goes
	 * @param heatOfReaction the heat taken per unit mass reacting
	 *        (HEAT_OF_REACTION; negative: given)
	 * @param heatOfCombustion the heat of combustion of the gases yielded
	 *        (HEAT_OF_COMBUSTION); null for the reaction's
	 * @param byproducts what the reaction yields; null for nothing
	 */
	public SolidReaction(Rate rate, UnitDouble heatOfReaction, UnitDouble heatOfCombustion,
			ReacByproducts byproducts) {
		// The heat of combustion may be null, but the rate and heat of reaction may not. That lets
		// equals and hashCode dereference those two directly.
		if (rate == null || heatOfReaction == null)
			throw new IllegalArgumentException("A reaction needs a rate and a heat of reaction");
		d_rate = rate;
		d_heatOfReaction = heatOfReaction;
		d_heatOfCombustion = heatOfCombustion;
		// A null becomes an empty ReacByproducts, so getByproducts never returns null and equals
		// can call d_byproducts.equals without a check.
		d_byproducts = byproducts == null ? new ReacByproducts() : byproducts;
	}

	public Rate getRate() {
		return d_rate;
	}

	/** HEAT_OF_REACTION (kJ/kg). */
	public UnitDouble getHeatOfReaction() {
		return d_heatOfReaction;
	}

	/** HEAT_OF_COMBUSTION (kJ/kg); null for the reaction's. */
	public UnitDouble getHeatOfCombustion() {
		return d_heatOfCombustion;
	}

	/** What the reaction yields; never null. */
	public ReacByproducts getByproducts() {
		return d_byproducts;
	}

	@Override
	public boolean equals(Object o) {
		// This is an identity shortcut; the field comparisons below would give the same answer.
		if (o == this)
			return true;
		if (!(o instanceof SolidReaction))
			return false;
		SolidReaction other = (SolidReaction) o;
		return d_rate.equals(other.d_rate) && d_heatOfReaction.equals(other.d_heatOfReaction)
				&& theUtil.equal(d_heatOfCombustion, other.d_heatOfCombustion)
				&& d_byproducts.equals(other.d_byproducts);
	}

	@Override
	public int hashCode() {
		int h = d_rate.hashCode() * 31 + d_heatOfReaction.hashCode();
		return (h * 31 + theUtil.hashCode(d_heatOfCombustion)) * 31 + d_byproducts.hashCode();
	}
}
