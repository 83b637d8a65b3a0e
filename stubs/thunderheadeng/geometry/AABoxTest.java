// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.AABoxTest:
// a search region that is a box (grown by a tolerance), tested against the
// bounding boxes of candidates.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class AABoxTest implements ITest<AABox> {
	private final AABox d_region;

	/**
	 * @param box the region
	 * @param tol how far the region reaches past the box on every side
	 */
	public AABoxTest(AABox box, double tol) {
		Point3d min = box.getMin(), max = box.getMax();
		min.sub(new Point3d(tol, tol, tol));
		max.add(new Point3d(tol, tol, tol));
		d_region = new AABox(min, max);
	}

	/** Where the candidate box lies with respect to the region. */
	@Override
	public Containment test(AABox candidate) {
		return d_region.test(candidate);
	}
}
