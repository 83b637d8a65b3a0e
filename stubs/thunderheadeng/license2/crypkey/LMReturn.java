// Stand-in for the CrypKey licence API's result
// (thunderheadeng.license2.crypkey.LMReturn): an error code and a message.
package thunderheadeng.license2.crypkey;

public class LMReturn {
	private final int d_error;
	private final String d_message;

	public LMReturn(int error, String message) {
		d_error = error;
		d_message = message;
	}

	public boolean success() {
		return d_error == 0;
	}

	public int getError() {
		return d_error;
	}

	public String getMessage() {
		return d_message;
	}
}
