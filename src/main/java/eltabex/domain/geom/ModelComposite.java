package eltabex.domain.geom;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * A group of the model's geometry objects ({@link IModelObj}s) and of
 * sub-groups of them. The model's root group holds all its obstructions,
 * holes, vents, initial regions, HVAC nodes and ducts.
 */
public class ModelComposite extends Composite<IModelObj>
{
	private static final long serialVersionUID = 1L;

	/** The model's root group. */
	public ModelComposite()
	{
		// The root group's name is the localised "Model".
		this(Intl.intl("Model"));
	}

	public ModelComposite(String name)
	{
		super(name, IModelObj.class);
	}

	/**
	 * A new empty group of geometry objects, not yet added anywhere.
	 */
	public ModelComposite newGroup(String name)
	{
		// The group is not added to this one; the caller places it.
		return new ModelComposite(name);
	}
}
