package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes the text of one parameter of a record being rendered (see
 * {@link FDSRenderRecord#renderRecord}); lets the writer note where each parameter went.
 */
public interface IFDSFieldRenderer {
	/**
	 * @param out where the record is written
	 * @param key the parameter's name
	 * @param value the parameter's text, {@code NAME=value}
	 */
	void render(PrintWriter out, String key, String value);
}
