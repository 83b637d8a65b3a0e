// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Quad:
// a quadrilateral primitive.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Quad implements IPolygon {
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
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Point3d[] v = PolyUtil.transformLoop(new Point3d[] { p1, p2, p3, p4 }, xform.getMatrix());
		return new Quad(v[0], v[1], v[2], v[3]);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d[] v = { p1, p2, p3, p4 };
		Point3d[] o = PolyUtil.optimize(v, opter);
		return o == v ? this : new Quad(o[0], o[1], o[2], o[3]);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		Quad q = (Quad) obj;
		return p1.equals(q.p1) && p2.equals(q.p2) && p3.equals(q.p3) && p4.equals(q.p4);
	}

	@Override
	public int hashCode() {
		return ((31 * p1.hashCode() + p2.hashCode()) * 31 + p3.hashCode()) * 31 + p4.hashCode();
	}
}
