// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Point:
// a point primitive.
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Point implements IPrimitive, IManipulatable {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc) {
		this.loc = loc;
	}

	@Override
	public int getNumPrims(int maxType) {
		return (maxType & 4) != 0 ? 1 : 0;
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		total.add(loc);
		return total;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d p = new Point3d();
		m.transform(loc, p);
		return new Point(p);
	}

	@Override
	public Point optimize(IPointOptimizer opter) {
		Point3d p = (Point3d) opter.getExisting(loc);
		return p == loc ? this : new Point(p);
	}

	/** One handle, that moves the point. */
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return Collections.singletonList(new VertexHandle(this, loc, Point::new));
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && loc.equals(((Point) obj).loc);
	}

	@Override
	public int hashCode() {
		return loc.hashCode();
	}

	@Override
	public String toString() {
		return "Point" + loc;
	}
}
