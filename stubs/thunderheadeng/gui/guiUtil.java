// Stand-in for Thunderhead's shared library class thunderheadeng.gui.guiUtil:
// gui helpers.
package thunderheadeng.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

public final class guiUtil {
	private guiUtil() {
	}

	/**
	 * Loads one of the library's icons, kept under thunderheadeng/gui/graphics/.
	 *
	 * @return the icon, or null when there is no such image
	 */
	public static ImageIcon loadTeciIcon(String name) {
		URL url = guiUtil.class.getResource("graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/** How an image is drawn: as it is, or greyed out as for a disabled control. */
	public enum ImageFilter {
		NORMAL {
			@Override
			public Image apply(Image image) {
				return image;
			}
		},
		DISABLED {
			@Override
			public Image apply(Image image) {
				return GrayFilter.createDisabledImage(image);
			}
		};

		/** The image as this filter draws it. */
		public abstract Image apply(Image image);
	}
}
