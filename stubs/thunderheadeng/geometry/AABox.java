// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.AABox:
// an axis-aligned box, given by its least and greatest corners.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;

public class AABox {
	/** The corners; an empty box has min +infinity and max -infinity. */
	private final Point3d d_min, d_max;

	/** An empty box: adding a point or box to it gives that point or box. */
	public AABox() {
		d_min = new Point3d();
		d_max = new Point3d();
		reset();
	}

	public AABox(Point3d min, Point3d max) {
		d_min = new Point3d(min);
		d_max = new Point3d(max);
	}

	/** A copy of the box. */
	public AABox(AABox box) {
		this(box.getMin(), box.getMax());
	}

	public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_min = new Point3d(minX, minY, minZ);
		d_max = new Point3d(maxX, maxY, maxZ);
	}

	/** Makes this box empty. */
	public void reset() {
		double inf = Double.POSITIVE_INFINITY;
		d_min.set(inf, inf, inf);
		d_max.set(-inf, -inf, -inf);
	}

	/** The least corner (a copy). */
	public Point3d getMin() {
		return new Point3d(d_min);
	}

	/** The greatest corner (a copy). */
	public Point3d getMax() {
		return new Point3d(d_max);
	}

	/** The middle of the box. */
	public Point3d getCenter() {
		return new Point3d((d_min.x + d_max.x) / 2, (d_min.y + d_max.y) / 2, (d_min.z + d_max.z) / 2);
	}

	public double getMinX() {
		return d_min.x;
	}

	public double getMinY() {
		return d_min.y;
	}

	public double getMinZ() {
		return d_min.z;
	}

	public double getMaxX() {
		return d_max.x;
	}

	public double getMaxY() {
		return d_max.y;
	}

	public double getMaxZ() {
		return d_max.z;
	}

	/** Whether the box holds no point. */
	private boolean isEmpty() {
		return d_min.x > d_max.x || d_min.y > d_max.y || d_min.z > d_max.z;
	}

	/** Sets pt to corner i: bit 0 of i picks the greatest x, bit 1 y, bit 2 z. */
	public void getCorner(int i, Point3d pt) {
		pt.set((i & 1) == 0 ? d_min.x : d_max.x, (i & 2) == 0 ? d_min.y : d_max.y,
				(i & 4) == 0 ? d_min.z : d_max.z);
	}

	/** Grows this box to hold the point. */
	public void add(Point3d pt) {
		d_min.x = Math.min(d_min.x, pt.x);
		d_min.y = Math.min(d_min.y, pt.y);
		d_min.z = Math.min(d_min.z, pt.z);
		d_max.x = Math.max(d_max.x, pt.x);
		d_max.y = Math.max(d_max.y, pt.y);
		d_max.z = Math.max(d_max.z, pt.z);
	}

	/** Grows this box to the union of it and the other box. */
	public void add(AABox box) {
		d_min.x = Math.min(d_min.x, box.d_min.x);
		d_min.y = Math.min(d_min.y, box.d_min.y);
		d_min.z = Math.min(d_min.z, box.d_min.z);
		d_max.x = Math.max(d_max.x, box.d_max.x);
		d_max.y = Math.max(d_max.y, box.d_max.y);
		d_max.z = Math.max(d_max.z, box.d_max.z);
	}

	/** A new box with the same center, its sides scaled by the factor. */
	public AABox scale(double factor) {
		if (isEmpty())
			return new AABox();
		AABox ret = new AABox(d_min, d_max);
		double h = 0.5 * factor;
		ret.d_min.x = 0.5 * (d_min.x + d_max.x) - h * (d_max.x - d_min.x);
		ret.d_min.y = 0.5 * (d_min.y + d_max.y) - h * (d_max.y - d_min.y);
		ret.d_min.z = 0.5 * (d_min.z + d_max.z) - h * (d_max.z - d_min.z);
		ret.d_max.x = 0.5 * (d_min.x + d_max.x) + h * (d_max.x - d_min.x);
		ret.d_max.y = 0.5 * (d_min.y + d_max.y) + h * (d_max.y - d_min.y);
		ret.d_max.z = 0.5 * (d_min.z + d_max.z) + h * (d_max.z - d_min.z);
		return ret;
	}

	/**
	 * Where the other box lies with respect to this one: OUTSIDE when they
	 * share no point, INSIDE when this box holds all of it, otherwise
	 * INTERSECTS.
	 */
	public Containment test(AABox box) {
		if (isEmpty() || box.isEmpty())
			return Containment.OUTSIDE;
		if (box.d_min.x > d_max.x || box.d_max.x < d_min.x || box.d_min.y > d_max.y
				|| box.d_max.y < d_min.y || box.d_min.z > d_max.z || box.d_max.z < d_min.z)
			return Containment.OUTSIDE;
		if (box.d_min.x >= d_min.x && box.d_max.x <= d_max.x && box.d_min.y >= d_min.y
				&& box.d_max.y <= d_max.y && box.d_min.z >= d_min.z && box.d_max.z <= d_max.z)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	/**
	 * Gives the box a size where it has none: an empty box becomes a cube of
	 * side {@code size} centred on the origin, and a side of no length
	 * (a flat box, or a point) grows to {@code minSide} about its middle.
	 */
	public void ensureValidSize(double size, double minSide) {
		if (isEmpty()) {
			d_min.set(-size / 2, -size / 2, -size / 2);
			d_max.set(size / 2, size / 2, size / 2);
			return;
		}
		if (d_max.x - d_min.x <= 0) {
			double c = d_min.x;
			d_min.x = c - minSide / 2;
			d_max.x = c + minSide / 2;
		}
		if (d_max.y - d_min.y <= 0) {
			double c = d_min.y;
			d_min.y = c - minSide / 2;
			d_max.y = c + minSide / 2;
		}
		if (d_max.z - d_min.z <= 0) {
			double c = d_min.z;
			d_min.z = c - minSide / 2;
			d_max.z = c + minSide / 2;
		}
	}

	@Override
	public String toString() {
		return "AABox[" + d_min + " - " + d_max + "]";
	}
}
