package eltabex.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiUtil;

/**
 * Helpers for showing the model's objects.
 */
public final class PyroGuiUtil {
	private PyroGuiUtil() {
	}

	/**
	 * Icons showing the appearance as a swatch, one per filter (e.g. one
	 * drawn normally, one drawn as disabled).
	 *
	 * @param w the icons' width
	 * @param h the icons' height
	 * @param inset the blank margin, in pixels, around the outlined swatch
	 */
	public static Icon[] getIcons(Material appearance, int w, int h, int inset, guiUtil.ImageFilter[] filters) {
		// ARGB, so the margin around the swatch stays transparent.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int sw = w - 2 * inset;
		int sh = h - 2 * inset;
		// With an inset of half the width or height or more there is no room for a swatch, and the
		// icons stay blank. With w = 16 and inset = 3 the swatch is 10 pixels wide.
		if (sw > 0 && sh > 0) {
			Graphics2D g = img.createGraphics();
			g.setColor(appearance.getAttributes().getDiffuseColorWithOpacity());
			g.fillRect(inset, inset, sw, sh);
			g.setColor(Color.DARK_GRAY);
			// drawRect covers width + 1 pixels, hence the - 1: the outline falls on the swatch's
			// own edge pixels. With 16 x 16 and inset 2 both span pixels 2 to 13.
			g.drawRect(inset, inset, sw - 1, sh - 1);
			g.dispose();
		}
		Icon[] icons = new Icon[filters.length];
		for (int i = 0; i < filters.length; i++) {
			// Every filter is given the same image, so the icons differ only by their filters.
			Image filtered = filters[i].apply(img);
			icons[i] = new ImageIcon(filtered);
		}
		return icons;
	}

	/**
	 * Loads one of the icons of Thunderhead's library that EltaBex shows
	 * (kept under thunderheadeng/gui/graphics/).
	 *
	 * @return the icon, or null when there is no such image
	 */
	public static ImageIcon loadTeciIcon(String name) {
		return guiUtil.loadTeciIcon(name);
	}

	/**
	 * Loads one of EltaBex's icons, kept under eltabex/gui/graphics/, at its
	 * own size.
	 *
	 * @return the icon, or null when there is no such image
	 */
	public static ImageIcon loadEltaBexIcon(String name) {
		java.net.URL url = PyroGuiUtil.class.getResource("graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * For the end of a validateData: tells the user what is wrong with the
	 * field (when showMessages) and puts the focus on it (when highlight).
	 *
	 * @param parent the component the message is shown over
	 * @return false, for validateData to return
	 */
	public static boolean invalidateFld(java.awt.Component parent, boolean showMessages, boolean highlight,
			java.awt.Component fld, String message) {
		if (showMessages)
			thunderheadeng.gui.guiDialog.showInvalidEntryMessage(parent, message);
		if (highlight)
			fld.requestFocusInWindow();
		// Always false, so a validateData can end with return invalidateFld(...).
		return false;
	}

	/**
	 * Tells the user of an error, with its details (see
	 * {@link guiUtil#showError(Application, String, String, Throwable)}).
	 */
	public static void showError(Application app, String title, String message, Throwable e) {
		guiUtil.showError(app, title, message, e);
	}

	/**
	 * Loads one of EltaBex's icons, kept under eltabex/gui/graphics/, at the
	 * given size.
	 *
	 * @return the icon, or null when there is no such image
	 */
	public static ImageIcon loadEltaBexIcon(String name, int size) {
		java.net.URL url = PyroGuiUtil.class.getResource("graphics/" + name);
		if (url == null)
			return null;
		ImageIcon icon = new ImageIcon(url);
		// An image already at the size is shown as it is; only others are scaled.
		if (icon.getIconWidth() == size && icon.getIconHeight() == size)
			return icon;
		// Scaled to a square of the size; an image that isn't square is stretched to it.
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH));
	}

	/**
	 * The open model, to be edited; null, once the user is told, when it is
	 * write-protected.
	 */
	public static PyroMod editableModel() {
		EltaBex app = EltaBex.getApp();
		PyroMod mod = app.getMediator();
		// No model gives null without a message; only a write-protected one makes the user be
		// told.
		if (mod != null && mod.isWriteProtected()) {
			JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The model is write-protected."),
					Intl.intl("Write Protected"), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		return mod;
	}

	/** The object of the type when it is the one selected in the model; null otherwise. */
	public static <T> T selected(PyroMod mod, Class<T> type) {
		Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
		// None or several selected gives null, even when all of them are of the type.
		if (sel.size() != 1)
			return null;
		Object obj = sel.iterator().next();
		return type.isInstance(obj) ? type.cast(obj) : null;
	}
}
