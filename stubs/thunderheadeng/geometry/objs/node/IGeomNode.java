// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.node.IGeomNode:
// a node of a geometry tree: a transform, geometry with the elements of its
// primitives, and child nodes; the transform places the geometry and the
// children. The primitives of a tree are counted in flattening order: a
// node's own, then its children's, child after child.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public interface IGeomNode extends Serializable {
	/** The node's own geometry, before its transform. */
	IGeom getLocalGeom();

	ITransform getLocalTransform();

	/** The elements of the node's own primitives (see Elements). */
	IPropertySet getLocalElements();

	List<IGeomNode> getChildren();

	/** Gives a primitive's new texture coordinates in a set from its old ones. */
	@FunctionalInterface
	interface UVFunction {
		IElemSource<Point2d> apply(String setId, int prim, IElemSource<Point2d> old);
	}

	/** Whether the node has no children. */
	default boolean isLeaf() {
		return getChildren().isEmpty();
	}

	/** The number of primitives of the kinds in the mask (1 faces, 2 curves, 4 points) in the tree. */
	default int getNumPrims(int mask) {
		int n = getLocalGeom().getNumPrims(mask);
		for (IGeomNode c : getChildren())
			n += c.getNumPrims(mask);
		return n;
	}

	/** Grows the box to hold the tree's geometry where the transforms place it, and returns it. */
	default AABox getBoundingBox(AABox total) {
		GeomNodeUtil.walk(this, null, (t, n) -> t.getBounds(n.getLocalGeom(), total));
		return total;
	}

	/** The tree as one node: all its geometry placed by the transforms, and its elements, in order. */
	default IGeomNode flatten() {
		if (getChildren().isEmpty() && getLocalTransform().getInfo().isIdentity())
			return this;
		List<IGeom> geoms = new ArrayList<IGeom>();
		ElementsBuilder elems = new ElementsBuilder();
		GeomNodeUtil.walk(this, null, (t, n) -> {
			IGeom g = n.getLocalGeom();
			elems.addAll(Elements.transform(n.getLocalElements(), t), g.getNumPrims(7));
			geoms.add(g.transform(t, 0));
		});
		return GeomNodeUtil.newNode(GeomUtil.group(geoms),
				Elements.finalizeElements(elems.finish()));
	}

	/**
	 * The tree as one node holding only its primitives of the kinds in the
	 * mask (1 faces, 2 curves, 4 points), placed by the transforms, with their
	 * elements, in order.
	 */
	default IGeomNode flatten(int mask) {
		if (getChildren().isEmpty() && getLocalTransform().getInfo().isIdentity()
				&& getLocalGeom().getNumPrims(mask) == getLocalGeom().getNumPrims(7))
			return this;
		List<IGeom> geoms = new ArrayList<IGeom>();
		ElementsBuilder elems = new ElementsBuilder();
		GeomNodeUtil.walk(this, null, (t, n) -> GeomNodeUtil.keepPrims(n.getLocalGeom(), mask, t,
				Elements.transform(n.getLocalElements(), t), new int[1], geoms, elems));
		return GeomNodeUtil.newNode(GeomUtil.group(geoms), Elements.finalizeElements(elems.finish()));
	}

	/**
	 * This tree with its transforms applied to its geometry (see flatten())
	 * when that is advisable: when it has children, or when its transform
	 * does more than move it; else this node.
	 */
	default IGeomNode bakeIfRecommended() {
		if (getChildren().isEmpty() && GeomNodeUtil.isTranslation(getLocalTransform().getInfo()))
			return this;
		return flatten();
	}

	/**
	 * Each node's own geometry that has primitives of the kinds in the mask,
	 * with the transform that places it, in order (nothing is moved).
	 */
	default List<Pair<TransformInfo, IGeom>> quickFlatten(int mask) {
		List<Pair<TransformInfo, IGeom>> ret = new ArrayList<Pair<TransformInfo, IGeom>>();
		GeomNodeUtil.walk(this, null, (t, n) -> {
			if (n.getLocalGeom().getNumPrims(mask) > 0)
				ret.add(new Pair<TransformInfo, IGeom>(t, n.getLocalGeom()));
		});
		return ret;
	}

	/** This node with the transform applied after its own. */
	default IGeomNode quickTransform(TransformInfo xform) {
		return GeomNodeUtil.newNode(GeomNodeUtil.compose(xform, getLocalTransform().getInfo()),
				getLocalGeom(), getLocalElements(), getChildren());
	}

	/**
	 * This node with the geometry in place of its own, under the same
	 * transform, with the same children. The node's elements are kept when
	 * the geometry has as many primitives as its own had; otherwise its
	 * primitives get default elements.
	 */
	default IGeomNode applyLocalGeom(IGeom geom) {
		IPropertySet elems = geom.getNumPrims(7) == getLocalGeom().getNumPrims(7) ? getLocalElements()
				: Elements.NONE;
		return GeomNodeUtil.newNode(getLocalTransform(), geom, elems, getChildren());
	}

	/** The elements of the kind of all the tree's primitives, in order. */
	default <T> T getElements(Elements.ElemProp<T> prop) {
		return flatten().getLocalElements().get(prop);
	}

	/**
	 * The tree with each primitive's texture coordinates in the named set
	 * replaced by f(primitive index, old coordinates); primitives without
	 * the set have Elements.NO_UV.
	 */
	default IGeomNode applyUVElements(String setId,
			BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> f) {
		return GeomNodeUtil.mapElements(this, (elems, base, n) -> {
			Map<String, IElemSource<Point2d>> uv = elems.get(Elements.UV);
			IElemSource<Point2d> mapped = GeomNodeUtil.mapPrims(
					uv.containsKey(setId) ? uv.get(setId) : Elements.NO_UV, base, n, f);
			return mapped == null ? elems : GeomNodeUtil.withUV(elems, setId, mapped);
		});
	}

	/** The tree with the texture coordinates of each primitive in each set replaced by f's answer. */
	default IGeomNode applyUVElements(UVFunction f) {
		return GeomNodeUtil.mapElements(this, (elems, base, n) -> {
			IPropertySet ret = elems;
			for (Map.Entry<String, IElemSource<Point2d>> e : elems.get(Elements.UV).entrySet()) {
				IElemSource<Point2d> mapped = GeomNodeUtil.mapPrims(e.getValue(), base, n,
						(prim, old) -> f.apply(e.getKey(), prim, old));
				if (mapped != null)
					ret = GeomNodeUtil.withUV(ret, e.getKey(), mapped);
			}
			return ret;
		});
	}

	/**
	 * The tree with each primitive's elements of the kind replaced by
	 * f(primitive index, old elements); nodes whose elements stay the same
	 * are kept.
	 */
	default <T> IGeomNode applyElements(Elements.ElemProp<IElemSource<T>> prop,
			BiFunction<Integer, IElemSource<T>, IElemSource<T>> f) {
		return GeomNodeUtil.mapElements(this, (elems, base, n) -> {
			IElemSource<T> mapped = GeomNodeUtil.mapPrims(prop, elems.get(prop), base, n, f);
			if (mapped == null)
				return elems;
			IPropertySet ret = GeomNodeUtil.copy(elems);
			ret.setIfNotDefault(prop, mapped);
			return ret;
		});
	}

	/** The tree with the elements of the kind set to the value in every node. */
	default <T> IGeomNode applyUniformProp(Elements.ElemProp<T> prop, T value) {
		return GeomNodeUtil.mapElements(this, (elems, base, n) -> {
			if (theUtil.equal(elems.get(prop), value))
				return elems;
			IPropertySet ret = GeomNodeUtil.copy(elems);
			ret.setIfNotDefault(prop, value);
			return ret;
		});
	}

	/** The tree with the texture coordinates of every primitive set to the source's, as one set. */
	default IGeomNode initUVElements(IElemSource<Point2d> uv) {
		return GeomNodeUtil.mapElements(this, (elems, base, n) -> n == 0 ? elems
				: GeomNodeUtil.withUVSets(elems, GeomNodeUtil.defaultSet(uv.subset(base, n))));
	}

	/** The tree with the source's texture coordinates, as one set, given to nodes that have none. */
	default IGeomNode applyDefaultUVElements(Supplier<? extends IElemSource<Point2d>> uv) {
		return GeomNodeUtil.mapElements(this,
				(elems, base, n) -> n == 0 || !elems.get(Elements.UV).isEmpty() ? elems
						: GeomNodeUtil.withUVSets(elems, GeomNodeUtil.defaultSet(uv.get().subset(base, n))));
	}

	/** The texture coordinate sets of each node that has faces, in order. */
	default Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator() {
		List<Map<String, IElemSource<Point2d>>> ret = new ArrayList<Map<String, IElemSource<Point2d>>>();
		GeomNodeUtil.walk(this, null, (t, n) -> {
			if (n.getLocalGeom().getNumPrims(1) > 0)
				ret.add(n.getLocalElements().get(Elements.UV));
		});
		return ret.iterator();
	}

	/**
	 * The tree without nodes that hold nothing; a node with nothing of its
	 * own and one child is replaced by the child, moved by the node's
	 * transform.
	 */
	default IGeomNode prune() {
		List<IGeomNode> children = new ArrayList<IGeomNode>();
		boolean changed = false;
		for (IGeomNode c : getChildren()) {
			IGeomNode p = c.prune();
			changed |= p != c;
			if (GeomNodeUtil.isEmpty(p))
				changed = true;
			else
				children.add(p);
		}
		if (GeomNodeUtil.isEmpty(getLocalGeom()) && children.size() == 1)
			return children.get(0).quickTransform(getLocalTransform().getInfo());
		return changed ? GeomNodeUtil.newNode(getLocalTransform(), getLocalGeom(), getLocalElements(),
				children) : this;
	}
}
