/*
 * Holds the spray model a point sprayer uses and lists it as a required dependency. Setting the
 * model fires a change event. Equality adds the model to the base's test. Replacing the model
 * accepts only other spray models, and the replacement task goes through setSprayModel, so the
 * change event fires then too. Subclasses supply the drawing color.
 */
package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Base of the devices that spray particles from a point along their
 * orientation (a DEVC whose PROP has a PART_ID): how they spray is a
 * {@link SprayModel} of the model's, which cannot go without a replacement.
 */
public abstract class ASprayer extends APointSrcDevc implements IDirectDependent
{
	protected ASprayer(String name, SprayModel sprayModel, FreePointLoc loc)
	{
		super(name, loc);
		d_sprayModel = sprayModel;
	}

	public SprayModel getSprayModel()
	{ return d_sprayModel; }

	public void setSprayModel(SprayModel sprayModel)
	{
		d_sprayModel = sprayModel;
		changedEvt();
	}

	/** The color the sprayer is drawn in. */
	protected abstract Color getColor();

	/**
	 * The sprayer is drawn as a vertex of size 6 in the subclass's color.
	 */
	@Override
	protected IPrimProps getPrimProps()
	{ return new IPrimProps.Vertex(getColor(), 6); }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		return super.equals(o) && theUtil.equal(d_sprayModel, ((ASprayer)o).d_sprayModel);
	}

	/**
	 * Only the base's fields feed the hash. This keeps it consistent with equals, because equal
	 * sprayers also pass the base's equality test.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Implementation of IDirectDependent
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{ deps.add(DLink.REQUIRED, d_sprayModel); }

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// Only the current model narrows the candidates, and only to spray models. Any other
		// dependency leaves the set as it is.
		if(dep == d_sprayModel)
			candidates.removeIf(c -> !(c instanceof SprayModel));
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// A dependency other than the model needs no change here.
		if(dep != d_sprayModel)
			return EmptyTask.INSTANCE;
		return new AReplaceRefTask<SprayModel>(dep, replacement)
		{
			@Override
			protected void set(SprayModel model)
			{ setSprayModel(model); }
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private SprayModel d_sprayModel;

	private static final long serialVersionUID = 1L;
}
