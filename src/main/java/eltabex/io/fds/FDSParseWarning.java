package eltabex.io.fds;

import thunderheadeng.util.IWarning;

/**
 * A problem met while reading an FDS file: the record it concerns, what is wrong and what was
 * done about it.
 */
public class FDSParseWarning implements IWarning {
	/** Kind of information: the line the record starts on (0 when unknown). */
	public static final int INFO_LINE = 0;
	/** Kind of information: the record's type and ID. */
	public static final int INFO_RECORD = 1;
	/** Kind of information: what is wrong. */
	public static final int INFO_WARNING = 2;
	/** Kind of information: what was done about it. */
	public static final int INFO_DETAILS = 3;

	private final FDSParseRecord d_record;
	private final String d_warning;
	private final String d_details;

	/**
	 * @param record the record, or null when the warning concerns no record
	 */
	public FDSParseWarning(FDSParseRecord record, String warning, String details) {
		d_record = record;
		d_warning = warning;
		d_details = details;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Comparable getWarningInfo(int infoType) {
		switch (infoType) {
		case INFO_LINE:
			FDSRecordDebugInfo info = d_record != null ? d_record.getDebugInfo() : null;
			return Integer.valueOf(info != null ? info.getBeginLineNum() : 0);
		case INFO_RECORD:
			if (d_record == null) {
				return "";
			}
			// The ID is shown only when the record has one, e.g. "OBST 'Wall'", otherwise just
			// "OBST".
			String id = d_record.contains("ID") ? d_record.getString("ID") : null;
			return id != null ? d_record.getType() + " '" + id + "'" : d_record.getType();
		case INFO_WARNING:
			return d_warning != null ? d_warning : "";
		case INFO_DETAILS:
			return d_details != null ? d_details : "";
		default:
			return "";
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Object line = getWarningInfo(INFO_LINE);
		if (!Integer.valueOf(0).equals(line)) {
			sb.append(line).append(": ");
		}
		if (d_record != null) {
			sb.append(getWarningInfo(INFO_RECORD)).append(": ");
		}
		sb.append(getWarningInfo(INFO_WARNING));
		// The cast holds because INFO_DETAILS always returns a String, never null.
		String details = (String) getWarningInfo(INFO_DETAILS);
		if (!details.isEmpty()) {
			sb.append(" ").append(details);
		}
		return sb.toString();
	}
}
