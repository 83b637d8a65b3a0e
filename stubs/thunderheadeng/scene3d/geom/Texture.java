// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.Texture: an image laid on the
// faces of a material, one copy of it covering a given width and height (in model units), repeated.
// Immutable; equal to a texture of the same pixels and size.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

import thunderheadeng.image.IImage;

public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The image. */
	public final IImage image;
	/** The width one copy of the image covers, in model units (m). */
	public final double width;
	/** The height one copy of the image covers, in model units (m). */
	public final double height;

	/**
	 * @throws IllegalArgumentException when there is no image or the size isn't positive
	 */
	public Texture(IImage image, double width, double height) {
		if (image == null || !(width > 0) || !(height > 0))
			throw new IllegalArgumentException("A texture needs an image and a positive size");
		this.image = image;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Texture))
			return false;
		Texture other = (Texture) o;
		return Double.compare(width, other.width) == 0 && Double.compare(height, other.height) == 0
				&& image.makeHashable().equals(other.image.makeHashable());
	}

	@Override
	public int hashCode() {
		return (image.makeHashable().hashCode() * 31 + Double.hashCode(width)) * 31 + Double.hashCode(height);
	}
}
