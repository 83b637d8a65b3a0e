// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.Plane3d:
// the plane x*X + y*Y + z*Z + w = 0.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

public class Plane3d extends Vector4d {
	private static final long serialVersionUID = 1L;

	/** The unit normal (x, y, z) of the plane. */
	public Vector3d getNormal() {
		Vector3d n = new Vector3d(x, y, z);
		n.normalize();
		return n;
	}

	/** The signed distance of the point from the plane, positive on the side the normal points to. */
	public double distance(Point3d pt) {
		return (x * pt.x + y * pt.y + z * pt.z + w) / Math.sqrt(x * x + y * y + z * z);
	}

	/** The point of the plane nearest the origin. */
	public Point3d getPointOnPlane() {
		double s = -w / (x * x + y * y + z * z);
		return new Point3d(s * x, s * y, s * z);
	}
}
