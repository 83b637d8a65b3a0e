// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.IMatAttrs:
// the look of a material: its diffuse color, its opacity and its textures.
package thunderheadeng.scene3d.geom;

import java.awt.Color;

public interface IMatAttrs {
	/** The diffuse color, its alpha the opacity. */
	Color getDiffuseColorWithOpacity();

	/** The opacity as an alpha value, 0 (clear) to 255 (opaque). */
	int getAlphaFromDiffuseAndOpacity();

	/** The texture of the channel, or null when it has none. */
	Texture getTexture(MatChannel channel);
}
