package eltabex.domain.geom;

import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.rasterization.IFDSObjProps;

/**
 * A model object written as an FDS geometry record (OBST, HOLE, VENT, ...).
 */
public interface FDSObject extends IPyroGeomSrc {
	/**
	 * How the object's faces look once it is turned into blocks on the
	 * meshes; null for an object that is never turned into blocks.
	 */
	default IFDSObjProps getFragGenerator() {
		return null;
	}
}
