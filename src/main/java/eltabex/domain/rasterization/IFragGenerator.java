package eltabex.domain.rasterization;

import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Makes the display properties of the faces of an object's blocks.
 */
public interface IFragGenerator {
	/**
	 * The display properties of a block face with the given properties.
	 */
	IPrimProps generateDisplayProps(FaceProps face);
}
