package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * What a reaction of a material yields, per unit mass of the material that
 * reacts: gas species (MATL's SPEC_ID and NU_SPEC) and solid residues,
 * themselves materials (MATL_ID and NU_MATL). The yields follow the
 * replacement of their species and materials; otherwise they don't change.
 */
public class ReacByproducts implements Serializable, IDirectDependent {
	private static final long serialVersionUID = 1L;

	private Map<ExSpec, Double> d_species;
	private Map<Material, Double> d_residues;

	/** Nothing yielded. */
	public ReacByproducts() {
		this(Collections.<ExSpec, Double> emptyMap(), Collections.<Material, Double> emptyMap());
	}

	/**
	 * @param species the yield of each gas species (NU_SPEC)
	 * @param residues the yield of each residue material (NU_MATL)
	 * @throws IllegalArgumentException when a yield is negative
	 */
	public ReacByproducts(Map<ExSpec, Double> species, Map<Material, Double> residues) {
		checkYields(species);
		checkYields(residues);
		// Copies keep the caller's order (NU_SPEC, NU_MATL) and are detached from the caller's
		// maps; being unmodifiable, they can be returned by the getters as they are.
		d_species = Collections.unmodifiableMap(new LinkedHashMap<ExSpec, Double>(species));
		d_residues = Collections.unmodifiableMap(new LinkedHashMap<Material, Double>(residues));
	}

	private static void checkYields(Map<?, Double> yields) {
		for (Map.Entry<?, Double> e : yields.entrySet())
			if (e.getKey() == null || e.getValue() == null || e.getValue() < 0)
				throw new IllegalArgumentException("Bad yield " + e);
	}

	/** The yield of each gas species (NU_SPEC), in order. */
	public Map<ExSpec, Double> getSpeciesYields() {
		return d_species;
	}

	/** The yield of each residue material (NU_MATL), in order. */
	public Map<Material, Double> getResidueYields() {
		return d_residues;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ReacByproducts))
			return false;
		ReacByproducts other = (ReacByproducts) o;
		// Map equality ignores order, so the same yields listed in a different order are equal.
		return d_species.equals(other.d_species) && d_residues.equals(other.d_residues);
	}

	@Override
	public int hashCode() {
		return 31 * d_species.hashCode() + d_residues.hashCode();
	}

	@Override
	public String toString() {
		return "species " + d_species + ", residues " + d_residues;
	}

	//
	// Species and residues as dependencies: what is removed is no longer
	// yielded
	//

	@Override
	public void takeDepSnapshot(DepList list) {
		// Weak links: a removed species or material simply stops being yielded.
		list.add(DLink.WEAK, d_species.keySet());
		list.add(DLink.WEAK, d_residues.keySet());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates) {
		// Narrows the candidates by the kind of dependency, so a species and a residue material
		// are never swapped for each other.
		if (dep instanceof ExSpec)
			Util.keepIfNullOr(candidates, ExSpec.class);
		else if (dep instanceof Material)
			Util.keepIfNullOr(candidates, Material.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement) {
		// Matches by identity (==), not equals: materials equal by name and properties can still
		// be distinct objects, and only the exact one is replaced.
		if (identical(d_species.keySet(), dep)) {
			return new AReplaceRefTask<Map<ExSpec, Double>>(d_species, replace(d_species, dep, replacement)) {
				@Override
				protected void set(Map<ExSpec, Double> value) {
					// The maps cannot be modified, so a replacement swaps in a new map instead of
					// editing the old one.
					d_species = value;
				}
			};
		}
		if (identical(d_residues.keySet(), dep)) {
			return new AReplaceRefTask<Map<Material, Double>>(d_residues, replace(d_residues, dep, replacement)) {
				@Override
				protected void set(Map<Material, Double> value) {
					d_residues = value;
				}
			};
		}
		return EmptyTask.INSTANCE;
	}

	private static boolean identical(Collection<?> c, Object obj) {
		for (Object o : c)
			if (o == obj)
				return true;
		return false;
	}

	/**
	 * The yields with the object's yield given to the replacement (added to
	 * its own when it has one), or dropped for no replacement.
	 */
	@SuppressWarnings("unchecked")
	private static <K> Map<K, Double> replace(Map<K, Double> yields, Object dep, Object replacement) {
		Map<K, Double> ret = new LinkedHashMap<K, Double>();
		for (Map.Entry<K, Double> e : yields.entrySet()) {
			if (e.getKey() != dep)
				ret.merge(e.getKey(), e.getValue(), Double::sum);
			else if (replacement != null)
				ret.merge((K) replacement, e.getValue(), Double::sum);
		}
		return Collections.unmodifiableMap(ret);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events) {
		// Yields follow only the replacement of their species and materials, not changes made to
		// them.
		return EmptyTask.INSTANCE;
	}
}
