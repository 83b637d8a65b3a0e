// Stand-in for Thunderhead's CrypKey licence manager
// (thunderheadeng.license2.crypkey.CrypKeyLM), which can't be had: there is no
// licence here, so it always refuses.
package thunderheadeng.license2.crypkey;

import eltabex.Intl;
import thunderheadeng.license2.LicenseManager;

public class CrypKeyLM extends LicenseManager {
	public String getLicenseDesc() {
		return Intl.intl("No license is installed.");
	}
}
