// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.GeomConstants:
// shared constant vectors (never to be changed).
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class GeomConstants {
	private GeomConstants() {
	}

	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
}
