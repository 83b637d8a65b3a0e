// Stand-in for Thunderhead's shared library class thunderheadeng.gui.Win32:
// hands a link to the desktop's web browser.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class Win32 {
	private Win32() {
	}

	/**
	 * Opens the link in the desktop's browser.
	 *
	 * @throws IOException when there is no browser or the link is not valid
	 */
	public static void launchUrl(String url) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			throw new IOException("No web browser available to open " + url);
		try {
			Desktop.getDesktop().browse(new URI(url.contains("://") ? url : "http://" + url));
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
