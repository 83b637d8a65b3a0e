// Stand-in for Thunderhead's shared library class thunderheadeng.scene3d.geom.MatUtil:
// material helpers.
package thunderheadeng.scene3d.geom;

public final class MatUtil {
	private MatUtil() {
	}

	/**
	 * The attributes with their images in a form compared by content, so
	 * that equal-looking attributes are equal. The stand-in's images are
	 * always compared by content: the attributes are returned as they are.
	 */
	public static IMatAttrs makeImagesHashable(MatAttrs attrs) {
		return attrs;
	}
}
