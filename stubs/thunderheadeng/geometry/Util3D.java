// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.Util3D:
// vector helpers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class Util3D {
	private Util3D() {
	}

	/** A unit vector in the direction of v (v itself is unchanged). */
	public static Vector3d normalize(Vector3d v) {
		Vector3d n = new Vector3d(v);
		n.normalize();
		return n;
	}

	/**
	 * Scales v to unit length, unless it is no longer than tol (then v is
	 * left as it is and 0 returned).
	 *
	 * @return the length v had
	 */
	public static double safeNormalize(Vector3d v, double tol) {
		double len = v.length();
		if (len <= tol)
			return 0;
		v.scale(1 / len);
		return len;
	}

	/** The vector pointing the other way (v itself is unchanged). */
	public static Vector3d negate(Vector3d v) {
		Vector3d ret = new Vector3d(v);
		ret.negate();
		return ret;
	}

	/** a x b. */
	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d ret = new Vector3d();
		ret.cross(a, b);
		return ret;
	}

	/** The vector from one point to another. */
	public static Vector3d vector(Point3d from, Point3d to) {
		Vector3d ret = new Vector3d();
		ret.sub(to, from);
		return ret;
	}

	/** The point halfway between a and b. */
	public static Point3d getMidPoint(Point3d a, Point3d b) {
		Point3d ret = new Point3d();
		ret.interpolate(a, b, 0.5);
		return ret;
	}

	/** The image of the point under the transform. */
	public static Point3d xform(Matrix4d mat, Point3d pt) {
		Point3d ret = new Point3d();
		mat.transform(pt, ret);
		return ret;
	}

	/** The image of the direction under the transform (translation left out). */
	public static Vector3d xform(Matrix4d mat, Vector3d v) {
		Vector3d ret = new Vector3d();
		mat.transform(v, ret);
		return ret;
	}

	/** The axis (0 x, 1 y, 2 z) nearest the direction of v, either way along it. */
	public static int getClosestAxis(Vector3d v) {
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax >= ay && ax >= az)
			return 0;
		return ay >= az ? 1 : 2;
	}

	/**
	 * A new point: each coordinate of the point rounded to the nearest
	 * multiple of the tolerance, so that points closer than it mostly share
	 * one (a key for merging points that are nearly the same).
	 */
	public static Point3d round(Point3d pt, double tol) {
		return new Point3d(Math.rint(pt.x / tol) * tol, Math.rint(pt.y / tol) * tol, Math.rint(pt.z / tol) * tol);
	}
}
