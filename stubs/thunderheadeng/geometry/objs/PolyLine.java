// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.PolyLine:
// a polyline (one curve primitive through its vertices).
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

public class PolyLine implements IPrimitive, Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;

	public PolyLine(Point3d... verts) {
		this.verts = verts;
	}

	@Override
	public boolean canExplode() {
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		lst.add(this);
		return lst;
	}

	@Override
	public int getNumPrims(int maxType) {
		return (maxType & 2) != 0 ? 1 : 0;
	}
}
