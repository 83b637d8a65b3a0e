package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes each parameter's text as it is.
 */
public class DefaultFieldRenderer implements IFDSFieldRenderer {
	public static final DefaultFieldRenderer INSTANCE = new DefaultFieldRenderer();

	@Override
	public void render(PrintWriter out, String key, String value) {
		// The key is ignored, and the value goes out unquoted and unconverted.
		out.print(value);
	}
}
