// Stand-in for Thunderhead's shared library interface thunderheadeng.image.IImage: an image (the picture
// of a texture) and the file it was read from.
package thunderheadeng.image;

public interface IImage {
	/** The path of the file the image was read from. */
	String getFilename();

	/** The width, in pixels. */
	int getWidth();

	/** The height, in pixels. */
	int getHeight();

	/**
	 * Writes the image to the file, in the format: 1 PNG, 2 JPEG.
	 *
	 * @throws java.io.UncheckedIOException when the file can't be written
	 */
	void save(String path, int format);

	/** The image in a form that is equal to (and hashes as) any image of the same pixels. */
	IImage makeHashable();
}
