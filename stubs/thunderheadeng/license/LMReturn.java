// Stand-in for Thunderhead's old CrypKey licence manager's result
// (thunderheadeng.license.LMReturn): an error code and a message.
package thunderheadeng.license;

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
