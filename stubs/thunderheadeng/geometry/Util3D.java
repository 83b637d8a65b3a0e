// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.Util3D:
// vector helpers.
package thunderheadeng.geometry;

import javax.vecmath.Vector3d;

public final class Util3D {
	private Util3D() {
	}

	/** A unit vector in the direction of v (v itself is unchanged). */
	public static Vector3d normalize(Vector3d v) {
		Vector3d n = new Vector3d(v);
		n.normalize();
		return n;
	}
}
