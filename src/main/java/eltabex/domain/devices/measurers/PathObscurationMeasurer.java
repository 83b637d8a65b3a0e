package eltabex.domain.devices.measurers;

import java.awt.Color;

import eltabex.domain.quantity.Quantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

/**
 * A beam detector: the obscuration of the smoke along a beam between two
 * points (QUANTITY='PATH OBSCURATION', XB from the emitter to the receiver).
 */
public class PathObscurationMeasurer extends AMeasuringDevc
{
	/**
	 * The quantity is fixed at PATH OBSCURATION; only the beam varies.
	 */
	public PathObscurationMeasurer(String name, UnitLineSeg3D lineSeg)
	{
		super(name, Quantity.PATH_OBSCURATION.create());
		d_lineSeg = lineSeg;
	}

	/** The beam (XB). */
	public UnitLineSeg3D getLineSeg()
	{ return d_lineSeg; }

	/**
	 * Fires changedEvt so the display and listeners see the moved beam.
	 */
	public void setLineSeg(UnitLineSeg3D lineSeg)
	{
		d_lineSeg = lineSeg;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(toGeom(d_lineSeg)); }

	/** Takes a line segment; other geometries are ignored. */
	@Override
	public void setGeom(IGeomNode node)
	{
		// Nodes that flatten to anything but a line segment leave the beam unchanged.
		IGeom geom = node.flatten().getLocalGeom();
		if(geom instanceof LineSeg)
			setLineSeg(fromGeom((LineSeg)geom));
	}

	/**
	 * Drawn as a green edge of width 2.0, like the layer device's but in a different color.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return new DisplayGeom(getGeom(), new IPrimProps.Edge(s_color, 2.0, IPrimProps.DEF_STIPPLE, 0)); }

	/** The segment in model length units. */
	static LineSeg toGeom(UnitLineSeg3D seg)
	{ return new LineSeg(seg.getP1().getPoint3dValue(Geometry.LU), seg.getP2().getPoint3dValue(Geometry.LU)); }

	/** The segment of a line geometry. */
	static UnitLineSeg3D fromGeom(LineSeg seg)
	{ return new UnitLineSeg3D(new UnitPoint3D(seg.p1, Geometry.LU), new UnitPoint3D(seg.p2, Geometry.LU)); }

	/**
	 * The cast needs super.equals to have accepted only a PathObscurationMeasurer.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		return super.equals(o) && d_lineSeg.equals(((PathObscurationMeasurer)o).d_lineSeg);
	}

	/**
	 * Hashes only the superclass part, so moving the beam leaves the hash unchanged.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.GREEN;

	/**
	 * Also converted by toGeom and fromGeom for LayerMeasurer. Both use Geometry.LU, so a segment
	 * survives the round trip through the geometry.
	 */
	private UnitLineSeg3D d_lineSeg;

	private static final long serialVersionUID = 1L;
}
