package eltabex.io.fds;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/**
 * Makes the readers and writers of FDS input files.
 */
public final class FDS {
	private FDS() {
	}

	/**
	 * A reader of FDS input files of the major version.
	 *
	 * @throws IllegalArgumentException when the version is not read (only FDS 6 is)
	 */
	public static FDSParser newParser(int version) {
		// 6 is the only version accepted; any other throws.
		if (version == 6) {
			return new FDS6Parser();
		}
		throw new IllegalArgumentException(String.format(Intl.intl("FDS version %d input is not supported."), version));
	}

	/** A writer of the model as an FDS 6 input file. */
	public static FDSRenderer newRenderer(PyroMod model, FDSRenderProps props) {
		// Always an FDS 6 writer.
		return new FDS6Renderer(model, props);
	}
}
