package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.variant.Variant;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A solid or liquid material that layered surfaces are made of (FDS's MATL
 * record): its thermal properties, its radiative properties and how it
 * reacts when heated. Conductivity and specific heat are constants or ramps
 * over temperature (RAMP_K, RAMP_C_S).
 */
public class Material extends NamedPyroObject implements ICustomFDSPropsContainer, IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** The unit of conductivities: W/(m&middot;K). */
	private static final Unit CONDUCTIVITY_UNIT = SI.WATT.divide(SI.METER.multiply(Unit.valueOf("K")));
	/** The unit of absorption coefficients: 1/m. */
	private static final Unit ABSORPTION_UNIT = Unit.ONE.divide(SI.METER);

	private String d_fyi = "";
	private UnitDouble d_density = SIUS.newud(1000, 4);
	private Variant d_conductivity = Variant.constant(0.1, CONDUCTIVITY_UNIT);
	private Variant d_specificHeat = Variant.constant(SIUS.newud(1, 11));
	private double d_emissivity = 0.9;
	private UnitDouble d_absorptionCoef = new UnitDouble(5e4, ABSORPTION_UNIT);
	private IPyrolysis d_pyrolysis = new SolidPyrolysis();
	/** Never null: EMPTY or the props. */
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/**
	 * An inert solid of density 1000 kg/m&sup3;, conductivity 0.1 W/(m&middot;K)
	 * and specific heat 1 kJ/(kg&middot;K), of FDS's emissivity (0.9) and
	 * absorption coefficient (5e4 1/m).
	 */
	public Material(String name) {
		super(name);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A stream that lacks this field leaves it null; restoring EMPTY keeps the never-null rule
		// that equals and getCustomFDSProps rely on.
		if (d_customFDSProps == null)
			d_customFDSProps = CustomFDSProps.EMPTY;
	}

	@Override
	public Material clone() {
		return (Material) super.clone();
	}

	/** Equal to a material of the same name and properties. */
	@Override
	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		// The cast relies on super.equals having already rejected objects of another class.
		Material other = (Material) o;
		return d_fyi.equals(other.d_fyi) && d_density.equals(other.d_density)
				&& d_conductivity.equals(other.d_conductivity) && d_specificHeat.equals(other.d_specificHeat)
				&& Double.compare(d_emissivity, other.d_emissivity) == 0
				&& d_absorptionCoef.equals(other.d_absorptionCoef) && d_pyrolysis.equals(other.d_pyrolysis)
				&& d_customFDSProps.equals(other.d_customFDSProps);
	}

	@Override
	public int hashCode() {
		// The hash comes from the inherited part only. Equal materials must already be equal
		// there, so this stays consistent with equals, and the setters here never change the hash.
		return super.hashCode();
	}

	/** A note on the material (FYI); never null. */
	public String getFYI() {
		return d_fyi;
	}

	public void setFYI(String fyi) {
		// Null is stored as an empty string so equals can call d_fyi.equals directly.
		d_fyi = fyi == null ? "" : fyi;
		changedEvt();
	}

	/** DENSITY. */
	public UnitDouble getDensity() {
		return d_density;
	}

	public void setDensity(UnitDouble density) {
		// Only the unit is checked, not the sign or size; the unit comes from the same kind of
		// SIUS value as the default.
		d_density = check(density, SIUS.newud(0, 4).getUnit());
		changedEvt();
	}

	/** CONDUCTIVITY (W/(m&middot;K)), or RAMP_K over temperature. */
	public Variant getConductivity() {
		return d_conductivity;
	}

	public void setConductivity(Variant k) {
		d_conductivity = check(k, CONDUCTIVITY_UNIT);
		changedEvt();
	}

	/** SPECIFIC_HEAT (kJ/(kg&middot;K)), or RAMP_C_S over temperature. */
	public Variant getSpecificHeat() {
		return d_specificHeat;
	}

	public void setSpecificHeat(Variant cp) {
		d_specificHeat = check(cp, SIUS.newud(0, 11).getUnit());
		changedEvt();
	}

	/** EMISSIVITY, between 0 and 1. */
	public double getEmissivity() {
		return d_emissivity;
	}

	public void setEmissivity(double emissivity) {
		// Written as a negation so NaN, which fails both comparisons, is rejected too; 0 and 1
		// themselves are accepted.
		if (!(emissivity >= 0 && emissivity <= 1))
			throw new IllegalArgumentException("Bad emissivity " + emissivity);
		d_emissivity = emissivity;
		// Each setter fires changedEvt only after its check passes, so a rejected value leaves the
		// material unchanged and raises no event.
		changedEvt();
	}

	/** ABSORPTION_COEFFICIENT (1/m). */
	public UnitDouble getAbsorptionCoef() {
		return d_absorptionCoef;
	}

	public void setAbsorptionCoef(UnitDouble coef) {
		d_absorptionCoef = check(coef, ABSORPTION_UNIT);
		changedEvt();
	}

	/** How the material reacts; never null. */
	public IPyrolysis getPyrolysis() {
		return d_pyrolysis;
	}

	public void setPyrolysis(IPyrolysis pyrolysis) {
		if (pyrolysis == null)
			throw new IllegalArgumentException("A material needs its pyrolysis (no reactions for an inert one)");
		d_pyrolysis = pyrolysis;
		changedEvt();
	}

	private static UnitDouble check(UnitDouble value, Unit unit) {
		if (value == null || !value.isCompatible(unit))
			throw new IllegalArgumentException("Not a value in " + unit + ": " + value);
		return value;
	}

	/** A constant must be of the unit; a ramp is over temperature. */
	private static Variant check(Variant value, Unit unit) {
		// Only a constant or a ramp is allowed. Only a constant's unit is checked; a ramp is
		// accepted as it is.
		if (value == null || !(value.isConstant() || value.isRamp()))
			throw new IllegalArgumentException("A constant or a ramp is needed: " + value);
		if (value.isConstant())
			check((UnitDouble) value.val, unit);
		return value;
	}

	//
	// Custom FDS props
	//

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("MATL");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		// The type is ignored because MATL is the only type this material offers.
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		d_customFDSProps = props == null ? CustomFDSProps.EMPTY : props;
		changedEvt();
	}

	//
	// Dependencies: the byproducts of the reactions (which refer to species
	// and residue materials)
	//

	@Override
	public void takeDepSnapshot(DepList list) {
		// The material depends on its byproduct objects, not directly on species or residues; the
		// byproducts hold those links themselves.
		list.add(DLink.REQUIRED, d_pyrolysis.getByproducts());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
	}

	/**
	 * Nothing in the material itself refers to a dependency directly, so there is nothing to
	 * replace or update here.
	 */
	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		return EmptyTask.INSTANCE;
	}
}
