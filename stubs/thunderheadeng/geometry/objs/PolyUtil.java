// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.PolyUtil:
// making polygons, reading their points, and cutting them into triangles.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

public final class PolyUtil {
	private PolyUtil() {
	}

	/** A polygon of the loops: the outer loop (counter-clockwise seen from the front) first, then the holes. */
	public static IPolygon newPoly(Point3d[][] loops) {
		return new Polygon(loops.clone());
	}

	/** The number of points of all the polygon's loops. */
	public static int getNumVerts(IPolygon poly) {
		int n = 0;
		for (int l = 0, nl = poly.getNumLoops(); l < nl; l++)
			n += poly.getNumPoints(l);
		return n;
	}

	/** The points of all the loops, one after the other; copy for new Point3d objects. */
	public static Point3d[] getAllVerts(IPolygon poly, boolean copy) {
		Point3d[] ret = new Point3d[getNumVerts(poly)];
		int k = 0;
		for (int l = 0, nl = poly.getNumLoops(); l < nl; l++) {
			for (int i = 0, np = poly.getNumPoints(l); i < np; i++) {
				Point3d p = poly.getPoint(l, i);
				ret[k++] = copy ? new Point3d(p) : p;
			}
		}
		return ret;
	}

	/** Whether the polygons have the same loops of the same points, in the same order (or are both null). */
	public static boolean polysEqual(IPolygon a, IPolygon b) {
		if (a == null || b == null)
			return a == b;
		if (a.getNumLoops() != b.getNumLoops())
			return false;
		for (int l = 0, nl = a.getNumLoops(); l < nl; l++) {
			if (a.getNumPoints(l) != b.getNumPoints(l))
				return false;
			for (int i = 0, np = a.getNumPoints(l); i < np; i++) {
				if (!a.getPoint(l, i).equals(b.getPoint(l, i)))
					return false;
			}
		}
		return true;
	}

	/** The points of each loop; copy for new Point3d objects. */
	public static Point3d[][] getLoops(IPolygon poly, boolean copy) {
		Point3d[][] ret = new Point3d[poly.getNumLoops()][];
		for (int l = 0; l < ret.length; l++) {
			ret[l] = new Point3d[poly.getNumPoints(l)];
			for (int i = 0; i < ret[l].length; i++) {
				Point3d p = poly.getPoint(l, i);
				ret[l][i] = copy ? new Point3d(p) : p;
			}
		}
		return ret;
	}

	/**
	 * The loop as the matrix places it. A mirroring matrix would turn the
	 * loop to face inward, so the loop is then run the other way (from the
	 * same first point: v0, v(n-1), ..., v1).
	 */
	static Point3d[] transformLoop(Point3d[] loop, Matrix4d m) {
		boolean mirror = m.determinant() < 0;
		int n = loop.length;
		Point3d[] ret = new Point3d[n];
		for (int i = 0; i < n; i++) {
			Point3d p = new Point3d();
			m.transform(loop[i], p);
			ret[mirror ? (n - i) % n : i] = p;
		}
		return ret;
	}

	/** The points replaced by the optimizer's shared ones: the same array when none changes. */
	static Point3d[] optimize(Point3d[] pts, IPointOptimizer opter) {
		Point3d[] ret = pts;
		for (int i = 0; i < pts.length; i++) {
			Point3d p = (Point3d) opter.getExisting(pts[i]);
			if (p != pts[i]) {
				if (ret == pts)
					ret = pts.clone();
				ret[i] = p;
			}
		}
		return ret;
	}

	/** The edges of all the polygon's loops as a segment list mesh. */
	static Mesh getOutline(IPolygon poly) {
		Point3d[] verts = getAllVerts(poly, false);
		int[] ind = new int[2 * verts.length];
		int base = 0, k = 0;
		for (int l = 0, nl = poly.getNumLoops(); l < nl; l++) {
			int n = poly.getNumPoints(l);
			for (int i = 0; i < n; i++) {
				ind[k++] = base + i;
				ind[k++] = base + (i + 1) % n;
			}
			base += n;
		}
		return new Mesh(verts, ind, (byte) 1);
	}

