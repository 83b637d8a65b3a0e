// Stand-in for Thunderhead's shared library type thunderheadeng.geometry.objs.IDOF:
// the freedom a piece of geometry has to be moved and turned and still be itself.
package thunderheadeng.geometry.objs;

public enum IDOF {
	/** It cannot be moved. */
	NONE,
	/** It can be moved, and turned only in right angles about the axes. */
	ALIGNED,
	/** It can be moved and turned any way. */
	FREE
}
