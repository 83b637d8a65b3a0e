// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.manip.IHandle:
// a handle dragged to reshape a piece of geometry. A drag is begin(), any
// number of modify(), then end().
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

public interface IHandle {
	/** The geometry that shows the handle. */
	IGeomNode getGeom();

	/** Starts a drag at the point, held to the constraint (may be null). */
	void begin(Point3d loc, ISnapConstraint constraint);

	/** Where a drag that starts at the point may go, or null for anywhere. */
	ISnapConstraint getConstraint(Point3d loc);

	/** How points are picked during a drag, or null for the tool's own way. */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** Drags the handle to the point: the reshaped geometry. */
	Object modify(Point3d p) throws ManipException;

	/** Ends the drag: the final geometry. */
	Object end();
}
