// Stand-in for the CrypKey licence API (thunderheadeng.license2.crypkey.CrypKeyAPI),
// which can't be had: there is no licence here, so every call is refused.
package thunderheadeng.license2.crypkey;

import eltabex.Intl;

public final class CrypKeyAPI {
	/** Error code of every refusal: no licence is installed. */
	public static final int ERR_NO_LICENSE = -1;

	private CrypKeyAPI() {
	}

	public static String getSiteCode2() {
		return "";
	}

	/** 0 when the key is accepted, else an error code; always refused here. */
	public static int saveSiteKey(String key) {
		return ERR_NO_LICENSE;
	}

	public static String explainErr(int context, int err) {
		return String.format(Intl.intl("No license is installed (error %d)."), err);
	}

	public static LMReturn killLicense() {
		return new LMReturn(ERR_NO_LICENSE, Intl.intl("No license is installed."));
	}

	/** 0 when authorized, else an error code; always refused here. */
	public static int getAuthorization2(int level) {
		return ERR_NO_LICENSE;
	}
}
