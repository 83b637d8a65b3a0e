// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.Util:
// transform matrices.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class Util {
	private Util() {
	}

	/**
	 * The rotation by angle (radians, right-handed) about the axis (x, y, z)
	 * through the origin; the identity when the axis has no length.
	 */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		if (x * x + y * y + z * z > 0)
			m.set(new AxisAngle4d(x, y, z, angle));
		return m;
	}

	/**
	 * Sets local to the rigid transform that takes world coordinates to the
	 * plane's own, in which the plane is z = 0 with its normal along +z and
	 * its point nearest the world origin at the origin; world to the inverse.
	 */
	public static void getPlaneTransforms(Plane3d plane, Matrix4d local, Matrix4d world) {
		Vector3d n = plane.getNormal();
		// an in-plane axis: the world axis least along the normal, made perpendicular
		Vector3d u = new Vector3d();
		switch (Util3D.getClosestAxis(n)) {
		case 0:
			u.set(0, 1, 0);
			break;
		default:
			u.set(1, 0, 0);
			break;
		}
		u.scaleAdd(-u.dot(n), n, u);
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		Point3d o = plane.getPointOnPlane();

		world.setIdentity();
		world.setColumn(0, u.x, u.y, u.z, 0);
		world.setColumn(1, v.x, v.y, v.z, 0);
		world.setColumn(2, n.x, n.y, n.z, 0);
		world.setColumn(3, o.x, o.y, o.z, 1);
		local.invert(world);
	}

	/** The axis (0 x, 1 y, 2 z) nearest the direction of v, either way along it. */
	public static int getClosestAxis(Vector3d v) {
		return Util3D.getClosestAxis(v);
	}
}
