// Stand-in for Thunderhead's shared library class thunderheadeng.image.Image: an image read from a file,
// held as its ARGB pixels; two images are equal when their pixels are.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import thunderheadeng.io.streamsrc.IStreamSrc;

public class Image implements IImage, Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_filename;
	private final int d_width;
	private final int d_height;
	/** The pixels, row by row from the top, as ARGB values. */
	private final int[] d_argb;

	private Image(String filename, BufferedImage img) {
		d_filename = filename;
		d_width = img.getWidth();
		d_height = img.getHeight();
		d_argb = img.getRGB(0, 0, d_width, d_height, null, 0, d_width);
	}

	/**
	 * Reads the image of the file from the source (PNG, JPEG, GIF, BMP).
	 *
	 * @param filename the path the image is known by
	 * @throws IOException when the source can't be read or holds no image
	 */
	public static Image load(String filename, IStreamSrc src) throws IOException {
		BufferedImage img;
		try (InputStream in = src.open()) {
			img = ImageIO.read(in);
		}
		if (img == null)
			throw new IOException("Not an image: " + filename);
		return new Image(filename, img);
	}

	@Override
	public String getFilename() {
		return d_filename;
	}

	@Override
	public int getWidth() {
		return d_width;
	}

	@Override
	public int getHeight() {
		return d_height;
	}

	@Override
	public void save(String path, int format) {
		String type;
		int imgType;
		switch (format) {
		case 1:
			type = "png";
			imgType = BufferedImage.TYPE_INT_ARGB;
			break;
		case 2:
			type = "jpg";
			imgType = BufferedImage.TYPE_INT_RGB;
			break;
		default:
			throw new IllegalArgumentException("Unknown image format " + format);
		}
		BufferedImage img = new BufferedImage(d_width, d_height, imgType);
		img.setRGB(0, 0, d_width, d_height, d_argb, 0, d_width);
		try {
			if (!ImageIO.write(img, type, new File(path)))
				throw new IOException("No writer for " + type);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not write " + path, e);
		}
	}

	/** The image itself: images are compared by their pixels. */
	@Override
	public IImage makeHashable() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Image))
			return false;
		Image other = (Image) o;
		return d_width == other.d_width && d_height == other.d_height && Arrays.equals(d_argb, other.d_argb);
	}

	@Override
	public int hashCode() {
		return (d_width * 31 + d_height) * 31 + Arrays.hashCode(d_argb);
	}

	@Override
	public String toString() {
		return d_filename + " (" + d_width + "x" + d_height + ")";
	}
}
