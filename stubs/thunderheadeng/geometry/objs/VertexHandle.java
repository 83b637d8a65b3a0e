// Part of the stand-in for Thunderhead's shared library package thunderheadeng.geometry.objs:
// a handle that drags one vertex of a primitive anywhere.
package thunderheadeng.geometry.objs;

import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

class VertexHandle implements IHandle {
	/** Where the vertex is now. */
	private Point3d d_loc;
	/** The geometry with the vertex at a point. */
	private final Function<Point3d, IGeom> d_rebuild;
	/** The geometry as the drag has left it. */
	private IGeom d_geom;

	VertexHandle(IGeom geom, Point3d loc, Function<Point3d, IGeom> rebuild) {
		d_geom = geom;
		d_loc = new Point3d(loc);
		d_rebuild = rebuild;
	}

	/** A point at the vertex. */
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new Point(new Point3d(d_loc)));
	}

	@Override
	public void begin(Point3d loc, ISnapConstraint constraint) {
	}

	@Override
	public ISnapConstraint getConstraint(Point3d loc) {
		return null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getPickFilter() {
		return null;
	}

	/** Moves the vertex to the point. */
	@Override
	public Object modify(Point3d p) {
		d_loc = new Point3d(p);
		d_geom = d_rebuild.apply(new Point3d(p));
		return d_geom;
	}

	@Override
	public Object end() {
		return d_geom;
	}
}
