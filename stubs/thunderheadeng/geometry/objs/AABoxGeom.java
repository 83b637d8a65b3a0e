// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.AABoxGeom:
// an axis-aligned box solid.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class AABoxGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	/** The orders of the axes a swizzle can give (see swizzle). */
	private static final int[][] s_perms = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 },
			{ 2, 0, 1 }, { 2, 1, 0 } };

	/** The least and greatest corners. */
	public final Point3d min, max;
	/**
	 * Which world axis each of the box's own axes lies along, so that its
	 * faces keep their order (and the data kept per face) when the box is
	 * turned by right angles or mirrored. Bits 0-2 index the axis order
	 * (0: x y z, 1: x z y, 2: y x z, 3: y z x, 4: z x y, 5: z y x); bit 3+i
	 * set when own axis i runs against its world axis. 0 when the box is
	 * as made.
	 */
	public final short swizzle;

	public AABoxGeom(AABox box) {
		this(box.getMin(), box.getMax(), (short) 0);
	}

	AABoxGeom(Point3d min, Point3d max, short swizzle) {
		this.min = new Point3d(min);
		this.max = new Point3d(max);
		this.swizzle = swizzle;
	}

	/** A box of the corners, its own axes along the world axes as the swizzle says (0: as made). */
	public AABoxGeom(Point3d min, Point3d max, int swizzle) {
		this(min, max, (short) swizzle);
	}

	/** A box of this kind. */
	AABoxGeom newBox(Point3d min, Point3d max, short swizzle) {
		return new AABoxGeom(min, max, swizzle);
	}

	/**
	 * The six faces, facing out, in the order of the box's own axes:
	 * -x, +x, -y, +y, -z, +z.
	 */
	List<Quad> getFaces() {
		int[] perm = s_perms[swizzle & 7];
		List<Quad> ret = new ArrayList<Quad>(6);
		for (int f = 0; f < 6; f++) {
			int i = f / 2;
			int side = (f % 2 == 0 ? -1 : 1) * ((swizzle >> (3 + i) & 1) != 0 ? -1 : 1);
			ret.add(face(perm[i], side));
		}
		return ret;
	}

	/**
	 * For each face, in the box's own order, the world face it is: 0 -x, 1 +x,
	 * 2 -y, 3 +y, 4 -z, 5 +z.
	 */
	public int[] getIndexToNameFaceOrder() {
		int[] perm = s_perms[swizzle & 7];
		int[] ret = new int[6];
		for (int f = 0; f < 6; f++) {
			int i = f / 2;
			int side = (f % 2 == 0 ? -1 : 1) * ((swizzle >> (3 + i) & 1) != 0 ? -1 : 1);
			ret[f] = 2 * perm[i] + (side < 0 ? 0 : 1);
		}
		return ret;
	}

	/** The face on the side (-1 or 1) of the world axis. */
	private Quad face(int axis, int side) {
		double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		int u = (axis + 1) % 3, v = (axis + 2) % 3;
		double c = side < 0 ? lo[axis] : hi[axis];
		double[][] uv = { { lo[u], lo[v] }, { hi[u], lo[v] }, { hi[u], hi[v] }, { lo[u], hi[v] } };
		Point3d[] pts = new Point3d[4];
		for (int k = 0; k < 4; k++) {
			double[] p = new double[3];
			p[axis] = c;
			p[u] = uv[k][0];
			p[v] = uv[k][1];
			// counter-clockwise about +axis; run the other way to face -axis
			pts[side < 0 ? (4 - k) % 4 : k] = new Point3d(p);
		}
		return new Quad(pts[0], pts[1], pts[2], pts[3]);
	}

	/**
	 * For a matrix that takes each axis onto an axis (scaled, maybe
	 * reversed): for each axis j, at j the axis it goes to and at 3+j the
	 * sign (1 or -1); null for any other matrix.
	 */
	static int[] axisMap(Matrix4d m) {
		int[] ret = new int[6];
		boolean[] used = new boolean[3];
		for (int j = 0; j < 3; j++) {
			double[] col = { m.getElement(0, j), m.getElement(1, j), m.getElement(2, j) };
			int best = 0;
			for (int i = 1; i < 3; i++) {
				if (Math.abs(col[i]) > Math.abs(col[best]))
					best = i;
			}
			double big = Math.abs(col[best]);
			if (big == 0 || used[best])
				return null;
			for (int i = 0; i < 3; i++) {
				if (i != best && Math.abs(col[i]) > 1e-12 * big)
					return null;
			}
			used[best] = true;
			ret[j] = best;
			ret[3 + j] = col[best] > 0 ? 1 : -1;
		}
		return ret;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	/** Adds the six faces. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		lst.addAll(getFaces());
		return lst;
	}

	@Override
	public int getNumPrims(int maxType) {
		return (maxType & 1) != 0 ? 6 : 0;
	}

	@Override
	public AABox getBoundingBox(AABox total) {
		total.add(min);
		total.add(max);
		return total;
	}

	/**
	 * A box of the same kind when the transform keeps the axes along axes;
	 * otherwise a solid of the six faces moved.
	 */
	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		int[] map = axisMap(m);
		if (map == null) {
			List<IGeom> faces = new ArrayList<IGeom>(6);
			for (Quad q : getFaces())
				faces.add(q.transform(xform, flags));
			return new SolidGeom(new GeomGroup(faces));
		}

		Point3d a = new Point3d(), b = new Point3d();
		m.transform(min, a);
		m.transform(max, b);
		Point3d lo = new Point3d(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
		Point3d hi = new Point3d(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));

		int[] perm = s_perms[swizzle & 7];
		int[] newPerm = new int[3];
		int bits = 0;
		for (int i = 0; i < 3; i++) {
			int sign = ((swizzle >> (3 + i) & 1) != 0 ? -1 : 1) * map[3 + perm[i]];
			newPerm[i] = map[perm[i]];
			if (sign < 0)
				bits |= 1 << (3 + i);
		}
		for (int p = 0; p < s_perms.length; p++) {
			if (s_perms[p][0] == newPerm[0] && s_perms[p][1] == newPerm[1])
				bits |= p;
		}
		return newBox(lo, hi, (short) bits);
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d a = (Point3d) opter.getExisting(min), b = (Point3d) opter.getExisting(max);
		if (a == min && b == max)
			return this;
		AABoxGeom ret = newBox(a, b, swizzle);
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		AABoxGeom b = (AABoxGeom) obj;
		return min.equals(b.min) && max.equals(b.max) && swizzle == b.swizzle;
	}

	@Override
	public int hashCode() {
		return (31 * min.hashCode() + max.hashCode()) * 31 + swizzle;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + min + " - " + max + "]";
	}
}
