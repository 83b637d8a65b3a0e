// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.picking.PlanarConstraint:
// a point must lie on the plane.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.Plane3d;

public class PlanarConstraint implements ISnapConstraint {
	public final Plane3d plane;

	public PlanarConstraint(Plane3d plane) {
		this.plane = plane;
	}
}
