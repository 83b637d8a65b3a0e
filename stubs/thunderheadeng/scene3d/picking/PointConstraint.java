// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.picking.PointConstraint:
// a point must be this point.
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

public class PointConstraint implements ISnapConstraint {
	public final Point3d p;

	public PointConstraint(Point3d p) {
		this.p = p;
	}
}
