// Stand-in for Thunderhead's shared library class thunderheadeng.gui.guiUtil:
// gui helpers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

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

	/**
	 * Tells the user of an error, over the application's active frame: the
	 * message and what the exception says (also printed to the error
	 * stream, with its stack trace).
	 */
	public static void showError(Application app, String title, String message, Throwable e) {
		showError(app == null ? null : app.getActiveFrame(), title, message, e);
	}

	/**
	 * Tells the user of an error, over the component: the message and what
	 * the exception says (also printed to the error stream, with its stack
	 * trace).
	 */
	public static void showError(Component parent, String title, String message, Throwable e) {
		String text = message;
		if (e != null) {
			e.printStackTrace();
			String detail = e.getMessage() != null ? e.getMessage() : e.toString();
			text = message + "\n\n" + detail;
		}
		if (GraphicsEnvironment.isHeadless())
			System.err.println(title + ": " + text);
		else
			JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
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
