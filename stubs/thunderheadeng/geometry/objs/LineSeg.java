// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.LineSeg:
// a line segment primitive.
package thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class LineSeg implements ICurve, IManipulatable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Mesh getSegments(double error) {
		return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, (byte) 1);
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		total.add(p1);
		total.add(p2);
		return total;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d a = new Point3d(), b = new Point3d();
		m.transform(p1, a);
		m.transform(p2, b);
		return new LineSeg(a, b);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d a = (Point3d) opter.getExisting(p1), b = (Point3d) opter.getExisting(p2);
		return a == p1 && b == p2 ? this : new LineSeg(a, b);
	}

	/** Two handles, one at each end, that move that end. */
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return Arrays.asList(new VertexHandle(this, p1, p -> new LineSeg(p, p2)),
				new VertexHandle(this, p2, p -> new LineSeg(p1, p)));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		LineSeg other = (LineSeg) obj;
		return p1.equals(other.p1) && p2.equals(other.p2);
	}

	@Override
	public int hashCode() {
		return 31 * p1.hashCode() + p2.hashCode();
	}
}