	/**
	 * Cuts the polygon into triangles (ear clipping, holes first joined to
	 * the outer loop by bridges), each counter-clockwise seen from the
	 * polygon's front.
	 *
	 * @return three indices a triangle into getAllVerts(poly)
	 */
	static int[] triangulate(IPolygon poly) {
		Point3d[][] loops = getLoops(poly, false);
		int total = 0;
		for (Point3d[] l : loops)
			total += l.length;
		if (loops.length == 0 || loops[0].length < 3)
			return new int[0];

		// project onto the plane of the axes the normal is least along, outer loop counter-clockwise
		Plane3d plane = new Plane3d(false, loops[0]);
		double[] n = { plane.x, plane.y, plane.z };
		int k = 2;
		if (Math.abs(n[0]) >= Math.abs(n[1]) && Math.abs(n[0]) >= Math.abs(n[2]))
			k = 0;
		else if (Math.abs(n[1]) >= Math.abs(n[2]))
			k = 1;
		double sign = n[k] < 0 ? -1 : 1;
		double[] u = new double[total], v = new double[total];
		int base = 0;
		int[] loopStart = new int[loops.length];
		for (int l = 0; l < loops.length; l++) {
			loopStart[l] = base;
			for (Point3d p : loops[l]) {
				double[] c = { p.x, p.y, p.z };
				u[base] = c[(k + 1) % 3];
				v[base] = sign * c[(k + 2) % 3];
				base++;
			}
		}

		List<Integer> ring = new ArrayList<Integer>();
		for (int i = 0; i < loops[0].length; i++)
			ring.add(i);

		// holes run clockwise; join them, rightmost first, each at its rightmost point
		List<List<Integer>> holes = new ArrayList<List<Integer>>();
		for (int l = 1; l < loops.length; l++) {
			if (loops[l].length < 3)
				continue;
			List<Integer> h = new ArrayList<Integer>();
			for (int i = 0; i < loops[l].length; i++)
				h.add(loopStart[l] + i);
			if (area(h, u, v) > 0)
				h = reverse(h);
			holes.add(h);
		}
		holes.sort(Comparator.comparingDouble((List<Integer> h) -> maxU(h, u)).reversed());
		for (int hi = 0; hi < holes.size(); hi++) {
			List<Integer> h = holes.get(hi);
			int mi = 0;
			for (int i = 1; i < h.size(); i++) {
				if (u[h.get(i)] > u[h.get(mi)])
					mi = i;
			}
			int m = h.get(mi);
			int bridge = findBridge(m, ring, holes.subList(hi, holes.size()), u, v);
			List<Integer> joined = new ArrayList<Integer>(ring.subList(0, bridge + 1));
			for (int i = 0; i <= h.size(); i++)
				joined.add(h.get((mi + i) % h.size()));
			joined.addAll(ring.subList(bridge, ring.size()));
			ring = joined;
		}

		return clipEars(ring, u, v);
	}

	/** Twice the signed area of the loop (positive counter-clockwise). */
	private static double area(List<Integer> loop, double[] u, double[] v) {
		double a = 0;
		for (int i = 0, n = loop.size(); i < n; i++) {
			int p = loop.get(i), q = loop.get((i + 1) % n);
			a += u[p] * v[q] - u[q] * v[p];
		}
		return a;
	}

	private static List<Integer> reverse(List<Integer> loop) {
		List<Integer> r = new ArrayList<Integer>(loop);
		java.util.Collections.reverse(r);
		return r;
	}

	private static double maxU(List<Integer> loop, double[] u) {
		double m = Double.NEGATIVE_INFINITY;
		for (int i : loop)
			m = Math.max(m, u[i]);
		return m;
	}

