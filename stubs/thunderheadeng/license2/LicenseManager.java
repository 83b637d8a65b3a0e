// Stand-in for Thunderhead's second licence manager
// (thunderheadeng.license2.LicenseManager), which can't be had: there is no
// licence here, so it always refuses.
package thunderheadeng.license2;

import eltabex.Intl;

public class LicenseManager {
	/** Asks for a licence; always refused here. */
	public boolean register() {
		return false;
	}

	public boolean isAuthorized() {
		return false;
	}

	public String getError() {
		return Intl.intl("No license is installed.");
	}

	public void endLicenseManager() {
	}
}
