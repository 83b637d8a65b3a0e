// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IMaterial:
// a surface material: a color and a texture (null when none) per channel.
package thunderheadeng.scene3d.geom;

import java.awt.Color;

import thunderheadeng.util.Pair;

public interface IMaterial {
	/** The diffuse color and texture. */
	Pair<Color, ?> getDiffuse();

	/** The specular color and texture. */
	Pair<Color, ?> getSpecular();

	/** The normal map texture, or null. */
	Object getNormal();
}
