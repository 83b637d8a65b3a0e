// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IPropsSrc:
// the display properties of a run of primitives, by primitive index.
// Iterating gives those of each primitive of the run in order.
package thunderheadeng.scene3d.geom;

public interface IPropsSrc extends Iterable<IPrimProps> {
	/** The properties of the primitive at the index. */
	IPrimProps get(int index);

	/** How many of the count primitives from start on have the properties of the one at start (at least 1). */
	int getUniformCount(int start, int count);

	/** The count primitives from start on, as a run of their own. */
	IPropsSrc subset(int start, int count);

	/** Whether the count primitives from start all have the same properties. */
	default boolean isUniform(int start, int count) {
		return count <= 1 || getUniformCount(start, count) >= count;
	}
}
