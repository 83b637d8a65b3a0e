package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A gas species that the model adds to FDS's background (FDS's SPEC
 * record): one of FDS's predefined species (see {@link ExSpecList#PREDEFINED})
 * or one the user defines. Its name is its FDS ID.
 */
public class ExSpec extends NamedPyroObject
		implements Comparable<ExSpec>, ICustomFDSPropsContainer, IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** {@link #getType()}: a species of FDS's database, written by its ID alone. */
	public static final int TYPE_PREDEFINED = 0;
	/** {@link #getType()}: a primitive species the user defines (FORMULA or MW, and its properties). */
	public static final int TYPE_PRIMITIVE = 1;
	/** {@link #getType()}: a lumped species, a mix of species by mass fraction (SPEC_ID, MASS_FRACTION). */
	public static final int TYPE_MASS_MIXTURE = 2;
	/** {@link #getType()}: a lumped species, a mix of species by volume fraction (SPEC_ID, VOLUME_FRACTION). */
	public static final int TYPE_VOLUME_MIXTURE = 3;
	/**
	 * {@link #getType()}: a species FDS defines itself (the lumped air, fuel and
	 * products of a simple-chemistry reaction), never written.
	 */
	public static final int TYPE_IMPLICIT = 4;

	/** {@link #getWtType()}: FDS knows the species' molecular weight (a predefined species). */
	public static final int WT_NONE = 0;
	/** {@link #getWtType()}: the molecular weight is given (MW). */
	public static final int WT_MW = 1;
	/** {@link #getWtType()}: the chemical formula is given (FORMULA). */
	public static final int WT_FORMULA = 2;

	/**
	 * One of the TYPE_ constants. The constructor and setType keep it in range.
	 */
	private int d_type;
	private String d_fyi = "";
	private double d_massFrac0;
	private int d_wtType = WT_NONE;
	private String d_formula = "";
	/**
	 * Null until setMolecularWeight is called. Setting a formula later leaves it in place; only
	 * d_wtType says which one counts.
	 */
	private UnitDouble d_mw;
	private PrimitiveParams d_primParams = new PrimitiveParams();
	/**
	 * The keys are other species, never this one, and each value is a fraction above 0;
	 * setComposition checks both. It is empty unless this is a lumped species.
	 */
	private Map<ExSpec, Double> d_composition = new LinkedHashMap<ExSpec, Double>();
	/** Never null: EMPTY or the props. */
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/** A species of the given FDS ID from FDS's database. */
	ExSpec(String name) {
		this(name, TYPE_PREDEFINED);
	}

	/**
	 * A species of the given FDS ID and type (one of the TYPE_ constants), not
	 * in the initial mixture, with no properties given.
	 */
	public ExSpec(String name, int type) {
		super(name);
		// The range check relies on the TYPE_ constants running from 0 to 4 without gaps. A new
		// type past TYPE_IMPLICIT needs this bound and the one in setType moved.
		if (type < TYPE_PREDEFINED || type > TYPE_IMPLICIT)
			throw new IllegalArgumentException("No species type " + type);
		d_type = type;
	}

	/** A new species defined like the given one (e.g. a predefined species). */
	public ExSpec(ExSpec def) {
		// The parameters get their own copy and the composition map is copied, but the component
		// species and the molecular weight are the same instances. The custom props are immutable,
		// so sharing them is fine.
		this(def.getName(), def.d_type);
		d_fyi = def.d_fyi;
		d_massFrac0 = def.d_massFrac0;
		d_wtType = def.d_wtType;
		d_formula = def.d_formula;
		d_mw = def.d_mw;
		d_primParams = def.d_primParams.clone();
		d_composition = new LinkedHashMap<ExSpec, Double>(def.d_composition);
		d_customFDSProps = def.d_customFDSProps;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields that an older save lacks come back null, because field initializers don't run on
		// deserialization. The checks below restore the never-null values that the getters
		// promise.
		in.defaultReadObject();
		if (d_customFDSProps == null)
			d_customFDSProps = CustomFDSProps.EMPTY;
		if (d_primParams == null)
			d_primParams = new PrimitiveParams();
		if (d_composition == null)
			d_composition = new LinkedHashMap<ExSpec, Double>();
	}

	/** A copy with its own properties and composition. */
	@Override
	public ExSpec clone() {
		// super.clone is shallow. Without these two lines, the copy and the original would share
		// one parameter object and one composition map, so editing either would change both.
		ExSpec copy = (ExSpec) super.clone();
		copy.d_primParams = d_primParams.clone();
		copy.d_composition = new LinkedHashMap<ExSpec, Double>(d_composition);
		return copy;
	}

	/** What kind of species this is: one of the TYPE_ constants. */
	public int getType() {
		return d_type;
	}

	private boolean isMixture() {
		return d_type == TYPE_MASS_MIXTURE || d_type == TYPE_VOLUME_MIXTURE;
	}

	/** A note on the species (FYI); never null. */
	public String getFYI() {
		return d_fyi;
	}

	public void setFYI(String fyi) {
		// A null note is stored as "", so getFYI never returns null.
		d_fyi = fyi == null ? "" : fyi;
		changedEvt();
	}

	/** The mass fraction of the species in the initial and ambient mixture (MASS_FRACTION_0). */
	public double getMassFrac0() {
		return d_massFrac0;
	}

	public void setMassFrac0(double massFrac0) {
		// The negated form also rejects NaN, which fails both comparisons. 0 and 1 are accepted.
		if (!(massFrac0 >= 0 && massFrac0 <= 1))
			throw new IllegalArgumentException("Bad mass fraction " + massFrac0);
		d_massFrac0 = massFrac0;
		changedEvt();
	}

	/** How the weight of a primitive species is given: one of the WT_ constants. */
	public int getWtType() {
		return d_wtType;
	}

	/** The chemical formula (FORMULA), when the weight is given so; never null. */
	public String getChemFormula() {
		return d_formula;
	}

	/** The molecular weight (MW), when the weight is given so. */
	public UnitDouble getMolecularWeight() {
		return d_mw;
	}

	/** Gives the weight of the species by its chemical formula (FORMULA), e.g. "C3H8". */
	public void setChemFormula(String formula) {
		if (formula == null || formula.trim().isEmpty())
			throw new IllegalArgumentException("A formula is needed");
		// Switching to a formula leaves d_mw as it was. Only the weight type decides which of the
		// two is used.
		d_wtType = WT_FORMULA;
		d_formula = formula.trim();
		changedEvt();
	}

	/** Gives the weight of the species by its molecular weight (MW). */
	public void setMolecularWeight(UnitDouble mw) {
		// Rejects null, zero, negative and NaN weights.
		if (mw == null || !(mw.getValueNoUnit() > 0))
			throw new IllegalArgumentException("Bad molecular weight " + mw);
		d_wtType = WT_MW;
		d_mw = mw;
		changedEvt();
	}

	/** The properties of a primitive species; never null. Change them through {@link #setPrimParams}. */
	public PrimitiveParams getPrimParams() {
		return d_primParams;
	}

	public void setPrimParams(PrimitiveParams params) {
		// Stored as a clone, so the caller can keep changing its own object without changing this
		// species. A null argument throws.
		d_primParams = params.clone();
		changedEvt();
	}

	/**
	 * The species of a lumped species and their mass or volume fractions
	 * (SPEC_ID with MASS_FRACTION or VOLUME_FRACTION), in order; empty for
	 * other species.
	 */
	public Map<ExSpec, Double> getComposition() {
		return d_composition;
	}

	/** Makes the species one of another type (one of the TYPE_ constants). */
	public void setType(int type) {
		if (type < TYPE_PREDEFINED || type > TYPE_IMPLICIT)
			throw new IllegalArgumentException("No species type " + type);
		d_type = type;
		changedEvt();
	}

	/**
	 * Gives the species its type (one of the TYPE_ constants) and composition
	 * (empty unless a lumped species).
	 */
	public void setComposition(int type, Map<ExSpec, Double> composition) {
		// The type is set first so that isMixture below tests the new type.
		setType(type);
		// A species that isn't lumped may only be given an empty composition. Its map is then
		// cleared without a second change event.
		if (isMixture())
			setComposition(composition);
		else if (!composition.isEmpty())
			throw new IllegalArgumentException(getName() + " is not a lumped species");
		else
			d_composition = new LinkedHashMap<ExSpec, Double>();
	}

	/** @throws IllegalStateException when this is not a lumped species */
	public void setComposition(Map<ExSpec, Double> composition) {
		if (!isMixture())
			throw new IllegalStateException(getName() + " is not a lumped species");
		// All components are checked before anything changes, so a bad map leaves the old
		// composition. The fractions don't have to add up to 1.
		for (Map.Entry<ExSpec, Double> e : composition.entrySet())
			if (e.getKey() == null || e.getKey() == this || e.getValue() == null || !(e.getValue() > 0))
				throw new IllegalArgumentException("Bad component " + e);
		// Copied, so later changes to the caller's map don't reach this species.
		d_composition = new LinkedHashMap<ExSpec, Double>(composition);
		changedEvt();
	}

	/**
	 * Orders species as FDS needs them defined: the species that lumped
	 * species are made of before the lumped species; by name within each.
	 */
	@Override
	public int compareTo(ExSpec other) {
		// Boolean.compare puts false first, so any species that isn't lumped precedes every lumped
		// one. For example, a lumped "A" sorts after a primitive "Z". Names compare
		// case-sensitively.
		int c = Boolean.compare(isMixture(), other.isMixture());
		return c != 0 ? c : getName().compareTo(other.getName());
	}

	//
	// Custom FDS props
	//

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		// This species has a single record type. The type argument of the get and set methods
		// below is ignored.
		types.add("SPEC");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		// A null argument is stored as EMPTY, so the field is never null.
		d_customFDSProps = props == null ? CustomFDSProps.EMPTY : props;
		changedEvt();
	}

	//
	// Dependencies: the species a lumped species is made of; a removed one
	// leaves the mix
	//

	@Override
	public void takeDepSnapshot(DepList list) {
		// Each component is a required dependency of the lumped species.
		list.add(DLink.REQUIRED, d_composition.keySet());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
		if (dep instanceof ExSpec) {
			Util.keepIfNullOr(candidates, ExSpec.class);
			// A lumped species may not stand in for one of its own components, just as
			// setComposition refuses it as a component.
			candidates.remove(this);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		boolean found = false;
		Map<ExSpec, Double> replaced = new LinkedHashMap<ExSpec, Double>();
		for (Map.Entry<ExSpec, Double> e : d_composition.entrySet()) {
			// The new map keeps the components in their order. merge adds fractions together when
			// the replacement is already a component: {A 0.3, B 0.7} with A replaced by B gives {B
			// 1.0}.
			if (e.getKey() != dep)
				replaced.merge(e.getKey(), e.getValue(), Double::sum);
			else {
				found = true;
				// With no replacement, the component and its fraction are dropped and the others
				// aren't rescaled: removing A from {A 0.3, B 0.7} leaves {B 0.7}.
				if (replacement != null)
					replaced.merge((ExSpec) replacement, e.getValue(), Double::sum);
			}
		}
		// The species isn't a component, so there is nothing to replace.
		if (!found)
			return EmptyTask.INSTANCE;
		// The whole map is swapped rather than edited in place, so the old map handed to the task
		// stays as it was.
		return new AReplaceRefTask<Map<ExSpec, Double>>(d_composition, replaced) {
			@Override
			protected void set(Map<ExSpec, Double> value) {
				d_composition = value;
				changedEvt();
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		// Edits to a component never change the lumped species.
		return EmptyTask.INSTANCE;
	}

	/**
	 * The properties of a primitive species that the user gives (FDS knows
	 * them for its predefined species): transport and thermal properties, as
	 * constants or ramps over temperature, and those of a liquid or an
	 * aerosol. A property not given (null) is FDS's.
	 */
	public static class PrimitiveParams implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		private Variant d_diffusivity;
		private Variant d_viscosity;
		private Double d_sigmaLJ;
		private Double d_epsilonKLJ;
		private String d_radCalSurrogate = "";
		private boolean d_aerosol;
		private UnitDouble d_densitySolid;
		private UnitDouble d_conductivitySolid;
		private UnitDouble d_meanDiameter;
		private Variant d_specHeat;
		private UnitDouble d_refTemp;
		private Variant d_refEnthalpy;
		private Variant d_densityLiquid;
		private Variant d_specHeatLiquid;
		private Variant d_vapTemp;
		private Variant d_meltTemp;
		private Variant d_hoVaporization;
		private Variant d_eoFormation;
		private Variant d_hvRefTemp;

		/** No property given. */
		public PrimitiveParams() {
		}

		@Override
		public PrimitiveParams clone() {
			try {
				// Shallow: copies share their Variant and UnitDouble values. Every setter here
				// replaces a field rather than changing the value, so the copies still move apart
				// on the first set.
				return (PrimitiveParams) super.clone();
			} catch (CloneNotSupportedException e) {
				// This class implements Cloneable, so this cannot happen.
				throw new AssertionError(e);
			}
		}

		private static boolean isSet(Variant v) {
			// A Variant counts as given only when it is present and not its default.
			return v != null && !v.isDefault();
		}

		/** DIFFUSIVITY (m&sup2;/s) or RAMP_D. */
		public boolean isDiffusivitySet() {
			return isSet(d_diffusivity);
		}

		public Variant getDiffusivity() {
			return d_diffusivity;
		}

		public void setDiffusivity(Variant v) {
			d_diffusivity = v;
		}

		/** VISCOSITY (kg/(m&middot;s)) or RAMP_MU. */
		public boolean isViscositySet() {
			return isSet(d_viscosity);
		}

		public Variant getViscosity() {
			return d_viscosity;
		}

		public void setViscosity(Variant v) {
			d_viscosity = v;
		}

		/** The Lennard-Jones length (SIGMALJ, &Aring;). */
		public boolean isSigmaLJSet() {
			// These plain numbers count as given whenever they are non-null.
			return d_sigmaLJ != null;
		}

		public Double getSigmaLJ() {
			return d_sigmaLJ;
		}

		/** @param set whether the length is given (else FDS's is used) */
		public void setSigmaLJ(double sigma, boolean set) {
			// With set false, the value passed is dropped, so null means FDS's value.
			d_sigmaLJ = set ? sigma : null;
		}

		/** The Lennard-Jones energy over Boltzmann's constant (EPSILONKLJ, K). */
		public boolean isEpsilonKLJSet() {
			return d_epsilonKLJ != null;
		}

		public Double getEpsilonKLJ() {
			return d_epsilonKLJ;
		}

		/** @param set whether the energy is given (else FDS's is used) */
		public void setEpsilonKLJ(double epsilon, boolean set) {
			d_epsilonKLJ = set ? epsilon : null;
		}

		/** The species whose radiative properties are used (RADCAL_ID); empty for none. */
		public String getRadCalSurrogate() {
			return d_radCalSurrogate;
		}

		public void setRadCalSurrogate(String id) {
			// A null id is stored as "" and any other id is trimmed.
			d_radCalSurrogate = id == null ? "" : id.trim();
		}

		/** Whether the species is an aerosol that may deposit (AEROSOL). */
		public boolean isAerosol() {
			return d_aerosol;
		}

		/** DENSITY_SOLID of an aerosol. */
		public UnitDouble getDensitySolid() {
			return d_densitySolid;
		}

		/** CONDUCTIVITY_SOLID of an aerosol. */
		public UnitDouble getConductivitySolid() {
			return d_conductivitySolid;
		}

		/** MEAN_DIAMETER of an aerosol. */
		public UnitDouble getMeanDiameter() {
			return d_meanDiameter;
		}

		public void setDensitySolid(UnitDouble rho) {
			d_densitySolid = rho;
		}

		public void setConductivitySolid(UnitDouble k) {
			d_conductivitySolid = k;
		}

		public void setMeanDiameter(UnitDouble d) {
			d_meanDiameter = d;
		}

		/**
		 * Makes the species an aerosol, or not (the properties are then
		 * forgotten). A null property is FDS's.
		 */
		public void setAerosol(boolean aerosol, UnitDouble densitySolid, UnitDouble conductivitySolid,
				UnitDouble meanDiameter) {
			d_aerosol = aerosol;
			// Turning the aerosol off clears all three properties, so none of them is kept for a
			// species that isn't an aerosol.
			d_densitySolid = aerosol ? densitySolid : null;
			d_conductivitySolid = aerosol ? conductivitySolid : null;
			d_meanDiameter = aerosol ? meanDiameter : null;
		}

		/** SPECIFIC_HEAT (kJ/(kg&middot;K)) or RAMP_CP. */
		public boolean isSpecHeatSet() {
			return isSet(d_specHeat);
		}

		public Variant getSpecHeat() {
			return d_specHeat;
		}

		public void setSpecHeat(Variant v) {
			d_specHeat = v;
		}

		/** REFERENCE_TEMPERATURE of the enthalpy. */
		public boolean isRefTempSet() {
			return d_refTemp != null;
		}

		public UnitDouble getRefTemp() {
			return d_refTemp;
		}

		/** @param set whether the temperature is given (else FDS's is used) */
		public void setRefTemp(UnitDouble t, boolean set) {
			d_refTemp = set ? t : null;
		}

		/** REFERENCE_ENTHALPY (kJ/kg): a constant. */
		public boolean isRefEnthalpySet() {
			return isSet(d_refEnthalpy);
		}

		public Variant getRefEnthalpy() {
			return d_refEnthalpy;
		}

		public void setRefEnthalpy(UnitDouble h) {
			// The value is wrapped as a constant Variant; null clears it. The liquid and phase
			// setters below follow the same rule.
			d_refEnthalpy = h == null ? null : Variant.constant(h);
		}

		/** DENSITY_LIQUID: a constant. */
		public boolean isDensityLiquidSet() {
			return isSet(d_densityLiquid);
		}

		public Variant getDensityLiquid() {
			return d_densityLiquid;
		}

		public void setDensityLiquid(UnitDouble rho) {
			d_densityLiquid = rho == null ? null : Variant.constant(rho);
		}

		/** SPECIFIC_HEAT_LIQUID or RAMP_CP_L. */
		public boolean isSpecHeatLiquidSet() {
			return isSet(d_specHeatLiquid);
		}

		public Variant getSpecHeatLiquid() {
			return d_specHeatLiquid;
		}

		public void setSpecHeatLiquid(Variant v) {
			d_specHeatLiquid = v;
		}

		/** VAPORIZATION_TEMPERATURE: a constant. */
		public boolean isVapTempSet() {
			return isSet(d_vapTemp);
		}

		public Variant getVapTemp() {
			return d_vapTemp;
		}

		public void setVapTemp(UnitDouble t) {
			d_vapTemp = t == null ? null : Variant.constant(t);
		}

		/** MELTING_TEMPERATURE: a constant. */
		public boolean isMeltingTempSet() {
			return isSet(d_meltTemp);
		}

		public Variant getMeltTemp() {
			return d_meltTemp;
		}

		public void setMeltingTemp(UnitDouble t) {
			d_meltTemp = t == null ? null : Variant.constant(t);
		}

		/** HEAT_OF_VAPORIZATION (kJ/kg): a constant. */
		public boolean isHoVaporizationSet() {
			return isSet(d_hoVaporization);
		}

		public Variant getHoVaporization() {
			return d_hoVaporization;
		}

		public void setHoVaporization(UnitDouble h) {
			d_hoVaporization = h == null ? null : Variant.constant(h);
		}

		/** ENTHALPY_OF_FORMATION (kJ/mol): a constant. */
		public boolean isEoFormationSet() {
			return isSet(d_eoFormation);
		}

		public Variant getEoFormation() {
			return d_eoFormation;
		}

		public void setEoFormation(UnitDouble h) {
			d_eoFormation = h == null ? null : Variant.constant(h);
		}

		/** H_V_REFERENCE_TEMPERATURE: a constant. */
		public boolean isHVRefTempSet() {
			return isSet(d_hvRefTemp);
		}

		public Variant getHVRefTemp() {
			return d_hvRefTemp;
		}

		public void setHVRefTemp(UnitDouble t) {
			d_hvRefTemp = t == null ? null : Variant.constant(t);
		}
	}
}
