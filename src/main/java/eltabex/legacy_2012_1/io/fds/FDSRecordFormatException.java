package eltabex.legacy_2012_1.io.fds;

import eltabex.Intl;

/**
 * Exception type for problems while parsing specific FDS records.
 * 
 */
public class FDSRecordFormatException extends FDSParseException {
   private static final long serialVersionUID = 3962159604886511887L;
   
   /** Specific error that occurred */
   private final String d_error;
   
   /**
    * Constructor.
    * @param error Specific error that occurred
    */
   public FDSRecordFormatException(String error) {
      // With no record there is no file or line; the file is null and the line is 0, and the
      // message is the error text, or a generic one if error is null.
      super(null, 0, constructErrorMessage(null, error));
      d_error = error;
   }
   
   /**
    * Constructor.
    * @param rec Offending record
    */
   public FDSRecordFormatException(FDSParseRecord rec) {
      super(getFilename(rec), getLineNum(rec), constructErrorMessage(rec, null));
      // Empty rather than null, so getError() is never null for this constructor. parseQuantity
      // passes it on as a warning summary.
      d_error = "";
   }
   
   /**
    * Constructor.
    * @param rec Offending record
    * @param error Specific error that occurred
    */
   public FDSRecordFormatException(FDSParseRecord rec, String error) {
      super(getFilename(rec), getLineNum(rec), constructErrorMessage(rec, error));
      d_error = error;
   }
   
   /**
    * Gets the specific error that occurred.
    * @return Specific error that occurred.
    */
   public String getError() {
      return d_error;
   }
   
   /**
    * Helper method:  Gets the name of the offending file.
    * @param rec Offending record
    * @return Name of the offending file, or null if not applicable
    */
   private static String getFilename(FDSParseRecord rec) {
      // rec must not be null. Only the record constructors call this and getLineNum, and both
      // dereference it directly.
      FDSRecordDebugInfo debugInfo = rec.getDebugInfo();
      return debugInfo != null ? debugInfo.getFilename() : null;
   }
   
   /**
    * Helper method:  Gets the line number of the offending record.
    * @param rec Offending record
    * @return Line number of the offending record, or less than or equal to 0 if not applicable
    */
   private static int getLineNum(FDSParseRecord rec) {
      FDSRecordDebugInfo debugInfo = rec.getDebugInfo();
      return debugInfo != null ? debugInfo.getBeginLineNum() : 0;
   }
   
   /**
    * Helper method:  Constructs a detailed error message.
    * @param rec Offending record (optional)
    * @param error Specific error that occurred (optional)
    * @return handle to the constructed error.
    */
   private static String constructErrorMessage(FDSParseRecord rec, String error) {
      String message = "";
      if (rec != null) {
         FDSRecordDebugInfo debugInfo = rec.getDebugInfo();
         if (debugInfo != null) {
            // The "Invalid ... record" header and the original text appear only when debug info
            // exists. A record with no debug info and a null error leaves the message empty.
            message = String.format(Intl.intl("Invalid %s record specified."), rec.getType());
            if (debugInfo.getOriginalText() != null)
               message += "\n\n" + debugInfo.getOriginalText() + "\n";
         }
         if (error != null) {
            if (message.length() > 0)
               message += "\n";
            message += error;
         }
      } else
         message = error != null ? error : Intl.intl("Invalid record specified.");
      
      return message;
   }
}
