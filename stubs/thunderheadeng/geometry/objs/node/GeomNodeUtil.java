// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.node.GeomNodeUtil:
// making geometry nodes, and the tree walks IGeomNode's methods share.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public final class GeomNodeUtil {
	private GeomNodeUtil() {
	}

	/** The name of the texture coordinate set given to nodes that have none. */
	private static final String s_defaultUVSet = "uvset";

	/** A node of the geometry alone, its primitives with default elements. */
	public static GeomNodeLeaf newNode(IGeom geom) {
		return new GeomNodeLeaf(geom, Elements.NONE);
	}

	/** A node of the geometry alone, with the elements of its primitives. */
	public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elems) {
		return new GeomNodeLeaf(geom, elems);
	}

	/** A node with the transform, geometry, elements and children. */
	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elems,
			Collection<? extends IGeomNode> children) {
		if (children.isEmpty() && xform.getInfo().isIdentity())
			return new GeomNodeLeaf(geom, elems);
		return new GeomNode(xform, geom, elems, children);
	}

	/** The transform a after b. */
	static TransformInfo compose(TransformInfo a, TransformInfo b) {
		if (a == null || a.isIdentity())
			return b;
		if (b.isIdentity())
			return a;
		Matrix4d m = a.getMatrix();
		m.mul(b.getMatrix());
		return new TransformInfo(m);
	}

	/** Visits the node and the nodes below it in order, each with the transform that places its geometry. */
	static void walk(IGeomNode node, TransformInfo parent, BiConsumer<TransformInfo, IGeomNode> visit) {
		TransformInfo t = compose(parent, node.getLocalTransform().getInfo());
		visit.accept(t, node);
		for (IGeomNode c : node.getChildren())
			walk(c, t, visit);
	}

	/** Gives a node's new elements from its old ones, its first primitive's index and its number of primitives. */
	interface ElemMapper {
		IPropertySet apply(IPropertySet elems, int base, int count);
	}

	/** The tree with each node's elements mapped; nodes whose elements and children stay the same are kept. */
	static IGeomNode mapElements(IGeomNode node, ElemMapper m) {
		return mapElements(node, m, new int[1]);
	}

	private static IGeomNode mapElements(IGeomNode node, ElemMapper m, int[] base) {
		int n = node.getLocalGeom().getNumPrims(7);
		IPropertySet elems = m.apply(node.getLocalElements(), base[0], n);
		base[0] += n;
		boolean changed = elems != node.getLocalElements();
		List<IGeomNode> children = new ArrayList<IGeomNode>(node.getChildren().size());
		for (IGeomNode c : node.getChildren()) {
			IGeomNode mc = mapElements(c, m, base);
			changed |= mc != c;
			children.add(mc);
		}
		return changed ? newNode(node.getLocalTransform(), node.getLocalGeom(), elems, children) : node;
	}

	/**
	 * The source of count primitives, each f(base + i, its old source), or
	 * null when f leaves every one as it was.
	 */
	static IElemSource<Point2d> mapPrims(IElemSource<Point2d> src, int base, int count,
			BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f) {
		ElementsBuilder b = new ElementsBuilder();
		boolean changed = false;
		for (int i = 0; i < count; i++) {
			IElemSource<Point2d> old = src.getPrimSource(i);
			IElemSource<Point2d> ns = f.apply(base + i, old);
			changed |= ns != old;
			b.addUV(s_defaultUVSet, ns, 1);
			b.next(1);
		}
		return changed ? b.finish().get(Elements.UV).get(s_defaultUVSet) : null;
	}

	/**
	 * The elements of the kind of count primitives, each f(base + i, its old
	 * source), or null when f leaves every one as it was.
	 */
	static <T> IElemSource<T> mapPrims(Elements.ElemProp<IElemSource<T>> prop, IElemSource<T> src, int base,
			int count, BiFunction<Integer, IElemSource<T>, IElemSource<T>> f) {
		ElementsBuilder b = new ElementsBuilder();
		boolean changed = false;
		for (int i = 0; i < count; i++) {
			IElemSource<T> old = src.getPrimSource(i);
			IElemSource<T> ns = f.apply(base + i, old);
			changed |= ns != old;
			b.add(prop, ns, 1);
			b.next(1);
		}
		return changed ? b.finish().get(prop) : null;
	}

	/**
	 * Adds the pieces of the geometry that hold primitives of the kinds in
	 * the mask, placed by the transform, and their elements (from index[0]
	 * on in elems), as steps of the builder; a piece that mixes kinds is
	 * broken up, or kept whole when it does not break. Moves index[0] past
	 * the geometry's primitives.
	 */
	static void keepPrims(IGeom geom, int mask, TransformInfo xform, IPropertySet elems, int[] index,
			List<IGeom> geoms, ElementsBuilder b) {
		int all = geom.getNumPrims(7), kept = geom.getNumPrims(mask);
		if (kept > 0 && kept < all && geom.canExplode()) {
			for (IGeom g : geom.explode(new ArrayList<IGeom>()))
				keepPrims(g, mask, xform, elems, index, geoms, b);
			return;
		}
		if (kept > 0) {
			geoms.add(geom.transform(xform, 0));
			for (Elements.ElemProp<?> p : Elements.FIXED)
				b.add(p, ((IElemSource<?>) elems.get(p)).subset(index[0], all), all);
			for (Map.Entry<String, IElemSource<Point2d>> e : elems.get(Elements.UV).entrySet())
				b.addUV(e.getKey(), e.getValue().subset(index[0], all), all);
			b.next(all);
		}
		index[0] += all;
	}

	/** Whether the transform only moves things (or leaves them be). */
	static boolean isTranslation(TransformInfo xform) {
		Matrix4d m = xform.getMatrix();
		return m.m00 == 1 && m.m11 == 1 && m.m22 == 1 && m.m33 == 1 && m.m01 == 0 && m.m02 == 0
				&& m.m10 == 0 && m.m12 == 0 && m.m20 == 0 && m.m21 == 0 && m.m30 == 0 && m.m31 == 0
				&& m.m32 == 0;
	}

	/** A copy of the elements with the named texture coordinate set replaced. */
	static IPropertySet withUV(IPropertySet elems, String setId, IElemSource<Point2d> src) {
		Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<String, IElemSource<Point2d>>(
				elems.get(Elements.UV));
		uv.put(setId, src);
		return withUVSets(elems, uv);
	}

	/** A copy of the elements with these texture coordinate sets. */
	static IPropertySet withUVSets(IPropertySet elems, Map<String, IElemSource<Point2d>> sets) {
		IPropertySet ret = copy(elems);
		ret.setIfNotDefault(Elements.UV, sets);
		return ret;
	}

	/** The source as the one, default, texture coordinate set. */
	static Map<String, IElemSource<Point2d>> defaultSet(IElemSource<Point2d> src) {
		return Collections.singletonMap(s_defaultUVSet, src);
	}

	/** A copy of the elements set. */
	static IPropertySet copy(IPropertySet elems) {
		IPropertySet ret = new PropertySet();
		for (Elements.ElemProp<?> p : Elements.FIXED)
			copyDefined(elems, ret, p);
		copyDefined(elems, ret, Elements.UV);
		return ret;
	}

	private static <T> void copyDefined(IPropertySet from, IPropertySet to, Elements.ElemProp<T> p) {
		if (from.isDefined(p))
			to.set(p, from.get(p));
	}

	/** Whether the geometry is nothing at all. */
	static boolean isEmpty(IGeom geom) {
		return geom == EmptyGeom.INSTANCE || (geom instanceof GeomGroup && ((GeomGroup) geom).children.isEmpty());
	}

	/** Whether the node holds nothing at all. */
	static boolean isEmpty(IGeomNode node) {
		return isEmpty(node.getLocalGeom()) && node.getChildren().isEmpty();
	}
}
