package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A device measuring a solid-phase quantity at a point of a solid surface
 * (a DEVC with XYZ, IOR or ORIENTATION, and a boundary QUANTITY, e.g. WALL
 * TEMPERATURE, NET HEAT FLUX).
 */
public class SolidPointMeasurer extends AMeasuringDevc
{
	/**
	 * The location carries the face normal and rotation as well as the point.
	 */
	public SolidPointMeasurer(String name, IQuantity quantity, AttachedPointLoc loc)
	{
		super(name, quantity);
		d_location = loc;
	}

	/**
	 * The quantities it measures: those of the solid phase, but for the flows
	 * through a plane ({@link FlowMeasurer}).
	 */
	public static Predicate<Quantity> getQuantityFilter()
	{ return q -> q.quantityType == QuantityType.SOLID && !FlowMeasurer.getQuantityFilter().test(q); }

	/** The point, the normal of the face it is on, and the rotation about it. */
	public AttachedPointLoc getLocation()
	{ return d_location; }

	/**
	 * Fires changedEvt so the display and listeners see the moved point.
	 */
	public void setLocation(AttachedPointLoc loc)
	{
		d_location = loc;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(new AttachedPointGeom(d_location)); }

	/** Takes an attached point, or moves to a point keeping the face normal. */
	@Override
	public void setGeom(IGeomNode node)
	{
		// An attached point replaces the whole location. A bare point keeps the normal and
		// rotation, and setLoc's result is stored in place of the old location. Other geometries
		// are ignored.
		IGeom geom = node.flatten().getLocalGeom();
		if(geom instanceof AttachedPointGeom)
			setLocation(((AttachedPointGeom)geom).loc);
		else if(geom instanceof Point)
			setLocation(d_location.setLoc(((Point)geom).loc));
	}

	/**
	 * Uses the free-point measurers' size, so points on solids and in the gas are drawn alike,
	 * here in cyan.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Vertex(s_color, AFreePointMeasurer.POINT_SIZE)); }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		// The cast needs super.equals to have accepted only a SolidPointMeasurer.
		return super.equals(o) && d_location.equals(((SolidPointMeasurer)o).d_location);
	}

	/**
	 * Hashes only the superclass part, so moving the device leaves the hash unchanged.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.CYAN;

	private AttachedPointLoc d_location;

	private static final long serialVersionUID = 1L;
}
