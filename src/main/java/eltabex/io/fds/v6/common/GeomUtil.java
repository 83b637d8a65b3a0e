package eltabex.io.fds.v6.common;

import javax.vecmath.Vector3d;

/**
 * Conversions between FDS orientation indices (IOR: +-1, +-2, +-3 for the +-x, +-y, +-z axes)
 * and vectors.
 */
public final class GeomUtil {
	private GeomUtil() {
	}

	/**
	 * The unit vector of the orientation index; the zero vector for 0 (no orientation).
	 *
	 * @throws IllegalArgumentException when the index is not one of -3..3
	 */
	public static Vector3d toWorldVec(int ior) {
		switch (ior) {
		case 1:
			return new Vector3d(1, 0, 0);
		case -1:
			return new Vector3d(-1, 0, 0);
		case 2:
			return new Vector3d(0, 1, 0);
		case -2:
			return new Vector3d(0, -1, 0);
		case 3:
			return new Vector3d(0, 0, 1);
		case -3:
			return new Vector3d(0, 0, -1);
		case 0:
			return new Vector3d();
		default:
			throw new IllegalArgumentException("Invalid orientation index: " + ior);
		}
	}

	/**
	 * The orientation index of the axis the vector is most along, with its sign; 0 for the zero
	 * vector.
	 */
	public static int toFDSVec(Vector3d v) {
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax == 0 && ay == 0 && az == 0) {
			return 0;
		}
		if (ax >= ay && ax >= az) {
			return v.x > 0 ? 1 : -1;
		}
		if (ay >= az) {
			return v.y > 0 ? 2 : -2;
		}
		return v.z > 0 ? 3 : -3;
	}
}
