package thunderheadeng.io.nativexfer;

/**
 * Any unrecoverable JNI error is indicated with this error.
 */
public class JNIException extends RuntimeException
{
    // +---------------------------------------------------------------------------+
    // |                            CONSTRUCTION DATA                              |
    // +---------------------------------------------------------------------------+
	private static final long serialVersionUID = 4344843231178214491L;

	
    // +---------------------------------------------------------------------------+
    // |                           JNIEXCEPTION METHODS                            |
    // +---------------------------------------------------------------------------+
	/**
	 * Creates a new exception wrapper for any applicable JNI errors.
	 */
	public JNIException() { }
	
	/**
	 * Creates a new exception wrapper with the specified error message
	 * 
	 * @param strMsg
	 *        the error message
	 */
	public JNIException(String strMsg) { super(strMsg); }
}
