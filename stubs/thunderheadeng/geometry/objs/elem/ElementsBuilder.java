// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.ElementsBuilder:
// builds the element set of a run of primitives, step by step: in each
// step the elements of some primitives are added, then next() moves past
// them; kinds not added in a step get their defaults there.
package thunderheadeng.geometry.objs.elem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.util.IPropertySet;

public class ElementsBuilder {
	private final Map<Elements.ElemProp<?>, ElementBuilder<?>> d_fixed =
			new LinkedHashMap<Elements.ElemProp<?>, ElementBuilder<?>>();
	private final Map<String, ElementBuilder<Point2d>> d_uv = new LinkedHashMap<String, ElementBuilder<Point2d>>();
	/** The primitives of the steps done. */
	private int d_count = 0;

	/** The elements of the kind for count primitives of this step. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void add(Elements.ElemProp<?> prop, IElemSource<?> src, int count) {
		ElementBuilder b = d_fixed.get(prop);
		if (b == null) {
			b = new ElementBuilder((IElemSource) prop.getDefault());
			d_fixed.put(prop, b);
		}
		b.fillTo(d_count);
		b.add(src, count);
	}

	/** The texture coordinates of the named set for count primitives of this step. */
	public void addUV(String setId, IElemSource<Point2d> src, int count) {
		ElementBuilder<Point2d> b = d_uv.get(setId);
		if (b == null) {
			b = new ElementBuilder<Point2d>(Elements.NO_UV);
			d_uv.put(setId, b);
		}
		b.fillTo(d_count);
		b.add(src, count);
	}

	/** All the elements of the set for count primitives, as a step of its own. */
	public void addAll(IPropertySet elems, int count) {
		for (Elements.ElemProp<?> p : Elements.FIXED)
			add(p, (IElemSource<?>) elems.get(p), count);
		for (Map.Entry<String, IElemSource<Point2d>> e : elems.get(Elements.UV).entrySet())
			addUV(e.getKey(), e.getValue(), count);
		next(count);
	}

	/** Ends the step, of count primitives. */
	public void next(int count) {
		d_count += count;
	}

	/** The element set of all the steps. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IPropertySet finish() {
		IPropertySet ret = Elements.newElements();
		for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> e : d_fixed.entrySet()) {
			e.getValue().fillTo(d_count);
			ret.setIfNotDefault((Elements.ElemProp) e.getKey(), e.getValue().finish());
		}
		if (!d_uv.isEmpty()) {
			Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<String, IElemSource<Point2d>>();
			for (Map.Entry<String, ElementBuilder<Point2d>> e : d_uv.entrySet()) {
				e.getValue().fillTo(d_count);
				uv.put(e.getKey(), e.getValue().finish());
			}
			ret.set(Elements.UV, uv);
		}
		return ret;
	}
}
