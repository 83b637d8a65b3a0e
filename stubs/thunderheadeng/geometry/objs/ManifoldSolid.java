// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.ManifoldSolid:
// the solid bounded by a closed set of faces, that tells whether points are
// in it (by casting a ray and counting the faces it crosses).
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class ManifoldSolid {
	public enum PointClassify {
		INSIDE,
		OUTSIDE,
		/** On the boundary (within the tolerance). */
		ON
	}

	/** Ray directions, chosen to be unlikely to graze edges of axis-aligned models. */
	private static final Vector3d[] s_rays = { new Vector3d(0.5773, 0.5779, 0.5768),
			new Vector3d(-0.3101, 0.8217, 0.4782), new Vector3d(0.7071, -0.2253, -0.6702),
			new Vector3d(-0.6133, -0.4441, 0.6531) };

	/** The triangles of the faces, three points each. */
	private final List<Point3d[]> d_tris = new ArrayList<Point3d[]>();

	/**
	 * The solid bounded by the faces of the geometry.
	 *
	 * @param validate whether to check that the faces close (each edge of
	 *                 their triangles shared by two of them); if not, an
	 *                 IllegalArgumentException is thrown
	 */
	public ManifoldSolid(IGeom geom, boolean validate) {
		Map<String, Integer> edgeUses = validate ? new HashMap<String, Integer>() : null;
		for (IFace f : GeomUtil.explode(geom, IFace.class)) {
			Mesh m = f.triangulate(0);
			for (int i = 0; i + 2 < m.indices.length; i += 3) {
				Point3d[] t = { m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]],
						m.vertices[m.indices[i + 2]] };
				d_tris.add(t);
				if (validate) {
					for (int j = 0; j < 3; j++)
						edgeUses.merge(edgeKey(t[j], t[(j + 1) % 3]), 1, Integer::sum);
				}
			}
		}
		if (validate) {
			for (int n : edgeUses.values()) {
				if (n != 2)
					throw new IllegalArgumentException("The faces do not close a solid");
			}
		}
	}

	private static String edgeKey(Point3d a, Point3d b) {
		String ka = a.toString(), kb = b.toString();
		return ka.compareTo(kb) < 0 ? ka + kb : kb + ka;
	}

	/** Whether the point is in the solid, outside it, or on its boundary (within tol). */
	public PointClassify classify(Point3d pt, double tol) {
		for (Point3d[] t : d_tris) {
			if (closestPoint(pt, t).distance(pt) <= tol)
				return PointClassify.ON;
		}
		Boolean inside = null;
		for (Vector3d dir : s_rays) {
			inside = crossesOddly(pt, dir);
			if (inside != null)
				break;
		}
		return inside != null && inside ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** Whether the ray crosses the faces an odd number of times; null if it grazes an edge. */
	private Boolean crossesOddly(Point3d org, Vector3d dir) {
		int count = 0;
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), h = new Vector3d(), s = new Vector3d(),
				q = new Vector3d();
		for (Point3d[] t : d_tris) {
			e1.sub(t[1], t[0]);
			e2.sub(t[2], t[0]);
			h.cross(dir, e2);
			double det = e1.dot(h);
			double scale = e1.length() * e2.length();
			if (Math.abs(det) <= 1e-12 * scale)
				continue; // parallel to the triangle
			s.sub(org, t[0]);
			double u = s.dot(h) / det;
			q.cross(s, e1);
			double v = dir.dot(q) / det;
			double w = 1 - u - v;
			double tt = e2.dot(q) / det;
			if (tt <= 0 || u < -1e-9 || v < -1e-9 || w < -1e-9)
				continue;
			if (u < 1e-9 || v < 1e-9 || w < 1e-9)
				return null; // through an edge or corner: ambiguous
			count++;
		}
		return (count & 1) == 1;
	}

	/** The point of the triangle nearest p. */
	private static Point3d closestPoint(Point3d p, Point3d[] t) {
		Point3d a = t[0], b = t[1], c = t[2];
		Vector3d ab = new Vector3d(), ac = new Vector3d(), ap = new Vector3d();
		ab.sub(b, a);
		ac.sub(c, a);
		ap.sub(p, a);
		double d1 = ab.dot(ap), d2 = ac.dot(ap);
		if (d1 <= 0 && d2 <= 0)
			return a;
		Vector3d bp = new Vector3d();
		bp.sub(p, b);
		double d3 = ab.dot(bp), d4 = ac.dot(bp);
		if (d3 >= 0 && d4 <= d3)
			return b;
		double vc = d1 * d4 - d3 * d2;
		if (vc <= 0 && d1 >= 0 && d3 <= 0)
			return along(a, ab, d1 / (d1 - d3));
		Vector3d cp = new Vector3d();
		cp.sub(p, c);
		double d5 = ab.dot(cp), d6 = ac.dot(cp);
		if (d6 >= 0 && d5 <= d6)
			return c;
		double vb = d5 * d2 - d1 * d6;
		if (vb <= 0 && d2 >= 0 && d6 <= 0)
			return along(a, ac, d2 / (d2 - d6));
		double va = d3 * d6 - d5 * d4;
		if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
			Vector3d bc = new Vector3d();
			bc.sub(c, b);
			return along(b, bc, (d4 - d3) / ((d4 - d3) + (d5 - d6)));
		}
		double den = 1 / (va + vb + vc);
		Point3d ret = new Point3d(a);
		ret.scaleAdd(vb * den, ab, ret);
		ret.scaleAdd(vc * den, ac, ret);
		return ret;
	}

	private static Point3d along(Point3d p, Vector3d d, double t) {
		Point3d ret = new Point3d();
		ret.scaleAdd(t, d, p);
		return ret;
	}
}
