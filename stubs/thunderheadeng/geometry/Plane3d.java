// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.Plane3d:
// the plane x*X + y*Y + z*Z + w = 0.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

public class Plane3d extends Vector4d {
	private static final long serialVersionUID = 1L;

	public Plane3d(double x, double y, double z, double w) {
		super(x, y, z, w);
	}

	/** The plane through the point, square to the normal (kept as given: not normalized). */
	public Plane3d(Vector3d normal, Point3d pt) {
		super(normal.x, normal.y, normal.z, -(normal.x * pt.x + normal.y * pt.y + normal.z * pt.z));
	}

	/**
	 * The plane of the loop of points, facing the side from which the loop
	 * runs counter-clockwise (Newell's method, so that a loop that is not
	 * quite flat gets its best-fitting plane). With normalize the normal has
	 * unit length.
	 */
	public Plane3d(boolean normalize, Point3d... loop) {
		Point3d c = new Point3d();
		for (int i = 0; i < loop.length; i++) {
			Point3d a = loop[i], b = loop[(i + 1) % loop.length];
			x += (a.y - b.y) * (a.z + b.z);
			y += (a.z - b.z) * (a.x + b.x);
			z += (a.x - b.x) * (a.y + b.y);
			c.add(a);
		}
		if (loop.length > 0)
			c.scale(1.0 / loop.length);
		double len = Math.sqrt(x * x + y * y + z * z);
		if (normalize && len > 0) {
			x /= len;
			y /= len;
			z /= len;
		}
		w = -(x * c.x + y * c.y + z * c.z);
	}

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

	/**
	 * The plane's equation at the point: positive on the side the normal
	 * points to (the distance times the normal's length).
	 */
	public double dot(Point3d pt) {
		return x * pt.x + y * pt.y + z * pt.z + w;
	}

	/** The point of the plane nearest the origin. */
	public Point3d getPointOnPlane() {
		double s = -w / (x * x + y * y + z * z);
		return new Point3d(s * x, s * y, s * z);
	}

	/** The image of this plane under the transform, with a unit normal. */
	public Plane3d transformBy(Matrix4d mat) {
		// a plane is a row vector: it maps by the inverse of the matrix
		Matrix4d inv = new Matrix4d(mat);
		inv.invert();
		Plane3d ret = new Plane3d(x * inv.m00 + y * inv.m10 + z * inv.m20 + w * inv.m30,
				x * inv.m01 + y * inv.m11 + z * inv.m21 + w * inv.m31,
				x * inv.m02 + y * inv.m12 + z * inv.m22 + w * inv.m32,
				x * inv.m03 + y * inv.m13 + z * inv.m23 + w * inv.m33);
		double len = Math.sqrt(ret.x * ret.x + ret.y * ret.y + ret.z * ret.z);
		if (len > 0)
			ret.scale(1 / len);
		return ret;
	}
}
