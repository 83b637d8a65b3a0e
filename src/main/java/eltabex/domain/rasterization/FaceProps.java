package eltabex.domain.rasterization;

import java.awt.Color;
import java.io.Serializable;

import eltabex.domain.boundcond.surf.Surface;

/**
 * The surface and colour of one face of an object, carried over to the faces
 * of the blocks the object is turned into.
 */
public class FaceProps implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Surface surface;
	public final Color color;

	public FaceProps(Surface surface, Color color) {
		this.surface = surface;
		this.color = color;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FaceProps))
			return false;
		FaceProps other = (FaceProps) o;
		// Surfaces are compared by identity, not equals, so only faces sharing one surface object
		// are equal; hashCode keeps to the same rule.
		return surface == other.surface && (color == null ? other.color == null : color.equals(other.color));
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(surface) * 31 + (color == null ? 0 : color.hashCode());
	}
}
