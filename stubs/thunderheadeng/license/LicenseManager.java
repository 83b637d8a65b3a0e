// Stand-in for Thunderhead's old CrypKey licence manager
// (thunderheadeng.license.LicenseManager), which can't be had: there is no
// licence here, so it always refuses.
package thunderheadeng.license;

import eltabex.Intl;

public class LicenseManager {
	/** Error code of every refusal: no licence is installed. */
	public static final int ERR_NO_LICENSE = -1;

	public static final int[] OPTS = { 0 };
	public static final String[] OPT_NAMES = { Intl.intl("Standard") };

	/** Whether the option is licensed: 1 if so; never here. */
	public int getOption(int option) {
		return 0;
	}

	/** 0 when authorized, else an error code; always refused here. */
	public int getAuthorization(int level) {
		return ERR_NO_LICENSE;
	}

	/** 0 when a trial may run, else an error code; always refused here. */
	public int readyToTryDays(int code, short days, short runs, short level) {
		return ERR_NO_LICENSE;
	}

	public int getVersion() {
		return -1;
	}

	public int getLevel() {
		return -1;
	}

	public String getLicenseDesc() {
		return Intl.intl("No license is installed.");
	}

	public String explainErr(int context, int err) {
		return String.format(Intl.intl("No license is installed (error %d)."), err);
	}

	public LMReturn killLicense() {
		return new LMReturn(ERR_NO_LICENSE, Intl.intl("No license is installed."));
	}

	public String getSiteCode() {
		return "";
	}

	/** 0 when the key is accepted, else an error code; always refused here. */
	public int saveSiteKey(String key) {
		return ERR_NO_LICENSE;
	}
}
