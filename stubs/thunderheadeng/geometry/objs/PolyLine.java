// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.PolyLine:
// a polyline (one curve primitive through its vertices).
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class PolyLine implements ICurve {
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;

	public PolyLine(Point3d... verts) {
		this.verts = verts;
	}

	@Override
	public Mesh getSegments(double error) {
		int n = Math.max(verts.length - 1, 0);
		int[] ind = new int[2 * n];
		for (int i = 0; i < n; i++) {
			ind[2 * i] = i;
			ind[2 * i + 1] = i + 1;
		}
		return new Mesh(verts, ind, (byte) 1);
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		for (Point3d p : verts)
			total.add(p);
		return total;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d[] v = new Point3d[verts.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = new Point3d();
			m.transform(verts[i], v[i]);
		}
		return new PolyLine(v);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d[] v = PolyUtil.optimize(verts, opter);
		return v == verts ? this : new PolyLine(v);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(verts, ((PolyLine) obj).verts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(verts);
	}
}
