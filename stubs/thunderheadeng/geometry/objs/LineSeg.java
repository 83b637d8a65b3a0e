// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.LineSeg:
// a line segment primitive.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

public class LineSeg implements IPrimitive, Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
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
