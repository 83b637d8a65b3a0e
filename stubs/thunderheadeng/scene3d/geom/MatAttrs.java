// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.MatAttrs:
// the look of a material (immutable): a diffuse color, an opacity and a diffuse texture.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

public class MatAttrs implements IMatAttrs, Serializable {
	private static final long serialVersionUID = 1L;

	/** The diffuse color (its alpha unused). */
	private final Color d_diffuse;
	/** 0 (clear) to 1 (opaque). */
	private final double d_opacity;
	/** The picture laid on the faces, or null. */
	private final Texture d_diffuseTex;

	/** Opaque white. */
	public MatAttrs() {
		this(Color.WHITE, 1, null);
	}

	private MatAttrs(Color diffuse, double opacity, Texture diffuseTex) {
		d_diffuse = new Color(diffuse.getRed(), diffuse.getGreen(), diffuse.getBlue());
		d_opacity = opacity;
		d_diffuseTex = diffuseTex;
	}

	@Override
	public Color getDiffuseColorWithOpacity() {
		return new Color(d_diffuse.getRed(), d_diffuse.getGreen(), d_diffuse.getBlue(),
				getAlphaFromDiffuseAndOpacity());
	}

	@Override
	public int getAlphaFromDiffuseAndOpacity() {
		return (int) Math.round(d_opacity * 255);
	}

	/** These attributes with the color as diffuse color and its alpha as opacity. */
	public MatAttrs applyColorToDiffuseAndOpacity(Color c) {
		return new MatAttrs(c, c.getAlpha() / 255.0, d_diffuseTex);
	}

	@Override
	public Texture getTexture(MatChannel channel) {
		return channel == MatChannel.DIFFUSE ? d_diffuseTex : null;
	}

	/** These attributes with the texture (null: none) in the channel. */
	public MatAttrs withTexture(MatChannel channel, Texture texture) {
		if (channel != MatChannel.DIFFUSE)
			throw new IllegalArgumentException("No texture channel " + channel);
		return new MatAttrs(d_diffuse, d_opacity, texture);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MatAttrs))
			return false;
		MatAttrs m = (MatAttrs) obj;
		return d_diffuse.equals(m.d_diffuse) && d_opacity == m.d_opacity
				&& (d_diffuseTex == null ? m.d_diffuseTex == null : d_diffuseTex.equals(m.d_diffuseTex));
	}

	@Override
	public int hashCode() {
		return (d_diffuse.hashCode() * 31 + Double.hashCode(d_opacity)) * 31
				+ (d_diffuseTex == null ? 0 : d_diffuseTex.hashCode());
	}
}
