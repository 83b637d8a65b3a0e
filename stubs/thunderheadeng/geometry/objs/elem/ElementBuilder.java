// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.ElementBuilder:
// builds the source of the elements of a run of primitives, part by part.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

public class ElementBuilder<T> {
	/** The elements of primitives given none. */
	private final IElemSource<T> d_fill;
	private final List<ElementList.Part<T>> d_parts = new ArrayList<ElementList.Part<T>>();
	private int d_count = 0;

	ElementBuilder(IElemSource<T> fill) {
		d_fill = fill;
	}

	/** The next count primitives have the source's first count primitives' elements. */
	public void add(IElemSource<T> src, int count) {
		if (count > 0) {
			d_parts.add(new ElementList.Part<T>(src, 0, d_count, count));
			d_count += count;
		}
	}

	/** Gives the primitives up to the count (if short of it) the default elements. */
	void fillTo(int count) {
		if (count > d_count)
			add(d_fill, count - d_count);
	}

	/**
	 * The source of all the primitives given: the default itself when all
	 * have the default, one primitive source made uniform when all share it.
	 */
	public IElemSource<T> finish() {
		boolean allFill = true, shared = !d_parts.isEmpty();
		IElemSource<T> first = d_parts.isEmpty() ? null : d_parts.get(0).d_src;
		for (ElementList.Part<T> p : d_parts) {
			allFill &= p.d_src.equals(d_fill);
			shared &= p.d_src == first && (first instanceof ElementPoly || first instanceof ElementValue);
		}
		if (allFill)
			return d_fill;
		if (shared)
			return first instanceof ElementValue ? first : new ElementUniform<T>(first);
		return new ElementList<T>(new ArrayList<ElementList.Part<T>>(d_parts));
	}
}
