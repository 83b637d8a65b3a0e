// Stand-in for Thunderhead's shared library class thunderheadeng.gui.guiUtil:
// gui helpers.
package thunderheadeng.gui;

import java.net.URL;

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
}
