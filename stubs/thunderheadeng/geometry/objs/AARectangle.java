// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.AARectangle:
// an axis-aligned rectangle face.
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class AARectangle implements IPolygon {
	private static final long serialVersionUID = 1L;

	/** The axis the rectangle is square to: 0 x, 1 y, 2 z. */
	public final byte d_plane;
	/** Where it crosses that axis. */
	public final double d_planeVal;
	/**
	 * Its extent along the other two axes, in axis order ("x" the first of
	 * them: y for a rectangle square to x, else x; "y" the second: y for a
	 * rectangle square to z, else z).
	 */
	public final double d_minx, d_miny, d_maxx, d_maxy;
	/** Whether it faces toward -axis rather than +axis. */
	public final boolean flipped;

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx,
			double maxy, boolean flipped) {
		d_plane = plane;
		d_planeVal = planeVal;
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		this.flipped = flipped;
	}

	/**
	 * A rectangle of no extent at the origin, square to x: for kinds whose
	 * instances are only read from model files (the reading sets the fields).
	 */
	protected AARectangle() {
		this((byte) 0, 0, 0, 0, 0, 0, false);
	}

	/**
	 * The rectangle spanned by two corners (in any order): square to the
	 * first axis (x, y, z) along which the corners agree, or, when they agree
	 * along none, to the one along which they differ least, through the
	 * middle.
	 *
	 * @param flipped whether it faces toward -axis
	 */
	public static AARectangle construct(Point3d a, Point3d b, boolean flipped) {
		double[] lo = { Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z) };
		double[] hi = { Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z) };
		int plane = -1;
		for (int i = 0; i < 3 && plane < 0; i++) {
			if (lo[i] == hi[i])
				plane = i;
		}
		double planeVal;
		if (plane >= 0) {
			planeVal = lo[plane];
		} else {
			plane = 0;
			for (int i = 1; i < 3; i++) {
				if (hi[i] - lo[i] < hi[plane] - lo[plane])
					plane = i;
			}
			planeVal = (lo[plane] + hi[plane]) / 2;
		}
		int ax = plane == 0 ? 1 : 0, ay = plane == 2 ? 1 : 2;
		return new AARectangle((byte) plane, planeVal, lo[ax], lo[ay], hi[ax], hi[ay], flipped);
	}

	/** Turns and moves freely (as a rectangle only while it stays square to an axis). */
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		return 4;
	}

	/** The corners, counter-clockwise seen from the side it faces. */
	@Override
	public Point3d getPoint(int loop, int index) {
		if (index < 0 || index > 3)
			throw new IndexOutOfBoundsException("point " + index + " of a rectangle");
		// counter-clockwise in the two in-plane axes; that faces -y for a rectangle square to y
		boolean reverse = (d_plane == 1) != flipped;
		int k = reverse ? (4 - index) % 4 : index;
		double a = (k == 1 || k == 2) ? d_maxx : d_minx;
		double b = (k >= 2) ? d_maxy : d_miny;
		switch (d_plane) {
		case 0:
			return new Point3d(d_planeVal, a, b);
		case 1:
			return new Point3d(a, d_planeVal, b);
		default:
			return new Point3d(a, b, d_planeVal);
		}
	}

	/**
	 * A rectangle when the transform keeps the axes along axes; otherwise a
	 * quad of the corners moved.
	 */
	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d[] corners = new Point3d[4];
		for (int i = 0; i < 4; i++)
			corners[i] = getPoint(0, i);
		int[] map = AABoxGeom.axisMap(m);
		if (map == null) {
			Point3d[] v = PolyUtil.transformLoop(corners, m);
			return new Quad(v[0], v[1], v[2], v[3]);
		}

		int plane = map[d_plane];
		int ax = plane == 0 ? 1 : 0, ay = plane == 2 ? 1 : 2;
		double[] lo = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		double[] hi = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (Point3d c : corners) {
			Point3d p = new Point3d();
			m.transform(c, p);
			double[] q = { p.x, p.y, p.z };
			for (int i = 0; i < 3; i++) {
				lo[i] = Math.min(lo[i], q[i]);
				hi[i] = Math.max(hi[i], q[i]);
			}
		}
		boolean flip = (flipped ? -1 : 1) * map[3 + d_plane] < 0;
		return new AARectangle((byte) plane, lo[plane], lo[ax], lo[ay], hi[ax], hi[ay], flip);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		return this; // holds no points
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		AARectangle r = (AARectangle) obj;
		return d_plane == r.d_plane && d_planeVal == r.d_planeVal && d_minx == r.d_minx
				&& d_miny == r.d_miny && d_maxx == r.d_maxx && d_maxy == r.d_maxy
				&& flipped == r.flipped;
	}

	@Override
	public int hashCode() {
		long h = Double.doubleToLongBits(d_planeVal) * 31 + Double.doubleToLongBits(d_minx);
		h = h * 31 + Double.doubleToLongBits(d_miny);
		h = h * 31 + Double.doubleToLongBits(d_maxx);
		h = h * 31 + Double.doubleToLongBits(d_maxy);
		return (int) (h ^ (h >>> 32)) * 31 + d_plane * 2 + (flipped ? 1 : 0);
	}
}
