package eltabex.domain;

import eltabex.geom.IGeomSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * A model object with a geometry that can be edited and shown.
 */
public interface IPyroGeomSrc extends IPyroObject, IGeomSource {
	/**
	 * Replaces the object's editable geometry; getDisplayGeom gives what is drawn.
	 */
	void setGeom(IGeomNode geom);

	/** What the model view draws for the object. */
	DisplayGeom getDisplayGeom(IDisplayProps props);
}
