// Stand-in for the RLM licence client (com.reprisesoftware.rlm), which can't be
// had: a product offered by a licence server; none is ever offered here.
package com.reprisesoftware.rlm;

public class RlmAvailableProduct {
	private RlmAvailableProduct() {
	}

	public int getCount() {
		return 0;
	}

	public int getCurrentInUse() {
		return 0;
	}
}
