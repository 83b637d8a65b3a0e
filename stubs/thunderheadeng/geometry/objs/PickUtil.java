// Part of the stand-in for Thunderhead's shared library package thunderheadeng.geometry.objs:
// the ray and box picking of IGeom, done on its primitives.
package thunderheadeng.geometry.objs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

final class PickUtil {
	private PickUtil() {
	}

	private static boolean accepts(IIsectFilter pf, Object source, GeomType type) {
		return pf == null || pf.acceptGeomType(source, type);
	}

	static void pickPoints(IGeom geom, IIsectCollector col, IIsectFilter pf, Object source,
			Point3d org, Point3d end, ITest<AABox> test) {
		if (pf != null && !pf.acceptPickObject(source))
			return;
		boolean faces = accepts(pf, source, GeomType.FACE);
		boolean edges = accepts(pf, source, GeomType.EDGE);
		boolean verts = accepts(pf, source, GeomType.VERTEX);

		for (IPrimitive p : GeomUtil.explodeToTypes(geom, 7)) {
			if (test != null && test.test(p.getBoundingBox(new AABox())) == Containment.OUTSIDE)
				continue;
			if (p instanceof Point) {
				if (verts)
					col.add(source, p, GeomType.VERTEX, new Point3d(((Point) p).loc));
				continue;
			}

			Mesh outline;
			if (p instanceof IFace) {
				Mesh tris = ((IFace) p).triangulate(0);
				if (faces) {
					Point3d hit = nearestHit(tris, org, end);
					if (hit != null)
						col.add(source, p, GeomType.FACE, hit);
				}
				outline = p instanceof IPolygon ? PolyUtil.getOutline((IPolygon) p) : boundary(tris);
			} else if (p instanceof ICurve) {
				outline = ((ICurve) p).getSegments(0);
			} else {
				continue;
			}

			if (edges) {
				for (int i = 0; i + 1 < outline.indices.length; i += 2) {
					col.add(source, p, GeomType.EDGE, nearestOnSegment(outline.vertices[outline.indices[i]],
							outline.vertices[outline.indices[i + 1]], org, end));
				}
			}
			if (verts) {
				for (Point3d v : outline.vertices)
					col.add(source, p, GeomType.VERTEX, new Point3d(v));
			}
		}
	}

	static void pickBox(IGeom geom, Object source, IIsectFilter pf, ConvexHull hull,
			IBoxCollector col) throws CancelledException {
		if (pf != null && !pf.acceptPickObject(source))
			return;
		for (IPrimitive p : GeomUtil.explodeToTypes(geom, 7)) {
			Point3d[] verts;
			GeomType type;
			if (p instanceof Point) {
				type = GeomType.VERTEX;
				verts = new Point3d[] { ((Point) p).loc };
			} else if (p instanceof IPolygon) {
				type = GeomType.FACE;
				verts = PolyUtil.getAllVerts((IPolygon) p, false);
			} else if (p instanceof IFace) {
				type = GeomType.FACE;
				verts = ((IFace) p).triangulate(0).vertices;
			} else if (p instanceof ICurve) {
				type = GeomType.EDGE;
				verts = ((ICurve) p).getSegments(0).vertices;
			} else {
				continue;
			}
			if (!accepts(pf, source, type))
				continue;
			boolean inside = true;
			for (Point3d v : verts) {
				if (!hull.contains(v, 0)) {
					inside = false;
					break;
				}
			}
			if (inside)
				col.add(source, p);
		}
	}

	/** The nearest point where the segment from org to end crosses a triangle of the mesh, or null. */
	private static Point3d nearestHit(Mesh tris, Point3d org, Point3d end) {
		Vector3d dir = new Vector3d();
		dir.sub(end, org);
		double best = Double.POSITIVE_INFINITY;
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), h = new Vector3d(), s = new Vector3d(),
				q = new Vector3d();
		for (int i = 0; i + 2 < tris.indices.length; i += 3) {
			Point3d a = tris.vertices[tris.indices[i]], b = tris.vertices[tris.indices[i + 1]],
					c = tris.vertices[tris.indices[i + 2]];
			// Moeller-Trumbore, t in [0, 1] along org..end
			e1.sub(b, a);
			e2.sub(c, a);
			h.cross(dir, e2);
			double det = e1.dot(h);
			if (Math.abs(det) < 1e-15)
				continue;
			s.sub(org, a);
			double u = s.dot(h) / det;
			if (u < 0 || u > 1)
				continue;
			q.cross(s, e1);
			double v = dir.dot(q) / det;
			if (v < 0 || u + v > 1)
				continue;
			double t = e2.dot(q) / det;
			if (t >= 0 && t <= 1 && t < best)
				best = t;
		}
		if (best == Double.POSITIVE_INFINITY)
			return null;
		Point3d ret = new Point3d();
		ret.scaleAdd(best, dir, org);
		return ret;
	}

	/** The segments of the mesh's triangles that only one triangle uses: the face's border. */
	private static Mesh boundary(Mesh tris) {
		Map<Long, Integer> uses = new HashMap<Long, Integer>();
		for (int i = 0; i + 2 < tris.indices.length; i += 3) {
			for (int j = 0; j < 3; j++)
				uses.merge(edgeKey(tris.indices[i + j], tris.indices[i + (j + 1) % 3]), 1, Integer::sum);
		}
		List<Integer> idx = new java.util.ArrayList<Integer>();
		for (int i = 0; i + 2 < tris.indices.length; i += 3) {
			for (int j = 0; j < 3; j++) {
				int a = tris.indices[i + j], b = tris.indices[i + (j + 1) % 3];
				if (uses.get(edgeKey(a, b)) == 1) {
					idx.add(a);
					idx.add(b);
				}
			}
		}
		int[] ind = new int[idx.size()];
		for (int i = 0; i < ind.length; i++)
			ind[i] = idx.get(i);
		return new Mesh(tris.vertices, ind, (byte) 1);
	}

	/** A key of the undirected edge between two vertex indices. */
	private static long edgeKey(int a, int b) {
		return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
	}

	/** The point of the segment a..b nearest the segment org..end. */
	private static Point3d nearestOnSegment(Point3d a, Point3d b, Point3d org, Point3d end) {
		Vector3d d1 = new Vector3d(), d2 = new Vector3d(), r = new Vector3d();
		d1.sub(b, a);
		d2.sub(end, org);
		r.sub(a, org);
		double aa = d1.dot(d1), ee = d2.dot(d2), f = d2.dot(r);
		double s;
		if (aa <= 1e-30) {
			s = 0;
		} else if (ee <= 1e-30) {
			s = clamp(-d1.dot(r) / aa);
		} else {
			double c = d1.dot(r), bb = d1.dot(d2), den = aa * ee - bb * bb;
			s = den > 1e-30 ? clamp((bb * f - c * ee) / den) : 0;
			double t = (bb * s + f) / ee;
			if (t < 0)
				s = clamp(-c / aa);
			else if (t > 1)
				s = clamp((bb - c) / aa);
		}
		Point3d ret = new Point3d();
		ret.scaleAdd(s, d1, a);
		return ret;
	}

	private static double clamp(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}
}
