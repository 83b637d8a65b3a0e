package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import thunderheadeng.units.UnitPoint3D;

/**
 * Where the textures of an object's surfaces start: a point in the world, or a
 * point relative to the object (its least corner).
 */
public final class TexOrigin implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The default texture origin point: the origin. */
	public static final UnitPoint3D DEF_LOC = Geometry.UP3D_ZERO;

	/**
	 * Shared defaults for the two kinds of origin at the zero point.
	 */
	private static final TexOrigin s_world = new TexOrigin(DEF_LOC, false);
	private static final TexOrigin s_local = new TexOrigin(DEF_LOC, true);

	private final UnitPoint3D d_local;
	private final boolean d_relativeToObj;

	public TexOrigin(UnitPoint3D local, boolean relativeToObj) {
		d_local = local;
		d_relativeToObj = relativeToObj;
	}

	/** Textures start at the world's origin. */
	public static TexOrigin defaultWorld() {
		return s_world;
	}

	/** Textures start at the object's least corner. */
	public static TexOrigin defaultLocal() {
		return s_local;
	}

	/** The texture origin of the object, in world coordinates. */
	public UnitPoint3D getWorld(FDSObject obj) {
		// An origin in world coordinates is returned as it is, whatever the object.
		if (!d_relativeToObj)
			return d_local;
		// The offset is added to the least corner of the object's bounds. For example, an offset
		// (1,0,0) on an object whose least corner is (2,3,4) gives (3,3,4).
		Point3d p = d_local.getPoint3dValue(Geometry.LU);
		p.add(obj.getBounds().getMin());
		return new UnitPoint3D(p, Geometry.LU);
	}

	public UnitPoint3D getLocal() {
		return d_local;
	}

	public boolean isRelativeToObj() {
		return d_relativeToObj;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TexOrigin))
			return false;
		TexOrigin other = (TexOrigin) o;
		// d_local must not be null for equals and hashCode.
		return d_relativeToObj == other.d_relativeToObj && d_local.equals(other.d_local);
	}

	@Override
	public int hashCode() {
		return 31 * d_local.hashCode() + (d_relativeToObj ? 1 : 0);
	}
}
