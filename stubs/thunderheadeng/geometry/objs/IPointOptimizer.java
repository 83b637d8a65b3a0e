// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IPointOptimizer:
// lets geometry share one object among equal points.
package thunderheadeng.geometry.objs;

import javax.vecmath.Tuple3d;

public interface IPointOptimizer {
	/** The shared point equal to pt (pt itself when it is the first of its value). */
	Tuple3d getExisting(Tuple3d pt);
}
