// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.transform.TransformInfo:
// an affine transform given by its 4x4 matrix (immutable).
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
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
