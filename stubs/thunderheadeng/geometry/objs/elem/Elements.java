// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.Elements:
// the elements a geometry node keeps for its primitives, and what is done
// with them. A node's elements are a property set: CREASE (which polygon
// edges are creases), ORIENT (which way each primitive's loops run against
// its kept elements) and UV (texture coordinate sets by name).
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TriConsumer;

public final class Elements {
	private Elements() {
	}

	/** Which way a primitive's loops run against the order its elements were kept in. */
	public enum Orient {
		/** As kept. */
		NORMAL,
		/** The other way (the geometry has been mirrored): v0, v(n-1), ..., v1. */
		REVERSED
	}

	/** The key of a kind of element; its default holds for primitives given none. */
	public static class ElemProp<T> extends IPropertySet.Prop<T> {
		private static final long serialVersionUID = 1L;

		public ElemProp(String name, T defaultValue) {
			super(name, defaultValue);
		}
	}

	/**
	 * Every polygon edge a crease: the default of CREASE, and what
	 * generateCreasesFromFacets gives when it finds no smooth edge (the one
	 * object, so that it may be told by identity).
	 */
	public static final IElemSource<Boolean> ALL_CREASE = new ElementValue<Boolean>(Boolean.TRUE);

	/** Whether each polygon edge is a crease (drawn in outlines); all are, unless told otherwise. */
	public static final ElemProp<IElemSource<Boolean>> CREASE = new ElemProp<IElemSource<Boolean>>(
			"crease", ALL_CREASE);

	/** Which way each primitive's loops run; NORMAL unless mirrored. */
	public static final ElemProp<IElemSource<Orient>> ORIENT = new ElemProp<IElemSource<Orient>>(
			"orient", new ElementValue<Orient>(Orient.NORMAL));

	/** The texture coordinate sets, by name; none unless given. */
	public static final ElemProp<Map<String, IElemSource<Point2d>>> UV = new ElemProp<Map<String, IElemSource<Point2d>>>(
			"uv", Collections.<String, IElemSource<Point2d>>emptyMap());

	/** The kinds of element other than UV. */
	public static final List<ElemProp<?>> FIXED = Collections
			.unmodifiableList(Arrays.<ElemProp<?>>asList(CREASE, ORIENT));

	/** No elements: every kind at its default (never to be changed). */
	public static final IPropertySet NONE = new PropertySet();

	/**
	 * Texture coordinates not yet given: the object's own mapping is to be
	 * put in their place. Until then each point maps by dropping the axis
	 * its polygon faces most along.
	 */
	public static final IElemSource<Point2d> NO_UV = new NoUV();

	private static final class NoUV implements IElemSource<Point2d> {
		private static final long serialVersionUID = 1L;

		@Override
		public IElemSource<Point2d> getPrimSource(int prim) {
			return this;
		}

		@Override
		public Point2d getVertexElement(IPolygon poly, int vert, Orient orient, IPrimProps props) {
			int l = 0;
			while (vert >= poly.getNumPoints(l)) {
				vert -= poly.getNumPoints(l);
				l++;
			}
			Point3d p = poly.getPoint(l, vert);
			thunderheadeng.geometry.Plane3d pl = poly.getPlane(false);
			double ax = Math.abs(pl.x), ay = Math.abs(pl.y), az = Math.abs(pl.z);
			if (ax >= ay && ax >= az)
				return new Point2d(pl.x >= 0 ? p.y : -p.y, p.z);
			if (ay >= az)
				return new Point2d(pl.y >= 0 ? -p.x : p.x, p.z);
			return new Point2d(pl.z >= 0 ? p.x : -p.x, p.y);
		}

		@Override
		public IElemSource<Point2d> subset(int start, int count) {
			return this;
		}

		/** Keeps the one instance when read back from a saved model. */
		private Object readResolve() {
			return NO_UV;
		}
	}

	/**
	 * Where files written before texture coordinate sets had names kept the
	 * one set (read back only: fixLegacy moves it into UV).
	 */
	private static final ElemProp<IElemSource<Point2d>> s_legacyUV = new ElemProp<IElemSource<Point2d>>(
			"texcoord", NO_UV);

	/** The name the one texture coordinate set of an old file is given (that of the sets objects make). */
	private static final String s_legacyUVSet = "uvset";

	/** A new, empty element set. */
	public static IPropertySet newElements() {
		return new PropertySet();
	}

	/** A new element set with one texture coordinate set. */
	public static IPropertySet newElements(String uvSetId, IElemSource<Point2d> uv) {
		IPropertySet ret = new PropertySet();
		ret.set(UV, Collections.singletonMap(uvSetId, uv));
		return ret;
	}

