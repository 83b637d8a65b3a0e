package eltabex.domain.devices.measurers;

import java.awt.Color;

import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Base of the measuring devices placed at a free point of the gas (DEVC XYZ,
 * ORIENTATION, ROTATION), drawn as a point.
 */
public abstract class AFreePointMeasurer extends AMeasuringDevc implements IFreePointDevice
{
	protected AFreePointMeasurer(String name, IQuantity quantity, FreePointLoc loc)
	{
		super(name, quantity);
		d_location = loc;
	}

	public FreePointLoc getLocation()
	{ return d_location; }

	public void setLocation(FreePointLoc loc)
	{
		d_location = loc;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(new FreePointGeom(d_location)); }

	/**
	 * The node is flattened first, and its local geometry is what gets read.
	 */
	@Override
	public void setGeom(IGeomNode node)
	{ setGeom(node.flatten().getLocalGeom()); }

	/** Takes a point geometry's location; other geometries are ignored. */
	public void setGeom(IGeom geom)
	{
		// A FreePointGeom replaces the whole location; a point, segment or block goes to the
		// current location, which returns the new one.
		if(geom instanceof FreePointGeom)
			setLocation(((FreePointGeom)geom).loc);
		else if(geom instanceof Point || geom instanceof LineSeg || geom instanceof BlockGeom)
			setLocation(d_location.setGeom(geom));
	}

	/** The color the point is drawn in. */
	protected abstract Color getColor();

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Vertex(getColor(), POINT_SIZE)); }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		return super.equals(o) && d_location.equals(((AFreePointMeasurer)o).d_location);
	}

	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	/** The size of the points devices are drawn as. */
	static final double POINT_SIZE = 6;

	/**
	 * Must not be null: getGeom, equals and setGeom all use it.
	 */
	private FreePointLoc d_location;

	private static final long serialVersionUID = 1L;
}
