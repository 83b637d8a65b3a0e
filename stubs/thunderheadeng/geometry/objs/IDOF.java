// Stand-in for Thunderhead's shared library type thunderheadeng.geometry.objs.IDOF:
// the freedom a piece of geometry has to be moved and turned and still be itself.
package thunderheadeng.geometry.objs;

import java.util.Set;

public enum IDOF {
	/** It cannot be moved. */
	NONE,
	/** It can be moved, and turned only in right angles about the axes. */
	ALIGNED,
	/** It can be moved and turned any way. */
	FREE,
	/** It can be moved, and turned only about the Z axis: it stays upright (a wall). */
	UPRIGHT;

	/** Adds the rules a transform must obey to keep geometry of this freedom what it is, in words. */
	public void describeRules(Set<String> rules) {
		switch (this) {
		case NONE:
			rules.add("The objects can't be moved.");
			break;
		case ALIGNED:
			rules.add("Rotations must be by multiples of 90 degrees about the X, Y or Z axis.");
			break;
		case UPRIGHT:
			rules.add("Rotations must be about the Z axis.");
			break;
		default:
			break;
		}
		if (this != NONE)
			rules.add("Scale factors must not be zero.");
	}
}
