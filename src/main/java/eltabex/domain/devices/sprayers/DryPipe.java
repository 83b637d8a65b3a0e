package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.ADevice;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A dry pipe sprinkler system: the pipe holds no water until one of its
 * sprinklers opens, and the water then takes a while to reach them. Its
 * sprinklers ({@link Sprinkler#getDryPipe()}) spray only once the pipe's
 * delay has passed after the first of them activated. It has no place in the
 * model.
 */
public class DryPipe extends ADevice
{
	/** @param delay the time the water takes to reach the sprinklers */
	public DryPipe(String name, UnitDouble delay)
	{
		// The delay applies from the activation of the first sprinkler on the pipe.
		super(name);
		d_delay = delay;
	}

	/** The time the water takes to reach the sprinklers once one opened. */
	public UnitDouble getDelay()
	{ return d_delay; }

	/**
	 * An empty geometry, since the pipe has no place in the model.
	 */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(EmptyGeom.INSTANCE); }

	/** A dry pipe has no place in the model: there is nothing to set. */
	@Override
	public void setGeom(IGeomNode node)
	{ }

	/**
	 * Nothing is drawn.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return DisplayGeom.EMPTY; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		// The cast needs super.equals to have accepted only a DryPipe.
		return super.equals(o) && theUtil.equal(d_delay, ((DryPipe)o).d_delay);
	}

	/**
	 * Hashes only the superclass part, so the hash agrees with equals whatever the delay.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private UnitDouble d_delay;

	private static final long serialVersionUID = 1L;
}
