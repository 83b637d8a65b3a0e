// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.Inter3D:
// distances and intersections of points, lines and planes.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public final class Inter3D {
	private Inter3D() {
	}

	/**
	 * The squared distance from the point to the nearest point of the line
	 * through linePt in direction dir.
	 */
	public static double distSqToNearestPtOnLine(Point3d linePt, Vector3d dir, Point3d pt) {
		Vector3d v = new Vector3d();
		v.sub(pt, linePt);
		double dd = dir.dot(dir);
		if (dd == 0)
			return v.dot(v);
		double t = v.dot(dir) / dd;
		v.scaleAdd(-t, dir, v);
		return v.dot(v);
	}

	/**
	 * Finds the points where two lines come nearest each other.
	 *
	 * @param ptA set to the nearest point of line A (null: not wanted)
	 * @param ptB set to the nearest point of line B (null: not wanted)
	 * @return false if the lines are parallel (the points are then unset)
	 */
	public static boolean lineLineProximity(Point3d ptA, Point3d ptB, Point3d pa, Vector3d da,
			Point3d pb, Vector3d db) {
		Vector3d w0 = new Vector3d();
		w0.sub(pa, pb);
		double a = da.dot(da), b = da.dot(db), c = db.dot(db);
		double d = da.dot(w0), e = db.dot(w0);
		double den = a * c - b * b;
		if (den <= 1e-12 * a * c)
			return false;
		double s = (b * e - c * d) / den;
		double t = (a * e - b * d) / den;
		if (ptA != null)
			ptA.scaleAdd(s, da, pa);
		if (ptB != null)
			ptB.scaleAdd(t, db, pb);
		return true;
	}

	/**
	 * The point where the line through p in direction dir meets the plane,
	 * or null if the line is parallel to it (the cosine of the angle between
	 * the line and the plane no more than tol).
	 */
	public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
		Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
		double den = n.dot(dir);
		if (Math.abs(den) <= tol * n.length() * dir.length())
			return null;
		double t = -(n.dot(new Vector3d(p)) + plane.w) / den;
		Point3d ret = new Point3d();
		ret.scaleAdd(t, dir, p);
		return ret;
	}

	/**
	 * Where the line through p in direction dir meets the plane x = planeVal.
	 *
	 * @param out set to the point
	 * @return false (out unset) when the line runs along the plane: the
	 *         direction's x no more than tol
	 */
	public static boolean lineXPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double planeVal, double tol) {
		return lineAxisPlaneIntersection(out, p, dir, 0, planeVal, tol);
	}

	/** As {@link #lineXPlaneIntersection}, with the plane y = planeVal. */
	public static boolean lineYPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double planeVal, double tol) {
		return lineAxisPlaneIntersection(out, p, dir, 1, planeVal, tol);
	}

	/** As {@link #lineXPlaneIntersection}, with the plane z = planeVal. */
	public static boolean lineZPlaneIntersection(Point3d out, Point3d p, Vector3d dir, double planeVal, double tol) {
		return lineAxisPlaneIntersection(out, p, dir, 2, planeVal, tol);
	}

	private static boolean lineAxisPlaneIntersection(Point3d out, Point3d p, Vector3d dir, int axis,
			double planeVal, double tol) {
		double[] pc = { p.x, p.y, p.z }, dc = { dir.x, dir.y, dir.z };
		if (Math.abs(dc[axis]) <= tol)
			return false;
		double t = (planeVal - pc[axis]) / dc[axis];
		out.scaleAdd(t, dir, p);
		// exactly on the plane, whatever the rounding
		if (axis == 0)
			out.x = planeVal;
		else if (axis == 1)
			out.y = planeVal;
		else
			out.z = planeVal;
		return true;
	}

	/**
	 * The line where two planes meet, as { a point of it (Point3d), its unit
	 * direction (Vector3d) }, or null if the planes are parallel (the sine of
	 * the angle between them no more than tol).
	 */
	public static Tuple3d[] planePlaneIsect(Plane3d a, Plane3d b, double tol) {
		Vector3d na = new Vector3d(a.x, a.y, a.z), nb = new Vector3d(b.x, b.y, b.z);
		Vector3d u = new Vector3d();
		u.cross(na, nb);
		double uu = u.dot(u);
		if (Math.sqrt(uu) <= tol * na.length() * nb.length())
			return null;

		// the point solves na.p = -a.w, nb.p = -b.w and u.p = 0
		Vector3d t1 = new Vector3d(), t2 = new Vector3d();
		t1.cross(nb, u);
		t2.cross(u, na);
		Point3d pt = new Point3d();
		pt.scaleAdd(-a.w, t1, pt);
		pt.scaleAdd(-b.w, t2, pt);
		pt.scale(1 / uu);

		u.normalize();
		return new Tuple3d[] { pt, u };
	}

	/**
	 * Which side of the plane the box lies on: 1 wholly in front (the side
	 * the normal points to), -1 wholly behind, 0 when the plane passes
	 * through it (within tol).
	 */
	public static int testPlaneAABox(Plane3d plane, AABox box, double tol) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		Point3d corner = new Point3d();
		for (int i = 0; i < 8; i++) {
			box.getCorner(i, corner);
			double d = plane.distance(corner);
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		if (min > tol)
			return 1;
		if (max < -tol)
			return -1;
		return 0;
	}
}
