package eltabex.io.fds;

import java.io.PrintWriter;

import eltabex.domain.IPyroObject;

/**
 * Writes records as text to a print writer (an FDS file, a view of the records).
 */
public class FDSPrintRenderer implements IFDSRecordRenderer {
	protected final PrintWriter d_writer;
	protected final IFDSFieldRenderer d_fieldRenderer;
	private final FDSRenderProps d_props;

	public FDSPrintRenderer(PrintWriter writer, FDSRenderProps props) {
		d_writer = writer;
		d_props = props;
		d_fieldRenderer = DefaultFieldRenderer.INSTANCE;
	}

	public PrintWriter getWriter() {
		return d_writer;
	}

	@Override
	public FDSRenderProps props() {
		return d_props;
	}

	@Override
	public void render(FDSRenderRecord rec, IPyroObject obj) {
		// The object is not needed here: only the record's text is written.
		rec.renderRecord(d_writer, d_props, d_fieldRenderer);
	}

	@Override
	public void renderEmptyLine() {
		// Uses the properties' newline rather than println, so empty lines end the same way the
		// records do.
		d_writer.print(d_props.getNewline());
	}
}
