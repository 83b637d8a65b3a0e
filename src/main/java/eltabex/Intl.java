package eltabex;

/**
 * Text shown to the user passes through here. EltaBex ships in English only,
 * so the English text is its own translation.
 */
public final class Intl {
	private Intl() {
	}

	/**
	 * Returns the text to show for the given English text.
	 */
	public static String intl(String text) {
		// Callers use the result as a String.format pattern, so a translation must keep the
		// placeholders.
		return text;
	}
}
