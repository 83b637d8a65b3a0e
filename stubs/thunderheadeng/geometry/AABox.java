// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.AABox:
// an axis-aligned box, given by its least and greatest corners.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

public class AABox {
	private final Point3d d_min, d_max;

	public AABox(Point3d min, Point3d max) {
		d_min = new Point3d(min);
		d_max = new Point3d(max);
	}

	/** The least corner (a copy). */
	public Point3d getMin() {
		return new Point3d(d_min);
	}

	/** The greatest corner (a copy). */
	public Point3d getMax() {
		return new Point3d(d_max);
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

	@Override
	public String toString() {
		return "AABox[" + d_min + " - " + d_max + "]";
	}
}
