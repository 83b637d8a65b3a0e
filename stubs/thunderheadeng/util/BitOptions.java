// Stand-in for Thunderhead's shared library class thunderheadeng.util.BitOptions:
// a set of options given as the bits of an int (e.g. FORCE_WRITE | DISPLAY_TITLE).
package thunderheadeng.util;

public class BitOptions {
	private final int d_bits;

	/** @param bits the options that are on, one bit each */
	public BitOptions(int bits) {
		d_bits = bits;
	}

	/** Whether all the bits of the option are on. */
	public boolean get(int option) {
		return (d_bits & option) == option;
	}

	/** The bits of the options that are on. */
	public int getRaw() {
		return d_bits;
	}
}
