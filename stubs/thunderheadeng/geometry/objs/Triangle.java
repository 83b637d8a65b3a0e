// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Triangle:
// a triangle primitive.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Triangle implements IPolygon {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		return 3;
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
		default:
			throw new IndexOutOfBoundsException("point " + index + " of a triangle");
		}
	}

	@Override
	public Mesh triangulate(double error) {
		return new Mesh(new Point3d[] { p1, p2, p3 }, new int[] { 0, 1, 2 }, (byte) 2);
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Point3d[] v = PolyUtil.transformLoop(new Point3d[] { p1, p2, p3 }, xform.getMatrix());
		return new Triangle(v[0], v[1], v[2]);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d[] v = { p1, p2, p3 };
		Point3d[] o = PolyUtil.optimize(v, opter);
		return o == v ? this : new Triangle(o[0], o[1], o[2]);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		Triangle t = (Triangle) obj;
		return p1.equals(t.p1) && p2.equals(t.p2) && p3.equals(t.p3);
	}

	@Override
	public int hashCode() {
		return (31 * p1.hashCode() + p2.hashCode()) * 31 + p3.hashCode();
	}
}
