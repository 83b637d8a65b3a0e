// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.elem.ElementUniform:
// the same primitive source for every primitive.
package thunderheadeng.geometry.objs.elem;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.scene3d.geom.IPrimProps;

public class ElementUniform<T> implements IElemSource<T> {
	private static final long serialVersionUID = 1L;

	private final IElemSource<T> d_prim;

	public ElementUniform(IElemSource<T> prim) {
		d_prim = prim;
	}

	@Override
	public IElemSource<T> getPrimSource(int prim) {
		return d_prim;
	}

	@Override
	public T getVertexElement(IPolygon poly, int vert, Elements.Orient orient, IPrimProps props) {
		return d_prim.getVertexElement(poly, vert, orient, props);
	}

	@Override
	public IElemSource<T> subset(int start, int count) {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ElementUniform && d_prim.equals(((ElementUniform<?>) obj).d_prim);
	}

	@Override
	public int hashCode() {
		return d_prim.hashCode() + 11;
	}
}
