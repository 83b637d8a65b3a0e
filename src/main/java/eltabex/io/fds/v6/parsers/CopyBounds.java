package eltabex.io.fds.v6.parsers;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;

/**
 * The bounds of the copies a MULT record makes. The copies are moved by sums
 * of the multiplier's steps, which carry rounding noise (0.1 + 0.2 is not
 * 0.3): their coordinates are rounded to a nanometre, far below any size FDS
 * resolves, so that a copy written to a file and read back has the same
 * bounds.
 */
final class CopyBounds {
	/** The number of grains, to which coordinates are rounded, in a metre ({@link Geometry#LU}). */
	private static final double GRAINS = 1e9;

	private CopyBounds() {
	}

	/** The bounds of the copy, rounded. */
	static AABox of(IPyroGeomSrc copy) {
		AABox b = copy.getBounds();
		// Both corners are rounded, so two copies whose step sums differ only by noise get equal
		// bounds.
		return new AABox(round(b.getMin()), round(b.getMax()));
	}

	private static Point3d round(Point3d p) {
		return new Point3d(round(p.x), round(p.y), round(p.z));
	}

	private static double round(double v) {
		// Rounds to the nearest grain, halves up. For example 0.1 + 0.2 gives 0.30000000000000004;
		// times 1e9 that rounds to 300000000, which gives back 0.3.
		return Math.round(v * GRAINS) / GRAINS;
	}
}
