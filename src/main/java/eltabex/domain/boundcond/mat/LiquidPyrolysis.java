package eltabex.domain.boundcond.mat;

import java.util.Collections;
import java.util.List;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The evaporation of a liquid material: it boils at BOILING_TEMPERATURE,
 * taking the heat of vaporization (HEAT_OF_REACTION), and its vapor is the
 * species yielded (SPEC_ID, NU_SPEC), which may burn with the given heat of
 * combustion (HEAT_OF_COMBUSTION). Immutable; its byproducts follow the
 * replacement of their species.
 */
public class LiquidPyrolysis implements IPyrolysis {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_boilingTemp;
	private final UnitDouble d_heatOfVaporization;
	private final UnitDouble d_heatOfCombustion;
	private final ReacByproducts d_byproducts;
	/** INITIAL_VAPOR_FLUX of models before version 60; null since. */
	public final UnitDouble d_iniVaporFlux = null;

	/**
	 * @param boilingTemp BOILING_TEMPERATURE
	 * @param heatOfVaporization HEAT_OF_REACTION (kJ/kg)
	 * @param heatOfCombustion HEAT_OF_COMBUSTION; null for the reaction's
	 * @param byproducts the vapor species; null for none
	 */
	public LiquidPyrolysis(UnitDouble boilingTemp, UnitDouble heatOfVaporization, UnitDouble heatOfCombustion,
			ReacByproducts byproducts) {
		// Both are required because equals and hashCode call them without null checks.
		if (boilingTemp == null || heatOfVaporization == null)
			throw new IllegalArgumentException("A liquid needs a boiling temperature and a heat of vaporization");
		d_boilingTemp = boilingTemp;
		d_heatOfVaporization = heatOfVaporization;
		d_heatOfCombustion = heatOfCombustion;
		// A null vapor becomes an empty yield, so getVapor and getByproducts never return null and
		// equals can compare it directly.
		d_byproducts = byproducts == null ? new ReacByproducts() : byproducts;
	}

	/** BOILING_TEMPERATURE. */
	public UnitDouble getBoilingTemp() {
		return d_boilingTemp;
	}

	/** HEAT_OF_REACTION: the heat of vaporization (kJ/kg). */
	public UnitDouble getHeatOfVaporization() {
		return d_heatOfVaporization;
	}

	/** HEAT_OF_COMBUSTION; null for the reaction's. */
	public UnitDouble getHeatOfCombustion() {
		return d_heatOfCombustion;
	}

	/** The vapor species (SPEC_ID, NU_SPEC); never null. */
	public ReacByproducts getVapor() {
		return d_byproducts;
	}

	@Override
	public List<ReacByproducts> getByproducts() {
		// A liquid has exactly one reaction, its evaporation, so the list always has one element
		// and cannot be modified.
		return Collections.singletonList(d_byproducts);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof LiquidPyrolysis))
			return false;
		LiquidPyrolysis other = (LiquidPyrolysis) o;
		// Only the heat of combustion may be null, so only it needs the null-tolerant comparison;
		// the constructor guarantees the others.
		return d_boilingTemp.equals(other.d_boilingTemp) && d_heatOfVaporization.equals(other.d_heatOfVaporization)
				&& theUtil.equal(d_heatOfCombustion, other.d_heatOfCombustion)
				&& d_byproducts.equals(other.d_byproducts);
	}

	@Override
	public int hashCode() {
		int h = d_boilingTemp.hashCode() * 31 + d_heatOfVaporization.hashCode();
		// Combines the same four fields that equals compares, keeping the two consistent.
		return (h * 31 + theUtil.hashCode(d_heatOfCombustion)) * 31 + d_byproducts.hashCode();
	}
}
