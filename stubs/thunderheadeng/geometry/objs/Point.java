// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Point:
// a point primitive.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

public class Point implements IPrimitive, Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc) {
		this.loc = loc;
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
		return (maxType & 4) != 0 ? 1 : 0;
	}
}
