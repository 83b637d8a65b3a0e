/*
 * Builds a parse exception for a bad record, taking the file name and first line from the record's
 * debug info when present (null and 0 otherwise). The message starts with localized invalid-record
 * text naming the record type, adds the original record text, then the given error on its own
 * line. The raw error string stays available from getError.
 */
package eltabex.io.fds;

import eltabex.Intl;

/*
 * Indicates that a record can't be parsed
 */

public class FDSRecordFormatException extends FDSParseException {
    private static final long serialVersionUID = 1827269143545721868L;
    private final String d_error;

    /**
     * Without a record the message is only the generic localized text; the error string is kept
     * for getError.
     */
    public FDSRecordFormatException(String error) {
        super(null, 0, constructErrorMessage(null, error));
        d_error = error;
    }

    /**
     * getError returns an empty string here rather than null.
     */
    public FDSRecordFormatException(FDSParseRecord record) {
        super(getFilename(record), getLineNum(record), constructErrorMessage(record, null));
        d_error  = "";
    }

    public FDSRecordFormatException(FDSParseRecord record, String error) {
        super(getFilename(record), getLineNum(record), constructErrorMessage(record, error));
        d_error  = error;
    }

    public String getError() {
        return d_error;
    }

    private static String getFilename(FDSParseRecord parseRecord) {
        FDSRecordDebugInfo debugInfo = parseRecord.getDebugInfo();
        return debugInfo != null ? debugInfo.getFilename() : null;
    }

    private static int getLineNum(FDSParseRecord parseRecord) {
        FDSRecordDebugInfo debugInfo = parseRecord.getDebugInfo();
        return debugInfo != null ? debugInfo.getBeginLineNum() : 0;
    }

    /**
     * With debug info, original text T and error E the message is the header line, a blank line,
     * T, then a blank line and E. With a record but no debug info the message is just E, or empty
     * when E is null as well.
     */
    private static String constructErrorMessage(FDSParseRecord parseRecord, String error) {
        String msg = "";
        if (parseRecord != null) {
            FDSRecordDebugInfo debugInfo = parseRecord.getDebugInfo();
            if (debugInfo != null) {
                msg = String.format(Intl.intl("Invalid %s record specified."),
                        parseRecord.getType());
                if (debugInfo.getOriginalText() != null) {
                    msg += "\n\n" + debugInfo.getOriginalText() + "\n";
                }
            }
            if (error != null) {
                if (msg.length() > 0) { msg += "\n"; }
                msg += error;
            }
        } else {
            msg = Intl.intl("Invalid record specified.");
        }
        return msg;
    }

}
