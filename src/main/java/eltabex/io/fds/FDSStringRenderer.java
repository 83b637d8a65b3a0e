package eltabex.io.fds;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes records as text into a string ({@link #toString()}).
 */
public class FDSStringRenderer extends FDSPrintRenderer {
	private final StringWriter d_string;

	public FDSStringRenderer(FDSRenderProps props) {
		this(new StringWriter(), props);
	}

	private FDSStringRenderer(StringWriter string, FDSRenderProps props) {
		super(new PrintWriter(string), props);
		d_string = string;
	}

	/** The text of the records written so far. */
	@Override
	public String toString() {
		// Flushed first so that nothing the print writer still holds is missing from the text.
		d_writer.flush();
		return d_string.toString();
	}
}
