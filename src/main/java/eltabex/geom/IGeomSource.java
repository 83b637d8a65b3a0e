package eltabex.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Something with a geometry in model coordinates.
 */
public interface IGeomSource {
	IGeomNode getGeom();

	/** The box around the geometry. */
	default AABox getBounds() {
		// The box is worked out from the geometry again on every call, into a new AABox.
		return getGeom().getBoundingBox(new AABox());
	}
}
