// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.ConvexHull:
// a convex region, the intersection of the half-spaces behind its planes.
package thunderheadeng.geometry;

public class ConvexHull {
	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d... planes) {
		d_planes = planes.clone();
	}

	/** The bounding planes, normals pointing out of the region. */
	public Plane3d[] getPlanes() {
		return d_planes;
	}
}
