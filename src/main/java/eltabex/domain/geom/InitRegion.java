package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A region of the model whose gas starts in another state than the ambient
 * (FDS INIT): a box (XB) with its own temperature (TEMPERATURE), density
 * (DENSITY) and species mass fractions (SPEC_ID, MASS_FRACTION).
 */
public class InitRegion extends NamedPyroObject
	implements IModelObj, IPyroGeomSrc, IDirectDependent, ICustomFDSPropsContainer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Translucent orange at alpha 0.3, so the objects inside the region stay visible.
	 */
	private static final Color s_color = new Color(1f, 0.5f, 0f, 0.3f);

	/** The box, in {@link eltabex.geom.Geometry#LU}. */
	private AABoxGeom d_box;
	/** The initial temperature, or null for the ambient temperature. */
	private UnitDouble d_temperature;
	/** The initial density, or null for the one FDS works out. */
	private UnitDouble d_density;
	/** The initial mass fraction of each species given one. */
	private LinkedHashMap<ExSpec, Double> d_massFractions;
	/**
	 * Never null: the constructor sets EMPTY. The type argument of the accessors is ignored
	 * because INIT is the only type.
	 */
	private CustomFDSProps d_customProps;

	/**
	 * A region at the ambient state.
	 *
	 * @param box the region, in {@link eltabex.geom.Geometry#LU}
	 */
	public InitRegion(String name, AABoxGeom box)
	{
		super(name);
		d_box = box;
		d_massFractions = new LinkedHashMap<ExSpec, Double>();
		d_customProps = CustomFDSProps.EMPTY;
	}

	/** The box, in {@link eltabex.geom.Geometry#LU}. */
	public AABoxGeom getBox()
	{
		return d_box;
	}

	public void setBox(AABoxGeom box)
	{
		// No event fires when the new box equals the old one.
		if (theUtil.equal(box, d_box))
			return;
		d_box = box;
		changedEvt();
	}

	/** The initial temperature, or null for the ambient temperature. */
	public UnitDouble getTemperature()
	{
		return d_temperature;
	}

	public void setTemperature(UnitDouble temperature)
	{
		if (theUtil.equal(temperature, d_temperature))
			return;
		d_temperature = temperature;
		changedEvt();
	}

	/** The initial density, or null for the one FDS works out. */
	public UnitDouble getDensity()
	{
		return d_density;
	}

	public void setDensity(UnitDouble density)
	{
		if (theUtil.equal(density, d_density))
			return;
		d_density = density;
		changedEvt();
	}

	/** The initial mass fraction of each species given one, in order. */
	public Map<ExSpec, Double> getMassFractions()
	{
		// A read-only view, so fractions change only through setMassFractions, which fires the
		// event.
		return Collections.unmodifiableMap(d_massFractions);
	}

	public void setMassFractions(Map<ExSpec, Double> fractions)
	{
		// The map is copied, so later changes to the caller's map don't reach the region. A null
		// map fails here.
		d_massFractions = new LinkedHashMap<ExSpec, Double>(fractions);
		changedEvt();
	}

	@Override
	public Object clone()
	{
		InitRegion copy = (InitRegion) super.clone();
		// Without this copy, the clone and the original would share one map.
		copy.d_massFractions = new LinkedHashMap<ExSpec, Double>(d_massFractions);
		return copy;
	}

	// ============================= IPyroGeomSrc ==============================

	@Override
	public IGeomNode getGeom()
	{
		// A new node is built from the box on every call.
		return GeomNodeUtil.newNode(d_box);
	}

	/** Takes the box around the geometry: a region is always a box. */
	@Override
	public void setGeom(IGeomNode geom)
	{
		// Only the bounding box is kept, so a turned or non-box shape comes back as its enclosing
		// box.
		AABox bounds = geom.getBoundingBox(new AABox());
		setBox(new AABoxGeom(bounds));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, 0));
	}

	// ========================= ICustomFDSPropsContainer =======================

	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{
		types.add("INIT");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type)
	{
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props)
	{
		// Only a different instance counts as a change; this is an identity check.
		if (d_customProps == props)
			return;
		d_customProps = props;
		changedEvt();
	}

	// ============================ IDirectDependent ============================

	/** The species given a mass fraction. */
	@Override
	public void takeDepSnapshot(DepList list)
	{
		for (ExSpec spec : d_massFractions.keySet())
			list.add(DLink.WEAK, spec);
	}

	/** A species may be replaced by another, or dropped. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		Util.keepIfNullOr(candidates, ExSpec.class);
	}

	/**
	 * Gives the species' mass fraction to the replacement (added to the one it
	 * has), or drops it when the replacement is null.
	 */
	@Override
	public Task taskReplaceDep(final IPyroObject dep, final IPyroObject replacement)
	{
		// Looks for dep among the keys by identity; no task is made when it has no fraction.
		boolean given = false;
		for (ExSpec spec : d_massFractions.keySet())
			given |= spec == dep;
		if (!given)
			return EmptyTask.INSTANCE;
		return new AUndoableTask()
		{
			private Map<ExSpec, Double> d_old;

			public void run()
			{
				// Keeps the old map for undo. setMassFractions copies it, so undo restores the
				// entries as they were.
				d_old = d_massFractions;
				LinkedHashMap<ExSpec, Double> fractions = new LinkedHashMap<ExSpec, Double>();
				for (Map.Entry<ExSpec, Double> e : d_old.entrySet())
				{
					// The replacement takes dep's fraction, and a null replacement drops it. If
					// the replacement already has a fraction, the two are summed. For example, {A
					// 0.2, B 0.1} with A replaced by B gives B at about 0.3, in the first position
					// of the two.
					ExSpec spec = e.getKey() == dep ? (ExSpec) replacement : e.getKey();
					if (spec != null)
						fractions.merge(spec, e.getValue(), Double::sum);
				}
				setMassFractions(fractions);
			}

			public void undo()
			{
				setMassFractions(d_old);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{
		return EmptyTask.INSTANCE;
	}
}
