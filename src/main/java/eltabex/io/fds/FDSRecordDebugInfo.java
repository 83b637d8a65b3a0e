package eltabex.io.fds;

import java.io.Serializable;

/**
 * Where a record read from an FDS file came from: the file, its lines and its original text.
 */
public class FDSRecordDebugInfo implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_filename;
	/**
	 * 1-based; FDSParseWarning takes 0 as unknown and leaves it out.
	 */
	private final int d_beginLineNum;
	private final String d_originalText;

	/**
	 * @param filename the file read (may be null)
	 * @param beginLineNum the line the record starts on (1-based)
	 * @param originalText the text of the record as written, from its '&amp;' to its '/'
	 */
	public FDSRecordDebugInfo(String filename, int beginLineNum, String originalText) {
		d_filename = filename;
		d_beginLineNum = beginLineNum;
		d_originalText = originalText;
	}

	public String getFilename() {
		return d_filename;
	}

	public int getBeginLineNum() {
		return d_beginLineNum;
	}

	public String getOriginalText() {
		return d_originalText;
	}
}