	/** A copy of the elements as the transform leaves them (see transformEq). */
	public static IPropertySet transform(IPropertySet elems, TransformInfo xform) {
		IPropertySet ret = copy(elems);
		transformEq(ret, xform);
		return ret;
	}

	/** Changes the elements as the transform leaves them: a mirroring transform reverses every orientation. */
	public static void transformEq(IPropertySet elems, TransformInfo xform) {
		if (xform.getMatrix().determinant() < 0)
			elems.setIfNotDefault(ORIENT, flip(elems.get(ORIENT)));
	}

	private static IElemSource<Orient> flip(IElemSource<Orient> src) {
		if (src instanceof ElementValue) {
			Orient o = ((ElementValue<Orient>) src).d_value;
			return new ElementValue<Orient>(o == Orient.NORMAL ? Orient.REVERSED : Orient.NORMAL);
		}
		if (src instanceof ElementUniform)
			return new ElementUniform<Orient>(flip(src.getPrimSource(0)));
		if (src instanceof ElementList)
			return ((ElementList<Orient>) src).mapParts(Elements::flip);
		throw new IllegalArgumentException("not an orientation element: " + src);
	}

	/** A copy of the elements with those at their defaults left out, ready to keep. */
	public static IPropertySet finalizeElements(IPropertySet elems) {
		IPropertySet ret = new PropertySet();
		for (ElemProp<?> p : FIXED)
			copyIfNotDefault(elems, ret, p);
		Map<String, IElemSource<Point2d>> uv = elems.get(UV);
		if (uv != null && !uv.isEmpty())
			ret.set(UV, uv);
		return ret;
	}

	private static <T> void copyIfNotDefault(IPropertySet from, IPropertySet to, ElemProp<T> p) {
		to.setIfNotDefault(p, from.get(p));
	}

	/** A copy of the elements set in elems. */
	static IPropertySet copy(IPropertySet elems) {
		IPropertySet ret = new PropertySet();
		for (ElemProp<?> p : FIXED)
			copyDefined(elems, ret, p);
		copyDefined(elems, ret, UV);
		return ret;
	}

	private static <T> void copyDefined(IPropertySet from, IPropertySet to, ElemProp<T> p) {
		if (from.isDefined(p))
			to.set(p, from.get(p));
	}

	/**
	 * Goes through the primitives in runs of faces: each run of polygons, and
	 * each run of other faces (which are to be cut into triangles), is handed
	 * to the consumer with the index of its first primitive (counting all the
	 * primitives, those that are not faces too) and whether it is of polygons.
	 */
	public static void processPolys(List<? extends IGeom> prims,
			TriConsumer<List<IFace>, Integer, Boolean> consumer) {
		List<IFace> run = new java.util.ArrayList<IFace>();
		boolean runPolys = false;
		int runStart = 0, index = 0;
		for (IGeom g : prims) {
			boolean face = g instanceof IFace, poly = g instanceof IPolygon;
			if (!run.isEmpty() && (!face || poly != runPolys)) {
				consumer.accept(run, runStart, runPolys);
				run = new java.util.ArrayList<IFace>();
			}
			if (face) {
				if (run.isEmpty()) {
					runStart = index;
					runPolys = poly;
				}
				run.add((IFace) g);
			}
			index += g.getNumPrims(7);
		}
		if (!run.isEmpty())
			consumer.accept(run, runStart, runPolys);
	}

	/**
	 * The elements of an old file in today's form: a texture coordinate set
	 * kept under the old single-set key becomes the set named "uvset" (unless
	 * a set of that name is already given). The same object when nothing
	 * needs fixing.
	 */
	public static IPropertySet fixLegacy(IPropertySet elems) {
		if (!elems.isDefined(s_legacyUV))
			return elems;
		IPropertySet ret = copy(elems);
		IElemSource<Point2d> old = elems.get(s_legacyUV);
		Map<String, IElemSource<Point2d>> uv = elems.get(UV);
		if (old != null && !old.equals(NO_UV) && !uv.containsKey(s_legacyUVSet)) {
			Map<String, IElemSource<Point2d>> sets = new LinkedHashMap<String, IElemSource<Point2d>>();
			sets.put(s_legacyUVSet, old);
			sets.putAll(uv);
			ret.set(UV, sets);
		}
		return ret;
	}

