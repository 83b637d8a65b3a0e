package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitAABox;

/**
 * A device measuring a quantity FDS takes over a box (a DEVC with XB, e.g.
 * QUANTITY='HRR': the heat released in the box).
 */
public class AABoxMeasurer extends AMeasuringDevc
{
	public AABoxMeasurer(String name, IQuantity quantity, UnitAABox box)
	{
		super(name, quantity);
		d_box = box;
	}

	/** The quantities it measures: those FDS takes over a box, the heat release rate. */
	public static Predicate<Quantity> getQuantityFilter()
	{ return q -> q == Quantity.HRR; }

	/** The box (XB). */
	public UnitAABox getBox()
	{ return d_box; }

	public void setBox(UnitAABox box)
	{
		d_box = box;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom()
	{
		// The box is kept with units; each call builds a new geometry in model length units
		// (Geometry.LU).
		AABox box = new AABox(d_box.getMin().getPoint3dValue(Geometry.LU), d_box.getMax().getPoint3dValue(Geometry.LU));
		return GeomNodeUtil.newNode(new AABoxGeom(box));
	}

	/** Takes the box of a box geometry; other geometries are ignored. */
	@Override
	public void setGeom(IGeomNode node)
	{
		IGeom geom = node.flatten().getLocalGeom();
		// Only a box geometry carries a box: its bounding box is turned back into units, and
		// setBox signals the change.
		if(geom instanceof AABoxGeom)
			setBox(new UnitAABox(geom.getBoundingBox(new AABox()), Geometry.LU));
	}

	/** The box's edges. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Edge(s_color, 1.0, IPrimProps.DEF_STIPPLE, 0)); }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		return super.equals(o) && d_box.equals(((AABoxMeasurer)o).d_box);
	}

	/**
	 * Only super's hash: equal measurers agree on it, so this stays consistent with equals.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.YELLOW;

	private UnitAABox d_box;

	private static final long serialVersionUID = 1L;
}
