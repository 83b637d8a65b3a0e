// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.manip.APlaneHandle:
// a handle that moves a planar piece of geometry along its normal.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

public abstract class APlaneHandle<T extends IGeom> implements IHandle {
	/** The geometry as it was when the handle was made. */
	private final T d_orig;
	/** The geometry as the drag has left it. */
	private T d_geom;
	/** Where the drag began, or null before begin(). */
	private Point3d d_start;

	protected APlaneHandle(T geom) {
		d_orig = geom;
		d_geom = geom;
	}

	/** The geometry as the drag has left it. */
	protected T getManipGeom() {
		return d_geom;
	}

	/** The normal of the geometry's plane. */
	protected abstract Vector3d getPlaneNormal(T geom);

	/** The geometry moved along its normal by the offset. */
	protected abstract T modify(T geom, double offset);

	@Override
	public void begin(Point3d loc, ISnapConstraint constraint) {
		d_start = new Point3d(loc);
		d_geom = d_orig;
	}

	/** The line through the point along the plane's normal. */
	@Override
	public ISnapConstraint getConstraint(Point3d loc) {
		return new LineConstraint(new Point3d(loc), getPlaneNormal(d_geom));
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getPickFilter() {
		return null;
	}

	/** Moves the geometry by how far the point is from the start, along the normal. */
	@Override
	public Object modify(Point3d p) throws ManipException {
		if (d_start == null)
			throw new ManipException("The drag has not begun");
		Vector3d n = new Vector3d(getPlaneNormal(d_orig));
		if (n.length() == 0)
			throw new ManipException("The geometry has no plane normal");
		n.normalize();
		Vector3d d = new Vector3d();
		d.sub(p, d_start);
		d_geom = modify(d_orig, d.dot(n));
		return d_geom;
	}

	@Override
	public Object end() {
		d_start = null;
		return d_geom;
	}
}
