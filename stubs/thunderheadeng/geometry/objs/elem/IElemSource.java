// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.elem.IElemSource:
// the elements (data kept per vertex or per edge, such as texture
// coordinates and crease flags) of a run of primitives, indexed from 0.
// A source for one primitive answers for its own vertices; a source for a
// run answers through getPrimSource.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

public interface IElemSource<T> extends Serializable {
	/** The source of the primitive at the index. */
	IElemSource<T> getPrimSource(int prim);

	/**
	 * The element at a vertex of the polygon, the primitive this source is
	 * for. vert counts the points of all loops in order; for Boolean
	 * elements (crease flags) it names the edge from that point to the next
	 * of its loop. orient tells how the polygon's loops now run against the
	 * order the elements were kept in.
	 */
	T getVertexElement(IPolygon poly, int vert, Elements.Orient orient, IPrimProps props);

	/** The one value of the primitive at the index, for elements kept per primitive (ORIENT). */
	@SuppressWarnings("unchecked")
	default T getPrimElement(int prim) {
		IElemSource<T> src = getPrimSource(prim);
		if (!(src instanceof ElementValue))
			throw new UnsupportedOperationException("not an element kept per primitive: " + src);
		return ((ElementValue<T>) src).d_value;
	}

	/** The count primitives from start on, as a source indexed from 0. */
	default IElemSource<T> subset(int start, int count) {
		return new ElementList<T>(this, start, count);
	}

	/**
	 * The elements of every vertex (every edge for Boolean elements) of the
	 * polygons, the primitives of this source, in order.
	 *
	 * @param type    the class of the elements
	 * @param polys   polygon faces
	 * @param orients their orientations
	 * @param props   their display properties
	 */
	default Iterable<T> generate(Class<T> type, List<? extends IFace> polys,
			IElemSource<Elements.Orient> orients, IPropsSrc props) {
		List<T> ret = new ArrayList<T>();
		Iterator<IPrimProps> pi = props.iterator();
		int i = 0;
		for (IFace f : polys) {
			IPolygon poly = (IPolygon) f;
			IElemSource<T> src = getPrimSource(i);
			Elements.Orient o = orients.getPrimElement(i);
			IPrimProps p = pi.next();
			for (int v = 0, n = PolyUtil.getNumVerts(poly); v < n; v++)
				ret.add(src.getVertexElement(poly, v, o, p));
			i++;
		}
		return ret;
	}

	/**
	 * The elements of the corners of the triangles the face was cut into,
	 * three a triangle, for a face that is not a polygon: this source is the
	 * face's. A Boolean element (crease flag) of a corner is that of the
	 * edge to the next corner, false for edges inside the face.
	 */
	default Iterable<T> generate(Class<T> type, IFace face, Elements.Orient orient, Mesh tris,
			IPrimProps props) {
		Map<Long, Integer> uses = new HashMap<Long, Integer>();
		boolean edges = type == Boolean.class;
		if (edges) {
			for (int i = 0; i + 2 < tris.indices.length; i += 3) {
				for (int j = 0; j < 3; j++)
					uses.merge(Elements.edgeKey(tris.indices[i + j], tris.indices[i + (j + 1) % 3]), 1,
							Integer::sum);
			}
		}
		List<T> ret = new ArrayList<T>(tris.indices.length);
		for (int i = 0; i + 2 < tris.indices.length; i += 3) {
			Point3d[] c = { tris.vertices[tris.indices[i]], tris.vertices[tris.indices[i + 1]],
					tris.vertices[tris.indices[i + 2]] };
			Triangle t = new Triangle(c[0], c[1], c[2]);
			for (int j = 0; j < 3; j++) {
				T e = getVertexElement(t, j, orient, props);
				if (edges && uses.get(Elements.edgeKey(tris.indices[i + j], tris.indices[i + (j + 1) % 3])) > 1)
					e = type.cast(Boolean.FALSE);
				ret.add(e);
			}
		}
		return ret;
	}
}
