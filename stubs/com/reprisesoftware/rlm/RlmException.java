// Stand-in for the RLM licence client (com.reprisesoftware.rlm), which can't be
// had: there is no licence server, so every request is refused with this exception.
package com.reprisesoftware.rlm;

public class RlmException extends Exception {
	private static final long serialVersionUID = 1L;

	public RlmException(String message) {
		super(message);
	}
}
