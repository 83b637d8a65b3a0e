// Stand-in for Thunderhead's shared library enum thunderheadeng.scene3d.geom.MatChannel: the channels of a
// material that may hold a texture.
package thunderheadeng.scene3d.geom;

public enum MatChannel {
	/** The color of the surface: its texture is the picture laid on it. */
	DIFFUSE
}
