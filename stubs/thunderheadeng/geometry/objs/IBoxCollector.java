// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IBoxCollector:
// gathers the primitives a box pick finds (see IGeom.pickBox).
package thunderheadeng.geometry.objs;

import thunderheadeng.util.CancelledException;

public interface IBoxCollector {
	/** A primitive of the source's geometry in the box; throws to stop the pick. */
	void add(Object source, IPrimitive prim) throws CancelledException;
}