	/**
	 * The position in the ring of the nearest point that the hole point m
	 * sees: the bridge from it to m crosses no edge of the ring or holes.
	 */
	private static int findBridge(int m, List<Integer> ring, List<List<Integer>> holes, double[] u,
			double[] v) {
		Integer[] order = new Integer[ring.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.comparingDouble(
				i -> sq(u[ring.get(i)] - u[m]) + sq(v[ring.get(i)] - v[m])));
		for (int oi : order) {
			int p = ring.get(oi);
			if (!clearOf(p, m, ring, u, v))
				continue;
			boolean clear = true;
			for (List<Integer> h : holes) {
				if (!clearOf(p, m, h, u, v)) {
					clear = false;
					break;
				}
			}
			if (clear)
				return oi;
		}
		return order[0];
	}

	/** Whether the segment p..m crosses no edge of the loop (edges that meet it at an end aside). */
	private static boolean clearOf(int p, int m, List<Integer> loop, double[] u, double[] v) {
		for (int i = 0, n = loop.size(); i < n; i++) {
			int a = loop.get(i), b = loop.get((i + 1) % n);
			if (same(a, p, u, v) || same(b, p, u, v) || same(a, m, u, v) || same(b, m, u, v))
				continue;
			if (segmentsCross(u[p], v[p], u[m], v[m], u[a], v[a], u[b], v[b]))
				return false;
		}
		return true;
	}

	private static boolean segmentsCross(double ax, double ay, double bx, double by, double cx,
			double cy, double dx, double dy) {
		double d1 = cross(cx, cy, dx, dy, ax, ay), d2 = cross(cx, cy, dx, dy, bx, by);
		double d3 = cross(ax, ay, bx, by, cx, cy), d4 = cross(ax, ay, bx, by, dx, dy);
		return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0)) && d1 != 0 && d2 != 0 && d3 != 0
				&& d4 != 0;
	}

	private static boolean same(int a, int b, double[] u, double[] v) {
		return u[a] == u[b] && v[a] == v[b];
	}

	private static double sq(double x) {
		return x * x;
	}

	/** (b - a) x (c - a). */
	private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
		return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
	}

	/** Ear clipping of a counter-clockwise ring (which may pass through a point twice, at bridges). */
	private static int[] clipEars(List<Integer> ring, double[] u, double[] v) {
		List<Integer> r = new ArrayList<Integer>(ring);
		int[] out = new int[3 * Math.max(r.size() - 2, 0)];
		int k = 0;
		double scale = 0;
		for (int i : r)
			scale = Math.max(scale, Math.abs(u[i]) + Math.abs(v[i]));
		double eps = 1e-14 * scale * scale;

		while (r.size() > 3) {
			int n = r.size(), ear = -1;
			for (int i = 0; i < n && ear < 0; i++) {
				int a = r.get((i + n - 1) % n), b = r.get(i), c = r.get((i + 1) % n);
				if (cross(u[a], v[a], u[b], v[b], u[c], v[c]) <= eps)
					continue;
				boolean empty = true;
				for (int j = 0; j < n && empty; j++) {
					int p = r.get(j);
					if (same(p, a, u, v) || same(p, b, u, v) || same(p, c, u, v))
						continue;
					int pp = r.get((j + n - 1) % n), pn = r.get((j + 1) % n);
					if (cross(u[pp], v[pp], u[p], v[p], u[pn], v[pn]) > eps)
						continue; // only reflex points can lie in an ear
					empty = !(cross(u[a], v[a], u[b], v[b], u[p], v[p]) >= 0
							&& cross(u[b], v[b], u[c], v[c], u[p], v[p]) >= 0
							&& cross(u[c], v[c], u[a], v[a], u[p], v[p]) >= 0);
				}
				if (empty)
					ear = i;
			}
			if (ear < 0)
				ear = 0; // degenerate (flat or self-crossing): cut anyway so as to finish
			out[k++] = r.get((ear + n - 1) % n);
			out[k++] = r.get(ear);
			out[k++] = r.get((ear + 1) % n);
			r.remove(ear);
		}
		if (r.size() == 3) {
			out[k++] = r.get(0);
			out[k++] = r.get(1);
			out[k++] = r.get(2);
		}
		return k == out.length ? out : Arrays.copyOf(out, k);
	}
}
