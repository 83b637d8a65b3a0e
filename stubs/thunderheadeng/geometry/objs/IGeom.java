// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IGeom:
// a piece of geometry made of primitives (faces, curves, points).
package thunderheadeng.geometry.objs;

import java.util.Collection;

public interface IGeom {
	/** Whether this geometry breaks into simpler pieces. */
	boolean canExplode();

	/** Adds the pieces of this geometry (itself if it does not break up) to the list, and returns it. */
	Collection<IGeom> explode(Collection<IGeom> lst);

	/**
	 * The number of primitives of the kinds in the mask: 1 faces, 2 curves
	 * (segments, lines), 4 points.
	 */
	int getNumPrims(int maxType);
}
