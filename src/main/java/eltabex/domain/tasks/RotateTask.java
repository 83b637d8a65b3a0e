package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Turns objects (or copies of them, see {@link TransformTask}) by an angle
 * about an axis through a base point; a positive angle turns counter-clockwise
 * seen from the end of the axis looking back at the base (the right-hand rule).
 */
public class RotateTask extends TransformTask {
	/**
	 * @param numCopies 0 to turn the objects, else the number of copies made,
	 *            the n-th turned n times the angle
	 */
	public RotateTask(PyroMod mod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D base,
			Vector3d axis, UnitDouble angle) {
		super(mod, objs, numCopies, rotation(base, axis, angle));
	}

	/** The turn by the angle about the axis through the base point. */
	private static ITransform rotation(UnitPoint3D base, Vector3d axis, UnitDouble angle) {
		Point3d b = base.getPoint3dValue(Geometry.LU);
		Matrix4d rot = new Matrix4d();
		rot.setIdentity();
		// The angle is read in degrees, whatever unit it was given in, then turned to radians.
		rot.setRotation(new AxisAngle4d(axis, Math.toRadians(angle.getValue(NonSI.DEGREE_ANGLE))));
		// the right angles exactly, so that boxes turned by them stay boxes
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				double v = rot.getElement(i, j);
				// Example: a 90 degree turn gives a cosine of about 6.1e-17 rather than 0; such
				// entries are set to exactly 0. Entries near 1 are left as they are.
				if (Math.abs(v) < 1e-15)
					rot.setElement(i, j, 0);
			}
		return new TransformInfo(TransformTask.about(b, rot));
	}
}
