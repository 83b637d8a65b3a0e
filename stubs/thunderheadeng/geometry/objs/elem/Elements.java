// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.Elements:
// the elements a geometry node keeps for its primitives, and what is done
// with them. A node's elements are a property set: CREASE (which polygon
// edges are creases), ORIENT (which way each primitive's loops run against
// its kept elements) and UV (texture coordinate sets by name).
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPrimProps;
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

	/** Whether each polygon edge is a crease (drawn in outlines); all are, unless told otherwise. */
	public static final ElemProp<IElemSource<Boolean>> CREASE = new ElemProp<IElemSource<Boolean>>(
			"crease", new ElementValue<Boolean>(Boolean.TRUE));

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

	/** A key of the undirected edge between two vertex indices. */
	static long edgeKey(int a, int b) {
		return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
	}
}
