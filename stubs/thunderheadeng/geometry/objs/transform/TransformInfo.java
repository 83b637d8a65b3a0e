// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.transform.TransformInfo:
// an affine transform given by its 4x4 matrix (immutable).
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;

public class TransformInfo implements ITransform {
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_mat;

	public TransformInfo(Matrix4d mat) {
		d_mat = new Matrix4d(mat);
	}

	@Override
	public TransformInfo getInfo() {
		return this;
	}

	/** The matrix (a copy). */
	public Matrix4d getMatrix() {
		return new Matrix4d(d_mat);
	}

	public boolean isIdentity() {
		return d_mat.m00 == 1 && d_mat.m11 == 1 && d_mat.m22 == 1 && d_mat.m33 == 1
				&& d_mat.m01 == 0 && d_mat.m02 == 0 && d_mat.m03 == 0 && d_mat.m10 == 0
				&& d_mat.m12 == 0 && d_mat.m13 == 0 && d_mat.m20 == 0 && d_mat.m21 == 0
				&& d_mat.m23 == 0 && d_mat.m30 == 0 && d_mat.m31 == 0 && d_mat.m32 == 0;
	}

	/**
	 * Whether geometry of the freedom stays what it is under this transform:
	 * NONE takes only the identity; ALIGNED takes matrices that carry each
	 * axis onto an axis; UPRIGHT those that carry the Z axis onto itself and
	 * turn only about it; FREE any. None takes a transform that flattens
	 * (its 3x3 part has no inverse).
	 */
	public boolean isAccepted(IDOF dof) {
		double[][] a = new double[3][3];
		double big = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				a[i][j] = d_mat.getElement(i, j);
				big = Math.max(big, Math.abs(a[i][j]));
			}
		}
		double eps = 1e-9 * big;
		Matrix3d lin = new Matrix3d();
		d_mat.getRotationScale(lin);
		if (big == 0 || Math.abs(lin.determinant()) <= 1e-12 * big * big * big)
			return false;
		switch (dof) {
		case NONE:
			return isIdentity();
		case ALIGNED:
			// each column one entry, each row one entry
			for (int j = 0; j < 3; j++) {
				int nonZero = 0;
				for (int i = 0; i < 3; i++) {
					if (Math.abs(a[i][j]) > eps)
						nonZero++;
				}
				if (nonZero != 1)
					return false;
			}
			return true;
		case UPRIGHT:
			return Math.abs(a[0][2]) <= eps && Math.abs(a[1][2]) <= eps && Math.abs(a[2][0]) <= eps
					&& Math.abs(a[2][1]) <= eps;
		default:
			return true;
		}
	}

	/** Grows the box to hold the geometry as this transform places it, and returns it. */
	public AABox getBounds(IGeom geom, AABox total) {
		if (isIdentity())
			return geom.getBoundingBox(total);
		return geom.transform(this, 0).getBoundingBox(total);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TransformInfo && d_mat.equals(((TransformInfo) obj).d_mat);
	}

	@Override
	public int hashCode() {
		return d_mat.hashCode();
	}
}
