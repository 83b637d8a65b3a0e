// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.ConvexHull:
// a convex region, the intersection of the half-spaces behind its planes.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;

public class ConvexHull {
	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d... planes) {
		d_planes = planes.clone();
	}

	/** The bounding planes, normals pointing out of the region. */
	public Plane3d[] getPlanes() {
		return d_planes;
	}

	/** Whether the point is in the region, or off it by no more than tol. */
	public boolean contains(Point3d pt, double tol) {
		for (Plane3d p : d_planes) {
			if (p.distance(pt) > tol)
				return false;
		}
		return true;
	}

	/**
	 * Where the box lies with respect to the region: OUTSIDE when it is
	 * wholly in front of one of the planes, INSIDE when it is wholly behind
	 * all of them, otherwise INTERSECTS.
	 */
	public Containment test(AABox box) {
		boolean inside = true;
		Point3d corner = new Point3d();
		for (Plane3d p : d_planes) {
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < 8; i++) {
				box.getCorner(i, corner);
				double d = p.distance(corner);
				min = Math.min(min, d);
				max = Math.max(max, d);
			}
			if (min > 0)
				return Containment.OUTSIDE;
			if (max > 0)
				inside = false;
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
