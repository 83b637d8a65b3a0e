package eltabex.io.fds;

import eltabex.Intl;

/**
 * Generic exception type for problems while parsing an input (FDS) file.
 * 
 */
public class FDSParseException extends Exception {
   private static final long serialVersionUID = -2497581122765534529L;

   /**
    * Constructor.
    * @param filename Name of the file where the problem occurred (optional)
    * @param lineNum Line number where the problem occurred (optional: set to &lt;= 0 to disable)
    * @param detail Detailed error message (optional)
    * @param stkTrace Exception stack trace that caused the error (optional)
    */
   public FDSParseException(String filename, int lineNum, String detail, StackTraceElement[] stkTrace) {
      // The message is built first. The given stack trace then replaces the one of this
      // constructor call, so the trace shows where the problem arose.
      this(filename, lineNum, detail);
      if (stkTrace != null)
         setStackTrace(stkTrace);
   }
   
   /**
    * Constructor.
    * @param filename Name of the file where the problem occurred (optional)
    * @param lineNum Line number where the problem occurred (optional: set to &lt;= 0 to disable)
    * @param detail Detailed error message (optional)
    */
   public FDSParseException(String filename, int lineNum, String detail) {
      super(constructErrorMessage(filename, lineNum, detail));
   }
   
   /**
    * Generates a detailed error message from constructor arguments.
    * @param filename Name of the file where the problem occurred (optional)
    * @param lineNum Line number where the problem occurred (optional: set to &lt;= 0 to disable)
    * @param detail Detailed error message (optional)
    * @return Detailed error message for the thrown exception
    */
   private static String constructErrorMessage(String filename, int lineNum, String detail) {
      // Each part is optional: a null file name, a line number of 0 or less, or a null detail is
      // left out, and with none of them the message is empty. File and line are separated by a
      // newline, and the detail is set off by a blank line.
      String message = "";
      if (filename != null)
         message += String.format(Intl.intl("Error in file, %s."), filename);
      if (lineNum > 0) {
         if (message.length() > 0)
            message += "\n";
         message += String.format(Intl.intl("Line Number: %d"), lineNum);
      }
      if (detail != null) {
         if (message.length() > 0)
            message += "\n\n"; 
         message += detail;
      }
      return message;
   }
}
