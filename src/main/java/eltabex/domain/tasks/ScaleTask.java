package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * Scales objects (or copies of them, see {@link TransformTask}) by a factor
 * along each axis, about a base point that stays where it is.
 */
public class ScaleTask extends TransformTask {
	/**
	 * @param numCopies 0 to scale the objects, else the number of copies made,
	 *            the n-th scaled n times
	 * @param scale the factors along x, y and z
	 */
	public ScaleTask(PyroMod mod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D base,
			Tuple3d scale) {
		// The step scales about the base point, read in LU: that point goes to the origin, is
		// scaled, and comes back, so it does not move.
		super(mod, objs, numCopies, new TransformInfo(about(base.getPoint3dValue(Geometry.LU), scaling(scale))));
	}

	private static Matrix4d scaling(Tuple3d scale) {
		Matrix4d m = new Matrix4d();
		// Starting from the identity keeps the translation and off-diagonal entries zero and m33
		// at 1, so only the diagonal holds the factors. For example, (2, 1, 1) doubles lengths
		// along x only.
		m.setIdentity();
		m.m00 = scale.x;
		m.m11 = scale.y;
		m.m22 = scale.z;
		return m;
	}
}
