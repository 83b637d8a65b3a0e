package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * What a layered wall is made of, from the front (the side facing the gas)
 * back: layers of a thickness (SURF's THICKNESS), each a mix of materials by
 * mass fraction (MATL_ID and MATL_MASS_FRACTION) that starts at a
 * temperature (TMP_INNER); and what is behind the last layer (BACKING). The
 * layers don't change but to follow the replacement of their materials in the
 * model; a material must be replaced, not removed.
 */
public class SurfComposition implements Serializable, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** What is behind the wall (BACKING). */
	public static enum Backing
	{
		/** An air gap at the ambient temperature (VOID, FDS's default). */
		VOID,
		/** Nothing: no heat leaves the back (INSULATED). */
		INSULATED,
		/** The gas on the other side of the obstruction, when it is there (EXPOSED). */
		EXPOSED
	}

	/** A layer: its thickness, the materials it is made of and the temperature it starts at. Immutable. */
	public static class SurfLayer implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** A material of a layer and its mass fraction in the layer. Immutable. */
		public static class SurfComponent implements Serializable
		{
			private static final long serialVersionUID = 1L;

			public final double d_massFraction;
			public final Material d_material;

			public SurfComponent(double massFraction, Material material)
			{
				// A mass fraction must lie in (0, 1]. The negated test rejects 0, negative values,
				// NaN and values above 1.
				if(material == null)
					throw new IllegalArgumentException("A component needs a material");
				if(!(massFraction > 0 && massFraction <= 1))
					throw new IllegalArgumentException("Bad mass fraction " + massFraction);
				d_massFraction = massFraction;
				d_material = material;
			}

			@Override
			public boolean equals(Object o)
			{
				if(!(o instanceof SurfComponent))
					return false;
				SurfComponent other = (SurfComponent)o;
				// Double.compare matches Double.hashCode, so equal components hash alike.
				return Double.compare(d_massFraction, other.d_massFraction) == 0
						&& d_material.equals(other.d_material);
			}

			@Override
			public int hashCode()
			{ return 31 * Double.hashCode(d_massFraction) + d_material.hashCode(); }

			@Override
			public String toString()
			{ return d_massFraction + " " + d_material.getName(); }
		}

		/** The tolerance on the sum of the mass fractions. */
		private static final double SUM_TOL = 1e-6;

		/** The thickness of the layer (THICKNESS). */
		public final UnitDouble d_thickness;
		/** The temperature the layer starts at (TMP_INNER); null when not given. */
		public final UnitDouble d_innerTemp;
		private final List<SurfComponent> d_components;

		/**
		 * @param innerTemp TMP_INNER of the layer; null when not given
		 * @throws IllegalArgumentException when the layer has no material, has
		 *         a material twice, its mass fractions don't add up to 1, or its
		 *         thickness isn't a positive length
		 */
		public SurfLayer(UnitDouble thickness, List<SurfComponent> components, UnitDouble innerTemp)
		{
			// Unlike the sizes in IGeometry, a thickness must be strictly positive: 0 and NaN are
			// rejected.
			if(thickness == null || !thickness.isCompatible(SIUS.unit(0)) || !(thickness.getValueNoUnit() > 0))
				throw new IllegalArgumentException("Bad thickness " + thickness);
			if(innerTemp != null && !innerTemp.isCompatible(SIUS.unit(1)))
				throw new IllegalArgumentException("Bad TMP_INNER " + innerTemp);
			if(components.isEmpty())
				throw new IllegalArgumentException("A layer needs a material");
			double sum = 0;
			Set<Material> mats = new LinkedHashSet<Material>();
			for(SurfComponent c : components)
			{
				// Set.add returns false for a material already added, matched by equals.
				if(!mats.add(c.d_material))
					throw new IllegalArgumentException(c.d_material.getName() + " is in the layer twice");
				sum += c.d_massFraction;
			}
			// For example, 0.3 + 0.7 passes, and three fractions of 0.3333333 (sum 0.9999999, off
			// by 1e-7) pass, but 0.5 + 0.4 fails.
			if(Math.abs(sum - 1) > SUM_TOL)
				throw new IllegalArgumentException("The mass fractions of a layer must add up to 1");
			d_thickness = thickness;
			d_innerTemp = innerTemp;
			d_components = Collections.unmodifiableList(new ArrayList<SurfComponent>(components));
		}

		/** The materials of the layer, in order. */
		public List<SurfComponent> getComponents()
		{ return d_components; }

		/** The same layer with the replacement wherever the material is (that very object). */
		private SurfLayer replace(Material material, Material replacement)
		{
			// Materials are matched by identity. The fraction and the order are kept. The new
			// layer runs the constructor's checks again, so a replacement already in the layer
			// throws IllegalArgumentException.
			List<SurfComponent> comps = new ArrayList<SurfComponent>();
			for(SurfComponent c : d_components)
				comps.add(c.d_material == material ? new SurfComponent(c.d_massFraction, replacement) : c);
			return new SurfLayer(d_thickness, comps, d_innerTemp);
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof SurfLayer))
				return false;
			SurfLayer other = (SurfLayer)o;
			return d_thickness.equals(other.d_thickness) && theUtil.equal(d_innerTemp, other.d_innerTemp)
					&& d_components.equals(other.d_components);
		}

		@Override
		public int hashCode()
		{ return (31 * d_thickness.hashCode() + theUtil.hashCode(d_innerTemp)) * 31 + d_components.hashCode(); }

		@Override
		public String toString()
		{ return d_thickness + " " + d_components + (d_innerTemp == null ? "" : " from " + d_innerTemp); }
	}

	/**
	 * @param backing what is behind the wall; null for FDS's default (VOID)
	 * @throws IllegalArgumentException when there are no layers
	 */
	public SurfComposition(List<SurfLayer> layers, Backing backing)
	{
		// Layers is the only argument that must be non-empty; backing may be null.
		if(layers.isEmpty())
			throw new IllegalArgumentException("A composition needs a layer");
		d_layers = Collections.unmodifiableList(new ArrayList<SurfLayer>(layers));
		// d_backing is never null, which equals and hashCode rely on.
		d_backing = backing == null ? Backing.VOID : backing;
	}

	/** The layers, from the front. */
	public List<SurfLayer> getLayers()
	{ return d_layers; }

	/** What is behind the wall (BACKING). */
	public Backing getBacking()
	{ return d_backing; }

	/** The materials of all the layers, each once, in order. */
	public Set<Material> getMaterials()
	{
		// The LinkedHashSet keeps the first-seen order, front to back, and each material once. A
		// new set is built on each call, so changing it leaves the composition as it is.
		Set<Material> mats = new LinkedHashSet<Material>();
		for(SurfLayer layer : d_layers)
			for(SurfLayer.SurfComponent c : layer.d_components)
				mats.add(c.d_material);
		return mats;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof SurfComposition))
			return false;
		SurfComposition other = (SurfComposition)o;
		return d_layers.equals(other.d_layers) && d_backing == other.d_backing;
	}

	@Override
	public int hashCode()
	{ return 31 * d_layers.hashCode() + d_backing.hashCode(); }

	@Override
	public String toString()
	{ return d_layers + " backed by " + d_backing; }

	//
	// The materials as dependencies: a removed material must be replaced
	//

	@Override
	public void takeDepSnapshot(DepList list)
	{ list.add(DLink.REQUIRED, getMaterials()); }

	/**
	 * A material can only be replaced by another material that isn't already
	 * in the same layer.
	 */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// Candidates are left as they are for a dependency that isn't one of the materials.
		if(!getMaterials().contains(dep))
			return;
		// Removes null and everything that isn't a material, so removal is never offered. Also
		// removes any material that would appear twice in a layer; dep itself stays. For example,
		// with a layer [A 0.5, B 0.5], replacing A with B fails, so B is removed while C stays.
		candidates.removeIf(c -> !(c instanceof Material) || c != dep && replaced((Material)dep, (Material)c) == null);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// a layer cannot do without its material: no replacement leaves it
		if(!(replacement instanceof Material) || dep == replacement || !getMaterials().contains(dep))
			return EmptyTask.INSTANCE;
		// Null means the replacement is already in a layer that holds the material.
		List<SurfLayer> layers = replaced((Material)dep, (Material)replacement);
		if(layers == null)
			return EmptyTask.INSTANCE;
		return new AReplaceRefTask<List<SurfLayer>>(d_layers, layers)
		{
			@Override
			protected void set(List<SurfLayer> value)
			{ d_layers = value; }
		};
	}

	/**
	 * The layers with the replacement wherever the material is (that very
	 * object); null when the replacement is already in a layer of the
	 * material.
	 */
	private List<SurfLayer> replaced(Material material, Material replacement)
	{
		// Every layer is built before any is stored, so a failure in one layer leaves the
		// composition unchanged.
		List<SurfLayer> layers = new ArrayList<SurfLayer>();
		try
		{
			for(SurfLayer layer : d_layers)
				layers.add(layer.replace(material, replacement));
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
		return Collections.unmodifiableList(layers);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	/** The layers, from the front. Changes only to follow the model's materials. */
	private List<SurfLayer> d_layers;
	private final Backing d_backing;
}
