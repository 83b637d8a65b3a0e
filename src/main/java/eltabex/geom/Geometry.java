package eltabex.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitPoint3D;

/**
 * The units of the model's geometry: geometry objects hold plain numbers in
 * {@link #LU}.
 */
public final class Geometry {
	/** The length unit of geometry: metres, as FDS reads them. */
	public static final Unit LU = SI.METER;

	/** The length unit of geometry (the same as {@link #LU}). */
	public static final Unit GEOM_LENGTH_UNIT = LU;

	/** The origin. */
	public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(new Point3d(), LU);

	/** The axes, in the order of their indices (0 x, 1 y, 2 z). */
	public enum Axis {
		/**
		 * Each constant's ordinal is the axis index.
		 */
		X, Y, Z
	}

	private Geometry() {
	}

	/** The point moved by the transform (given in {@link #LU}). */
	public static UnitPoint3D xform(Matrix4d matrix, UnitPoint3D point) {
		Point3d p = point.getPoint3dValue(LU);
		// The point is transformed as a point, so the matrix's translation applies, read in LU.
		// The result is in LU whatever unit the input used.
		matrix.transform(p);
		return new UnitPoint3D(p, LU);
	}
}
