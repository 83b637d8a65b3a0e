// Part of the stand-in for Thunderhead's shared library package thunderheadeng.geometry.objs.elem:
// one element value for every vertex of every primitive.
package thunderheadeng.geometry.objs.elem;

import java.util.Objects;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.scene3d.geom.IPrimProps;

public final class ElementValue<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;

	final T d_value;

	public ElementValue(T value) {
		d_value = value;
	}

	@Override
	public IElemSource<T> getPrimSource(int prim) {
		return this;
	}

	@Override
	public T getVertexElement(IPolygon poly, int vert, Elements.Orient orient, IPrimProps props) {
		return d_value;
	}

	@Override
	public IElemSource<T> subset(int start, int count) {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ElementValue && Objects.equals(d_value, ((ElementValue<?>) obj).d_value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_value) + 7;
	}
}
