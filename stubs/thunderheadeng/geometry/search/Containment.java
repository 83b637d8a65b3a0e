// Stand-in for Thunderhead's shared library enum thunderheadeng.geometry.search.Containment:
// where one region lies with respect to another.
package thunderheadeng.geometry.search;

public enum Containment {
	/** Wholly within the other. */
	INSIDE,
	/** Sharing no point with the other. */
	OUTSIDE,
	/** Partly within the other. */
	INTERSECTS
}
