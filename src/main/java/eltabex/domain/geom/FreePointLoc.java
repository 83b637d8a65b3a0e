package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;

/**
 * Location info for a point that is placed freely in space. Records the geometry of the emitter, its orientation and the rotation around that orientation.
 *
 */
public class FreePointLoc implements Serializable {
	static final long serialVersionUID = 1L;

	public final IGeom d_geom;

	/**
	 * Orientation vector - specifies outward direction of the emitter
	 */
	public final Vector3d d_orientation;

	/**
	 * The rotation to apply around the orientation vector.
	 */
	public final UnitDouble d_rotation;
	
	/**
	 * Always 0.
	 */
	@Deprecated
	public final int d_numPoints = 0;

	/**
	 * The default rotated orientation of the point
	 */
	private static final Vector3d s_baseRotVec = new Vector3d(0, 0, -1);

	public FreePointLoc() {
		this(new Point(Geometry.UP3D_ZERO.getPoint3dValue(Geometry.LU)));
	}

	public FreePointLoc(IGeom geom) {
		this(geom, new Vector3d(0, 0, -1));
	}

	public FreePointLoc(IGeom geom, Vector3d orientation) {
		this(geom, orientation, new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}

	public FreePointLoc(IGeom geom, Vector3d orientation, UnitDouble rotation) {
		this.d_geom = geom;
		this.d_orientation = orientation;
		this.d_rotation = rotation;
	}

	/**
	 * @return New FreePointLoc with the given geometry
	 */
	public FreePointLoc setGeom(IGeom g) {
		return new FreePointLoc(g, d_orientation, d_rotation);
	}

	/**
	 * Generates a transform from this location
	 */
	public Matrix4d toTransform() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();

		// note that geometry is ignored

		// get the matrix to rotate the default orientation to the given
		// orientation
		if (!s_baseRotVec.equals(d_orientation)) {
			Vector3d axis = Util3D.cross(s_baseRotVec, d_orientation);
			if (axis.lengthSquared() == 0)
				axis = new Vector3d(1, 0, 0);
			double angle = s_baseRotVec.angle(d_orientation);

			Matrix4d rot = Util.rotMat(axis.x, axis.y, axis.z, angle);
			m.mul(rot);
		}

		return m;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FreePointLoc))
			return false;
		FreePointLoc apl = (FreePointLoc) o;
		return d_geom.equals(apl.d_geom) && d_orientation.equals(apl.d_orientation) && d_rotation.equals(apl.d_rotation);
	}

	@Override
	public int hashCode() {
		return 16851725 + d_geom.hashCode() + d_orientation.hashCode() + d_rotation.hashCode();
	}

	public void getBounds(AABox bounds, Unit lu) {
		d_geom.getBoundingBox(bounds);
	}

	public UnitAABox getBounds() {
		AABox bounds = new AABox();
		getBounds(bounds, Geometry.LU);
		return new UnitAABox(bounds, Geometry.LU);
	}

	/**
	 * Transforms this location and returns the transformed location
	 */
	public FreePointLoc transform(Matrix4d matrix) {
		IGeom newGeom = d_geom.transform(new TransformInfo(matrix), 1);
		return new FreePointLoc(newGeom, d_orientation, d_rotation);
	}
}
