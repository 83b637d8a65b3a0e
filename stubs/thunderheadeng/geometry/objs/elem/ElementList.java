// Part of the stand-in for Thunderhead's shared library package thunderheadeng.geometry.objs.elem:
// elements of a run of primitives taken, part after part, from other sources.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.scene3d.geom.IPrimProps;

final class ElementList<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;

	/** Primitives first to first + count - 1 of this list are offset on of src. */
	static final class Part<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		final IElemSource<T> d_src;
		final int d_offset, d_first, d_count;

		Part(IElemSource<T> src, int offset, int first, int count) {
			d_src = src;
			d_offset = offset;
			d_first = first;
			d_count = count;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Part))
				return false;
			Part<?> p = (Part<?>) obj;
			return d_src.equals(p.d_src) && d_offset == p.d_offset && d_first == p.d_first
					&& d_count == p.d_count;
		}

		@Override
		public int hashCode() {
			return ((d_src.hashCode() * 31 + d_offset) * 31 + d_first) * 31 + d_count;
		}
	}

	private final List<Part<T>> d_parts;
	private final int d_count;

	ElementList(List<Part<T>> parts) {
		d_parts = parts;
		int n = 0;
		for (Part<T> p : parts)
			n = p.d_first + p.d_count;
		d_count = n;
	}

	/** Primitives start to start + count - 1 of the source. */
	ElementList(IElemSource<T> src, int start, int count) {
		d_parts = new ArrayList<Part<T>>(1);
		d_parts.add(new Part<T>(src, start, 0, count));
		d_count = count;
	}

	@Override
	public IElemSource<T> getPrimSource(int prim) {
		if (prim < 0 || prim >= d_count)
			throw new IndexOutOfBoundsException("primitive " + prim + " of " + d_count);
		int lo = 0, hi = d_parts.size() - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) >>> 1;
			if (d_parts.get(mid).d_first <= prim)
				lo = mid;
			else
				hi = mid - 1;
		}
		Part<T> p = d_parts.get(lo);
		return p.d_src.getPrimSource(p.d_offset + prim - p.d_first);
	}

	/** That of the first primitive. */
	@Override
	public T getVertexElement(IPolygon poly, int vert, Elements.Orient orient, IPrimProps props) {
		return getPrimSource(0).getVertexElement(poly, vert, orient, props);
	}

	@Override
	public IElemSource<T> subset(int start, int count) {
		List<Part<T>> parts = new ArrayList<Part<T>>();
		int end = start + count;
		for (Part<T> p : d_parts) {
			int a = Math.max(start, p.d_first), b = Math.min(end, p.d_first + p.d_count);
			if (a < b)
				parts.add(new Part<T>(p.d_src, p.d_offset + a - p.d_first, a - start, b - a));
		}
		return new ElementList<T>(parts);
	}

	/** Each part's source mapped by the function. */
	<U> ElementList<U> mapParts(Function<IElemSource<T>, IElemSource<U>> f) {
		List<Part<U>> parts = new ArrayList<Part<U>>(d_parts.size());
		for (Part<T> p : d_parts)
			parts.add(new Part<U>(f.apply(p.d_src), p.d_offset, p.d_first, p.d_count));
		return new ElementList<U>(parts);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ElementList && d_parts.equals(((ElementList<?>) obj).d_parts);
	}

	@Override
	public int hashCode() {
		return d_parts.hashCode();
	}
}
