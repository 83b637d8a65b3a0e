/*
 * Base for source devices placed at one free point: it holds a FreePointLoc, exposes it as a
 * FreePointGeom wrapped in a geometry node for display and editing, and turns edited geometry back
 * into a new location. Subclasses supply only the primitive display properties.
 */
package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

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
 * A parent class for common source device types.
 */
@SuppressWarnings("serial")
public abstract class APointSrcDevc extends ASourceDevice implements IFreePointDevice
{

	public APointSrcDevc(String id, FreePointLoc loc)
	{
		super(id);
		d_location = loc;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof APointSrcDevc) || !super.equals(o))
			return false;
		
		APointSrcDevc other = (APointSrcDevc)o;
		return d_location.equals(other.d_location);
	}

	public FreePointLoc getLocation()
	{ return d_location; }

	
	public void setLocation(FreePointLoc loc)
	{ 
		d_location = loc;
		changedEvt();
	}
	
	protected abstract IPrimProps getPrimProps();

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), getPrimProps()); }
			
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(getPointGeom()); }

	public IGeom getPointGeom()
	{ return new FreePointGeom(d_location); }
	
	@Override
	public void setGeom(IGeomNode node)
	{ setGeom(node.flatten().getLocalGeom()); }
	
	public void setGeom(IGeom geom)
	{
		// A FreePointGeom carries a whole location and is taken as is; a Point, LineSeg or
		// BlockGeom is fitted into the current location by FreePointLoc.setGeom; any other
		// geometry is ignored and no change event fires.
		if(geom instanceof FreePointGeom)
			this.setLocation(((FreePointGeom)geom).loc);
		else if(
				geom instanceof Point ||
				geom instanceof LineSeg ||
				geom instanceof BlockGeom)
		{
			FreePointLoc newLoc = d_location.setGeom(geom);
			this.setLocation(newLoc);
		}
	}
	
	// =========================================================================
	// Member Data
	// =========================================================================
	
	static final long serialVersionUID = 1L;
	
	private FreePointLoc d_location;

}
