// Stand-in for the RLM licence client (com.reprisesoftware.rlm), which can't be
// had: no licence can be checked out, so the constructor always refuses and a
// licence is never good.
package com.reprisesoftware.rlm;

public class RlmLicense {
	/**
	 * @throws RlmException always: no licence can be checked out
	 */
	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
		throw new RlmException("License for " + product + " " + version + " not available");
	}

	public String getVersion() {
		return "0";
	}

	public String getHostID() {
		return "";
	}

	public int getShare() {
		return 0;
	}

	public String getIssuer() {
		return "";
	}

	public int getAttrHealth() throws RlmException {
		throw new RlmException("No license server available");
	}

	public String getLFPath() {
		return "";
	}

	public boolean goodOnce() {
		return false;
	}

	public boolean isRoaming() {
		return false;
	}

	public int status() throws RlmException {
		throw new RlmException("No license server available");
	}

	public int daysToExpiration() {
		return 0;
	}

	public void checkin() {
	}
}
