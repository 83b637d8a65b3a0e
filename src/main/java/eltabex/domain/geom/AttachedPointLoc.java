package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Location class for points that are attached to a surface. Records the origin location, the direction of the normal the point is oriented to, and then the rotation around that normal.
 *
 */
public class AttachedPointLoc implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Location of the point
	 */
	public final UnitPoint3D d_location;
	/**
	 * Direction of the face normal
	 */
	public final Vector3d d_faceNormal;
	/**
	 * Rotation around the face normal
	 */
	public final UnitDouble d_rotation;
	
	/**
	 * The default rotated orientation of the point
	 */
	private static final Vector3d s_baseRotVec = new Vector3d(0, 0, -1);
		
	public AttachedPointLoc() {
		this(Geometry.UP3D_ZERO);
	}

	public AttachedPointLoc(UnitPoint3D location) {
		this(location, new Vector3d(0, 0, -1)); // default orientation vertical
	}

	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal) {
		this(location, faceNormal, new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
	}

	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal, UnitDouble rotation) {
		this.d_location = location;
		this.d_faceNormal = faceNormal;
		this.d_rotation = rotation;
	}
	
	/**
	 * @return New AttachedPointLoc with the given location
	 */
	public AttachedPointLoc setLoc(Point3d point) {
		return new AttachedPointLoc(new UnitPoint3D(point, Geometry.LU), d_faceNormal, d_rotation);
	}
	
	/**
	 * Generates a transform from this location
	 */
	public Matrix4d toTransform() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
			
		m.setTranslation(d_location.getVector3dValue(Geometry.LU)); // note that d_rotation is ignored
		
		// get the matrix to rotate the default orientation to the current orientation
		if (!s_baseRotVec.equals(d_faceNormal)) {
			Vector3d axis = Util3D.cross(s_baseRotVec, d_faceNormal);
			if (axis.lengthSquared() == 0.0) axis = new Vector3d(1, 0, 0); // opposite normal: flip about any perpendicular axis
			double angle = s_baseRotVec.angle(d_faceNormal);
			
			Matrix4d rot = Util.rotMat(axis.x, axis.y, axis.z, angle);
			m.mul(rot);
		}
		
		return m;
	}
	
	/**
	 * @return an FP location with the same location data. Does not change rotation
	 */
	public FreePointLoc toFreePoint() {
		return new FreePointLoc(new Point(d_location.getPoint3dValue(Geometry.LU)), d_faceNormal, d_rotation);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttachedPointLoc)) return false;
		AttachedPointLoc apl = (AttachedPointLoc) o;
		return d_location.equals(apl.d_location) && d_faceNormal.equals(apl.d_faceNormal) && d_rotation.equals(apl.d_rotation);
	}
	
	@Override
	public int hashCode() {
		return 596934774 + d_location.hashCode() + d_faceNormal.hashCode() + d_rotation.hashCode();
	}
	
	public void getBounds(AABox bounds, Unit lu) {
		bounds.add(d_location.getValue(lu));
	}
	
	public UnitAABox getBounds() {
		AABox bounds = new AABox();
		getBounds(bounds, Geometry.LU);
		return new UnitAABox(bounds, Geometry.LU);
	}
	
	/**
	 * Transforms this location and returns the transformed location
	 */
	public AttachedPointLoc transform(Matrix4d matrix) {
		UnitPoint3D newLoc = Geometry.xform(matrix, d_location);
		Vector3d newNormal = Util3D.xform(matrix, d_faceNormal);
		newNormal.normalize();
		
		return new AttachedPointLoc(newLoc, newNormal, d_rotation);
	}
}
