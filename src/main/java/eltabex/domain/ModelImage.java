package eltabex.domain;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.image.IImage;

/**
 * An image laid in the model, such as a floor's background image (a plan
 * traced over): the image, where it lies and how opaque it is drawn.
 * Immutable: a changed image is a new ModelImage.
 */
public final class ModelImage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A light-weight transform that lays an image flat in the model: a
	 * uniform scale, a turn about the vertical axis and a move. Its local
	 * coordinates are the image's pixels, x to the right from the image's
	 * left edge and y up from its bottom edge; the world's are the model's,
	 * in metres. A local point p lies at {@code translation + Rz(rotation) * (scale * p)}.
	 */
	public static final class LWTransform implements Serializable {
		/**
		 * Kept fixed so that saved models still read after the class changes.
		 */
		private static final long serialVersionUID = 1L;

		/** Where the image's bottom left corner lies (m). */
		private final Point3d d_translation;
		/** The turn of the image about +z, counter-clockwise seen from above (radians). */
		private final double d_rotation;
		/** The length in the model of a pixel (m). */
		private final double d_scale;

		public LWTransform(Point3d translation, double rotation, double scale) {
			// Copied, since Point3d is mutable and the transform is immutable.
			d_translation = new Point3d(translation);
			d_rotation = rotation;
			d_scale = scale;
		}

		/**
		 * The transform as a matrix (column vectors).
		 *
		 * @param inverse false for the matrix from image pixels to model
		 *            coordinates, true for the one back
		 */
		public Matrix4d toMatrix(boolean inverse) {
			Matrix4d m = new Matrix4d();
			// rotZ resets the whole matrix, with m33 = 1.
			m.rotZ(d_rotation);
			// Scales every element, m33 too. With a scale of 0.01 m, a 1000-pixel wide image spans
			// 10 m.
			m.mul(d_scale);
			m.setTranslation(new Vector3d(d_translation));
			// Undoes the scaling of m33 by mul, so points keep w = 1.
			m.m33 = 1;
			if (inverse)
				m.invert();
			return m;
		}
	}

	private final IImage d_image;
	private final LWTransform d_xform;
	private final double d_opacity;

	/**
	 * @param xform where the image lies in the model
	 * @param opacity from 0 (not seen) to 1 (hides what is behind it)
	 */
	public ModelImage(IImage image, LWTransform xform, double opacity) {
		d_image = image;
		d_xform = xform;
		// Clamped, so 1.5 becomes 1 and -0.2 becomes 0.
		d_opacity = Math.max(0, Math.min(1, opacity));
	}

	public IImage getImage() {
		return d_image;
	}

	/** Where the image lies in the model: from its pixels to model coordinates. */
	public LWTransform getLWTransform() {
		return d_xform;
	}

	/** From 0 (not seen) to 1 (hides what is behind it). */
	public double getOpacity() {
		return d_opacity;
	}
}
