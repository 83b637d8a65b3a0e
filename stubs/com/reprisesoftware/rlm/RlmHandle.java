// Stand-in for the RLM licence client (com.reprisesoftware.rlm), which can't be
// had: there is no licence server, so no handle can be opened and the
// constructor always refuses.
package com.reprisesoftware.rlm;

import java.util.Vector;

public class RlmHandle {
	/**
	 * @throws RlmException always: no licence server can be reached
	 */
	public RlmHandle(String license, String licLocation, String appLicense) throws RlmException {
		throw new RlmException("No license server available (" + (license == null || license.isEmpty() ? "no license location" : license) + ")");
	}

	public String getHostID(int type) {
		return "";
	}

	public String[] getAllHostIDs(int type) {
		return new String[0];
	}

	/** No products are available: always null. */
	@SuppressWarnings("rawtypes")
	public Vector getAvailableProducts(String product, String version) {
		return null;
	}

	public void close() {
	}
}
