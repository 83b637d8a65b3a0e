// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IMaterial:
// a surface material. The renderer reads it as a color and a texture (null
// when none) per channel, made from its attributes; the stand-in hands the
// renderer no textures (it draws nothing) and no specular highlight.
package thunderheadeng.scene3d.geom;

import java.awt.Color;

import thunderheadeng.util.Pair;

public interface IMaterial {
	/** How the material looks. */
	IMatAttrs getAttributes();

	/** The diffuse color (with opacity) and texture. */
	default Pair<Color, ?> getDiffuse() {
		return new Pair<Color, Object>(getAttributes().getDiffuseColorWithOpacity(), null);
	}

	/** The specular color and texture: none (black). */
	default Pair<Color, ?> getSpecular() {
		return new Pair<Color, Object>(Color.BLACK, null);
	}

	/** The normal map texture: none. */
	default Object getNormal() {
		return null;
	}
}
