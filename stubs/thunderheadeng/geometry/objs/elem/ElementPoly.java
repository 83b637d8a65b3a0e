// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.ElementPoly:
// the elements of one polygon, one a point of its loops (one an edge, for
// Boolean elements), in the order the loops ran when they were kept.
package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.scene3d.geom.IPrimProps;

public class ElementPoly<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;

	private final T[] d_values;

	public ElementPoly(T[] values) {
		d_values = values;
	}

	@Override
	public IElemSource<T> getPrimSource(int prim) {
		return this;
	}

	@Override
	public T getVertexElement(IPolygon poly, int vert, Elements.Orient orient, IPrimProps props) {
		int idx = vert;
		if (orient == Elements.Orient.REVERSED) {
			// the loop now runs v0, v(n-1), ..., v1 (see PolyUtil): map back
			int start = 0, loop = 0, n = poly.getNumPoints(0);
			while (vert >= start + n && loop + 1 < poly.getNumLoops()) {
				start += n;
				n = poly.getNumPoints(++loop);
			}
			int j = vert - start;
			boolean edges = d_values instanceof Boolean[];
			idx = start + (edges ? n - 1 - j : (n - j) % n);
		}
		return d_values[idx % d_values.length];
	}

	@Override
	public IElemSource<T> subset(int start, int count) {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ElementPoly && Arrays.equals(d_values, ((ElementPoly<?>) obj).d_values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(d_values);
	}
}
