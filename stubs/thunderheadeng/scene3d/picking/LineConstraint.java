// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.picking.LineConstraint:
// a point must lie on the line through p in direction dir.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineConstraint implements ISnapConstraint {
	public final Point3d p;
	public final Vector3d dir;

	public LineConstraint(Point3d p, Vector3d dir) {
		this.p = p;
		this.dir = dir;
	}
}
