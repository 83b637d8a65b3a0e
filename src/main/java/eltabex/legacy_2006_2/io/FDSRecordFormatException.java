package eltabex.legacy_2006_2.io;

/**
 * Checked exception for malformed input records. getMessage() returns the composed user-facing
 * text, not the short text passed to super.
 */
public class FDSRecordFormatException extends Exception {
	
	private static final long serialVersionUID = -2463984113898547256L;
	
	// Data members
	String d_sErrorMessage = "";
    
    /**
     * Constructor.
     * 
     * @param msg   Error message further describing the error
     *              that occurred.
     */
    public FDSRecordFormatException ( String msg ) {
        super ( "Invalid record format." );
        constructErrorMessage ( null, msg );
    }
    
    /**
     * Constructor.
     */
    public FDSRecordFormatException ( FDSInputRecord record ) {
        // record must be non-null here, because getType() is called before constructErrorMessage
        // runs.
        super ( "Invalid " + record.getType() + " record format." );
        constructErrorMessage ( record, null );
    }
    
    /**
     * Constructor.
     * 
     * @param msg   Error message further describing the error
     *              that occurred.
     */
    public FDSRecordFormatException ( FDSInputRecord record, String msg ) {
        super ( "Invalid " + record.getType() + " record format." );
        constructErrorMessage ( record, msg );
    }
    
    /**
     * Constructs a message for the user explaining what error ocurred
     * and where within the input file it occurred.
     * 
     * @param msg   Optional; null to specify no message.
     */
    private void constructErrorMessage ( FDSInputRecord record, String msg ) {
        String message = "";
        
        // If a record was specified, add text describing its line
        // numbers and the file in which it was located.
        if ( record != null ) {
            message = "Invalid " + record.getType() + " record specified";
            FDSInputRecordDebugInfo debugInfo = record.getDebugInfo();
            
            if ( debugInfo != null ) {
                int iBeginLine = debugInfo.getBeginLineNum();
                int iEndLine = debugInfo.getEndLineNum();
                
                if ( iBeginLine > 0 && iEndLine > 0 ) {
                    if ( iBeginLine == iEndLine ) {
                        message += " on line " + iBeginLine;
                    } else {
                        message += " on lines " + iBeginLine + " through "
                                + iEndLine;
                    }
                }
            }
            
            // If file name is known, add it to the end of the error message.
            
            if ( debugInfo != null && debugInfo.getFilename() != null ) {
                message += " in the file,\n" + debugInfo.getFilename();
            }
            
            message += ".";
            
            // Check debug info to see if got original text.  If so, display.
            if ( debugInfo != null && debugInfo.getOriginalText() != null ) {
                message += "\n\n\"" + debugInfo.getOriginalText() + "\"\n";
            }
            
            // If an error message was passed to us, display it.
            // Specify it on the line after the invalid line in the file.
            if ( msg != null ) {
                // msg goes on the line after the location and any quoted text. It is appended only
                // when non-null.
                message += "\n" + msg;
            }
        } else {
            // Calls Throwable's getMessage, not the override, so this is the constructor text
            // "Invalid record format." and not the still-empty d_sErrorMessage.
            message = super.getMessage(); 
            if ( msg != null ) {
                message += "\n" + msg;
            }
        }
        d_sErrorMessage = message;
    }
    
    /**
     * Returns an error message that describes the cause of the
     * exception.
     * 
     * @return java.lang.String
     */
    public String getMessage() {
        return d_sErrorMessage;
    }
}