	/**
	 * The crease flags of the geometry's primitives, by primitive index: an
	 * edge of a polygon is a crease unless exactly one other polygon shares
	 * it, running along it the other way, lying in the same plane and facing
	 * the same way, with equal display properties. Edges of other faces are
	 * all creases. ALL_CREASE itself when every edge is a crease.
	 *
	 * @param props   the display properties of the primitives, one a primitive
	 * @param orients which way each primitive's loops run against the order
	 *                its flags are kept in
	 */
	public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IPropsSrc props,
			IElemSource<Orient> orients) {
		List<IPolygon> polys = new ArrayList<IPolygon>();
		List<Integer> prims = new ArrayList<Integer>();
		collectPolys(geom, polys, prims, new int[1]);

		// each edge, by its ends (points told apart to a tolerance), with its uses: { polygon, edge, forward }
		AABox box = geom.getBoundingBox(new AABox());
		double tol = 1e-9 * Math.max(1, Math.max(maxAbs(box.getMin()), maxAbs(box.getMax())));
		Map<List<Long>, Integer> pointIds = new HashMap<List<Long>, Integer>();
		Map<Long, List<int[]>> uses = new HashMap<Long, List<int[]>>();
		Boolean[][] flags = new Boolean[polys.size()][];
		Vector3d[] normals = new Vector3d[polys.size()];
		for (int p = 0; p < polys.size(); p++) {
			IPolygon poly = polys.get(p);
			flags[p] = new Boolean[PolyUtil.getNumVerts(poly)];
			Arrays.fill(flags[p], Boolean.TRUE);
			normals[p] = poly.getNormal(true);
			for (int l = 0, v = 0, nl = poly.getNumLoops(); l < nl; l++) {
				int n = poly.getNumPoints(l);
				for (int i = 0; i < n; i++, v++) {
					int a = pointId(pointIds, poly.getPoint(l, i), tol);
					int b = pointId(pointIds, poly.getPoint(l, (i + 1) % n), tol);
					if (a != b)
						uses.computeIfAbsent(edgeKey(a, b), k -> new ArrayList<int[]>(2))
								.add(new int[] { p, v, a < b ? 1 : 0 });
				}
			}
		}
		for (List<int[]> u : uses.values()) {
			if (u.size() != 2)
				continue;
			int[] e = u.get(0), f = u.get(1);
			if (e[0] == f[0] || e[2] == f[2] || normals[e[0]].dot(normals[f[0]]) < 1 - 1e-9)
				continue;
			if (!Objects.equals(props.get(prims.get(e[0])), props.get(prims.get(f[0]))))
				continue;
			flags[e[0]][e[1]] = Boolean.FALSE;
			flags[f[0]][f[1]] = Boolean.FALSE;
		}

		ElementBuilder<Boolean> ret = ElementBuilders.crease();
		for (int p = 0; p < polys.size(); p++) {
			int prim = prims.get(p);
			ret.fillTo(prim);
			if (Arrays.asList(flags[p]).contains(Boolean.FALSE))
				ret.add(new ElementPoly<Boolean>(keptOrder(polys.get(p), flags[p], orients.getPrimElement(prim))), 1);
			else
				ret.add(ALL_CREASE, 1);
		}
		ret.fillTo(geom.getNumPrims(7));
		return ret.finish();
	}

	/** Adds the geometry's polygons, and the index of each among all its primitives, in order. */
	private static void collectPolys(IGeom geom, List<IPolygon> polys, List<Integer> prims, int[] index) {
		if (geom instanceof IPolygon) {
			polys.add((IPolygon) geom);
			prims.add(index[0]);
			index[0] += geom.getNumPrims(7);
		} else if (geom.canExplode()) {
			for (IGeom g : geom.explode(new ArrayList<IGeom>()))
				collectPolys(g, polys, prims, index);
		} else {
			index[0] += geom.getNumPrims(7);
		}
	}

	private static double maxAbs(Point3d p) {
		double m = Math.max(Math.abs(p.x), Math.max(Math.abs(p.y), Math.abs(p.z)));
		return Double.isInfinite(m) ? 0 : m;
	}

	/** The number of the point (new points numbered as met), points within the tolerance being one. */
	private static int pointId(Map<List<Long>, Integer> ids, Point3d p, double tol) {
		List<Long> key = Arrays.asList(Math.round(p.x / tol), Math.round(p.y / tol), Math.round(p.z / tol));
		Integer id = ids.get(key);
		if (id == null) {
			id = ids.size();
			ids.put(key, id);
		}
		return id;
	}

	/** Flags of the edges as the polygon's loops now run, in the order they are kept in (see ElementPoly). */
	private static Boolean[] keptOrder(IPolygon poly, Boolean[] flags, Orient orient) {
		if (orient != Orient.REVERSED)
			return flags;
		Boolean[] ret = new Boolean[flags.length];
		for (int l = 0, start = 0, nl = poly.getNumLoops(); l < nl; l++) {
			int n = poly.getNumPoints(l);
			for (int j = 0; j < n; j++)
				ret[start + n - 1 - j] = flags[start + j];
			start += n;
		}
		return ret;
	}

	/** A key of the undirected edge between two vertex indices. */
	static long edgeKey(int a, int b) {
		return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
	}
}
