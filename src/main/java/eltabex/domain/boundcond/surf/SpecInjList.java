package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * The species a surface injects into the flow (SURF's SPEC_ID with
 * MASS_FRACTION or MASS_FLUX): for each species, its mass fraction in the
 * gas leaving the surface, or its mass flux. The list follows the replacement
 * of its species; otherwise it doesn't change.
 */
public class SpecInjList implements Serializable, IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** How the amounts are given. */
	public static enum InjType {
		/** Mass fractions of the gas leaving the surface (MASS_FRACTION, dimensionless). */
		MASS_FRACTION,
		/** Mass fluxes out of the surface (MASS_FLUX, kg/m&sup2;/s). */
		MASS_FLUX
	}

	/** One species injected, and its amount. Immutable. */
	public static class Injection implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ExSpec species;
		/** The mass fraction (dimensionless) or mass flux, as the list's type says. */
		public final UnitDouble amount;

		public Injection(ExSpec species, UnitDouble amount) {
			if (species == null || amount == null)
				throw new IllegalArgumentException("An injection needs a species and an amount");
			this.species = species;
			this.amount = amount;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Injection))
				return false;
			Injection other = (Injection) o;
			return species.equals(other.species) && amount.equals(other.amount);
		}

		@Override
		public int hashCode() {
			return 31 * species.hashCode() + amount.hashCode();
		}

		@Override
		public String toString() {
			return species.getName() + "=" + amount;
		}
	}

	/** How the amounts are given. */
	public final InjType injType;
	private List<Injection> d_injections;

	/** No species injected. */
	public SpecInjList() {
		// The default empty list is MASS_FRACTION. Since empty lists compare equal whatever their
		// type, the type chosen here doesn't affect equality.
		this(InjType.MASS_FRACTION, Collections.<Injection> emptyList());
	}

	/**
	 * @throws IllegalArgumentException when an amount isn't of the type's unit
	 *         (no unit for mass fractions, a mass flux for mass fluxes), or a
	 *         species is given twice
	 */
	public SpecInjList(InjType type, List<Injection> injections) {
		// Only the unit of this zero value is used: each amount must be compatible with it.
		UnitDouble unitOf = type == InjType.MASS_FRACTION ? SIUS.newud(0, 18) : SIUS.newud(0, 45);
		// Duplicates are found with ExSpec.equals; for example, [A, B, A] fails at the third
		// entry.
		List<ExSpec> seen = new ArrayList<ExSpec>();
		for (Injection inj : injections) {
			// Only the unit is checked, not the range of the amount.
			if (!inj.amount.isCompatible(unitOf.getUnit()))
				throw new IllegalArgumentException(inj + " is not a " + type);
			if (seen.contains(inj.species))
				throw new IllegalArgumentException(inj.species.getName() + " is injected twice");
			seen.add(inj.species);
		}
		injType = type;
		// The list is copied, so later changes to the caller's list don't reach this one; the
		// stored view cannot be modified.
		d_injections = Collections.unmodifiableList(new ArrayList<Injection>(injections));
	}

	/** The species injected, in order. */
	public List<Injection> getInjections() {
		return d_injections;
	}

	/** Whether no species is injected. */
	public boolean isEmpty() {
		return d_injections.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SpecInjList))
			return false;
		SpecInjList other = (SpecInjList) o;
		// without injections the type says nothing
		if (isEmpty() && other.isEmpty())
			return true;
		return injType == other.injType && d_injections.equals(other.d_injections);
	}

	@Override
	public int hashCode() {
		return isEmpty() ? 0 : 31 * injType.hashCode() + d_injections.hashCode();
	}

	@Override
	public String toString() {
		return injType + d_injections.toString();
	}

	//
	// The species as dependencies: a removed species is no longer injected
	//

	@Override
	public void takeDepSnapshot(DepList list) {
		for (Injection inj : d_injections)
			list.add(DLink.WEAK, inj.species);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
		if (dep instanceof ExSpec) {
			// Every species already injected, other than dep itself, is removed. Taking one of
			// them as the replacement would inject it twice, which the constructor forbids.
			Util.keepIfNullOr(candidates, ExSpec.class);
			// a species already injected can't take the place of another
			for (Injection inj : d_injections)
				if (inj.species != dep)
					candidates.remove(inj.species);
		}
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		// A null replacement drops the injection. Otherwise the new species takes over the amount
		// and the position. Species are matched by identity.
		List<Injection> replaced = new ArrayList<Injection>();
		boolean found = false;
		for (Injection inj : d_injections) {
			if (inj.species == dep) {
				found = true;
				// No duplicate check is made here. Only the Injection constructor runs, and it
				// checks for null alone.
				if (replacement != null)
					replaced.add(new Injection((ExSpec) replacement, inj.amount));
			} else {
				replaced.add(inj);
			}
		}
		// An injection can't hold a null species, so a null dependency always ends here.
		if (!found)
			return EmptyTask.INSTANCE;
		// When every injection is dropped, the list becomes empty but keeps its type. It then
		// equals any empty list.
		return new AReplaceRefTask<List<Injection>>(d_injections, Collections.unmodifiableList(replaced)) {
			@Override
			protected void set(List<Injection> value) {
				d_injections = value;
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		return EmptyTask.INSTANCE;
	}
}
