// Part of the stand-in for Thunderhead's shared library package thunderheadeng.geometry.objs:
// a polygon of any number of points, with holes (what PolyUtil.newPoly makes).
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Polygon implements IPolygon {
	private static final long serialVersionUID = 1L;

	/** The outer loop, then the holes. */
	private final Point3d[][] d_loops;

	Polygon(Point3d[][] loops) {
		d_loops = loops;
	}

	@Override
	public int getNumLoops() {
		return d_loops.length;
	}

	@Override
	public int getNumPoints(int loop) {
		return d_loops[loop].length;
	}

	@Override
	public Point3d getPoint(int loop, int index) {
		return d_loops[loop][index];
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d[][] loops = new Point3d[d_loops.length][];
		for (int i = 0; i < loops.length; i++)
			loops[i] = PolyUtil.transformLoop(d_loops[i], m);
		return new Polygon(loops);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d[][] loops = new Point3d[d_loops.length][];
		boolean changed = false;
		for (int i = 0; i < loops.length; i++) {
			loops[i] = PolyUtil.optimize(d_loops[i], opter);
			changed |= loops[i] != d_loops[i];
		}
		return changed ? new Polygon(loops) : this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.deepEquals(d_loops, ((Polygon) obj).d_loops);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(d_loops);
	}
}
