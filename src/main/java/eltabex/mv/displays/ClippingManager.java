package eltabex.mv.displays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;

/**
 * Clips the model view's display geometry to a box (a saved view's section
 * box): what lies outside it is cut away, solids cut by it get caps.
 */
public class ClippingManager {
	private final AABox d_box;
	private final ConvexHull d_hull;

	public ClippingManager(AABox box) {
		// A copy, so later changes to the caller's box do not move the clipping.
		d_box = new AABox(box.getMin(), box.getMax());
		Point3d min = box.getMin(), max = box.getMax();
		// the planes of the box's sides, normals pointing out
		d_hull = new ConvexHull(
				new Plane3d(-1, 0, 0, min.x), new Plane3d(1, 0, 0, -max.x),
				new Plane3d(0, -1, 0, min.y), new Plane3d(0, 1, 0, -max.y),
				new Plane3d(0, 0, -1, min.z), new Plane3d(0, 0, 1, -max.z));
	}

	/** The box kept. */
	public AABox getBox() {
		// Returns a copy, so callers cannot change the box that is kept.
		return new AABox(d_box.getMin(), d_box.getMax());
	}

	/** The box as the region kept. */
	public ConvexHull getHull() {
		return d_hull;
	}

	/** Whether the clipping cuts away all of what lies in the bounds. */
	public boolean isClippedAway(AABox bounds) {
		return d_hull.test(bounds) == Containment.OUTSIDE;
	}

	/** Whether the clipping cuts through what lies in the bounds. */
	public boolean cuts(AABox bounds) {
		return d_hull.test(bounds) == Containment.INTERSECTS;
	}
}
