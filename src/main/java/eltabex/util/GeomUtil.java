package eltabex.util;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitPoint3D;

/**
 * Helpers for the geometry of several model objects at once, as the
 * transform dialogs see it.
 */
public final class GeomUtil {
	private GeomUtil() {
	}

	/**
	 * The center of the box around the objects' geometry, in
	 * {@link Geometry#LU}; the origin when there is none.
	 */
	public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> objs) {
		AABox box = new AABox();
		for (IPyroGeomSrc obj : objs)
			obj.getGeom().getBoundingBox(box);
		// Min above max means no object added anything to the box, as for an empty collection.
		if (box.getMin().x > box.getMax().x)
			return Geometry.UP3D_ZERO;
		return new UnitPoint3D(box.getCenter(), Geometry.LU);
	}

	/**
	 * How freely the objects may be moved and turned together: the freedom
	 * that every piece of their geometry allows (FREE when there is none).
	 * Of two freedoms neither of which includes the other (right angles about
	 * any axis, any angle about Z only), the stricter answer is given: NONE.
	 */
	public static IDOF getDOF(Collection<? extends IPyroGeomSrc> objs) {
		// FREE leaves any other freedom unchanged in combine, so it is the right start and the
		// answer for no objects.
		IDOF dof = IDOF.FREE;
		for (IPyroGeomSrc obj : objs)
			dof = combine(dof, getDOF(obj.getGeom()));
		return dof;
	}

	private static IDOF getDOF(IGeomNode node) {
		IDOF dof = node.getLocalGeom().getDOF();
		for (IGeomNode child : node.getChildren())
			dof = combine(dof, getDOF(child));
		return dof;
	}

	/** The freedom that both freedoms allow. */
	private static IDOF combine(IDOF a, IDOF b) {
		// NONE combined with anything but FREE gives NONE, and two different restricted freedoms
		// give NONE too.
		if (a == b || b == IDOF.FREE)
			return a;
		if (a == IDOF.FREE)
			return b;
		return IDOF.NONE;
	}
}
