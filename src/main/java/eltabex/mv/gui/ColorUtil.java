package eltabex.mv.gui;

import java.awt.Color;

import eltabex.Intl;

/**
 * Colours as the user reads them.
 */
public final class ColorUtil {
	private ColorUtil() {
	}

	/**
	 * The colour as its red, green and blue (0 to 255, as FDS's RGB), with
	 * its opacity when it is not opaque; "None" for no colour.
	 */
	public static String format(Color color) {
		if (color == null)
			return Intl.intl("None");
		String rgb = String.format("RGB %d, %d, %d", color.getRed(), color.getGreen(), color.getBlue());
		if (color.getAlpha() == 255)
			return rgb;
		// For example, alpha 128 gives 128 * 100 / 255.0 = 50.2, shown as "50% opaque". The %% is
		// a literal percent sign.
		return String.format(Intl.intl("%s, %d%% opaque"), rgb, Math.round(color.getAlpha() * 100 / 255.0));
	}
}
