// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.WallGeom:
// a wall, raised upright from a line on the floor; only its freedom (it turns about Z only) is used.
package thunderheadeng.geometry.objs;

public final class WallGeom {
	/** A wall can be moved, and turned only about the Z axis. */
	public static final IDOF DOF = IDOF.UPRIGHT;

	private WallGeom() {
	}
}
