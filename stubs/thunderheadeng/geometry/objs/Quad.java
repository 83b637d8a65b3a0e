// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Quad:
// a convex quadrilateral primitive.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

public class Quad implements IPolygon, Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int index) {
		switch (index) {
		case 0:
			return p1;
		case 1:
			return p2;
		case 2:
			return p3;
		case 3:
			return p4;
		default:
			throw new IndexOutOfBoundsException("point " + index + " of a quad");
		}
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
		return (maxType & 1) != 0 ? 1 : 0;
	}
}
