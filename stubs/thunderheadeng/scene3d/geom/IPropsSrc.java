// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IPropsSrc:
// the display properties of a run of primitives, by primitive index.
package thunderheadeng.scene3d.geom;

public interface IPropsSrc {
	/** The properties of the primitive at the index. */
	IPrimProps get(int index);

	/** Whether the count primitives from start all have the same properties. */
	boolean isUniform(int start, int count);
}
