package eltabex.legacy_2012_1.thunderheadeng.io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiPanel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiTextField;

/**
 * Allows an application to authenticate with the MPI manager service
 * and check the authentication status of the current application.
 */
public class MPIUtil
{
    
    // +---------------------------------------------------------------------------+
    // |                              PUBLIC METHODS                               |
    // +---------------------------------------------------------------------------+
    /**
     * Checks the passed port to see if it has a running MPI manager process that
     * is already validated. If true, this method just returns true. If the port
     * is free or if the manager is not validated, this method will ask for a
     * password and use that to start an MPI manager process.<br><br>
     * 
     * This method blocks until a valid password has been supplied or the user
     * cancels the request.
     * 
     * @param winParent
     *        parent window that the modal dialogs this method creates will
     *        be parented to. May be <code>null</code>, and modal dialogs
     *        will have no parent in that case
     * @param mpiExec
     *        the executable file that should be used to communicate with the
     *        MPI manager process. Cannot be <code>null</code>
     * @param managerPort
     *        port number used for communicating with the MPI manager
     * @return <code>true</code> if there is already a currently valid MPI
     *         manager process at the passed port or the user has successfully
     *         authenticated. If this returns <code>false</code>, either there
     *         is no valid MPI manager, an error occurred, or the user canceled
     *         the authentication process
     */
    public static boolean mpiAuth(Window winParent, File mpiExec, int managerPort)
    {
        try
		{
            // A manager that is already validated needs no prompt, so no dialog is shown.
            if (checkValidation(mpiExec, managerPort))
            {
            	return true;
            }
            
            // we're not validated, so we'll show a PasswordDlg and keep
            // showing it until the user types in a valid password, cancels the
            // request, or the MPI manager process is able to be validated with
            // the password
            List<String> whoAmILines = listInput(mpiExec, managerPort, "-whoami");
            // The last line of the -whoami output is used as the suggested user name. No output
            // leaves the field empty.
            String defaultUser = (whoAmILines.isEmpty()) ? "" : whoAmILines.get(whoAmILines.size() - 1);
            
            // quick and dirty formatting of the domain if necessary
            int indexBackslash = defaultUser.indexOf('\\');
            if (0 <= indexBackslash)
            {
            	final String STR_USER_FORMAT = "%s\\%s";
            	
            	String domain = defaultUser.substring(0, indexBackslash);
            	String user   = defaultUser.substring(indexBackslash + 1);
            	
            	defaultUser = String.format(STR_USER_FORMAT, domain.toUpperCase(), user);
            }
            
            // The loop only ends when validation succeeds, the user cancels, or an exception jumps
            // to the handlers below. A bad entry shows an error and prompts again.
            while (true)
            {
            	// show a dialog and prompt the user for a credential
            	PasswordDlg dlgPassword = new PasswordDlg(winParent, defaultUser);
            	// Any result other than 1 counts as a cancel.
            	if (dlgPassword.doModal() != 1)
            	{
            		// the user canceled the request
            		return false;
            	}
            	
            	// scan the inputted credentials
            	String strUser = dlgPassword.getUser();
            	// An empty user name or password is rejected here and never reaches mpiexec.
            	if (strUser.isEmpty())
            	{
            		authError(winParent, Intl.intl("MPI requires a user name."));
            		continue;
            	}
            	
            	// copy the password from the dialog
            	char[] charPassword = dlgPassword.getPassword();
            	if (charPassword.length == 0)
            	{
            		authError(winParent, Intl.intl("MPI requires a non-blank password."));
            		continue;
            	}
            	
            	// stream the password to the process
            	String[] cmdLine    = getMPIArgs(mpiExec, managerPort, "-register");
            	// The register command runs in the executable's own folder, the same as every
            	// other call made through listInput.
            	Process  mpiProcess = Runtime.getRuntime().exec(cmdLine, null, mpiExec.getParentFile());
            	
            	// Order matters: the user name goes first, then the password on two separate
            	// lines. The flush makes sure all three lines reach the process before its output
            	// is read.
            	PrintWriter pw = new PrintWriter(mpiProcess.getOutputStream());
            	pw.println(strUser);
            	pw.println(charPassword);
            	pw.println(charPassword);
            	pw.flush();
            	
            	// blank out the password
            	Arrays.fill(charPassword, '0');
            	
            	// wait for the process to complete
            	listInput(mpiProcess, false);
            	
            	// verify that the credentials worked
            	if (checkValidation(mpiExec, managerPort))
            	{
            		return true;
            	}
            	
            	authError(winParent, Intl.intl("The password you entered is invalid."));
            }
        }
        catch (MPIAuthException excAuth)
        {
        	// An empty message means validation produced no readable output, so the generic
        	// exception text is shown instead.
        	String strMsg = excAuth.getLocalizedMessage();
        	
        	authError(
        		winParent,
        		(strMsg.isEmpty()) ? formatException(excAuth) : strMsg
        	);
        }
        catch (IOException e)
        {
        	// The stack trace goes to the console, and the user sees only the formatted message.
        	// Both handlers fall through and return false.
        	e.printStackTrace();
        	authError(winParent, formatException(e));
        }
        
		return false;
    }
    
    private static String formatException(Exception exc)
    {
    	// Builds text such as "IOException: <message>" to put into the localized template.
    	String strException = exc.getClass().getSimpleName() + ": " + exc.getLocalizedMessage();
    	
    	return String.format(
    		Intl.intl("An unknown error ocurred running mpiexec:%n%s"), strException
    	);
    }
    
    private static void authError(Window winParent, String strError)
    {
    	// With a null parent the dialog has no owner window.
    	JOptionPane.showMessageDialog(
    		winParent, strError, Intl.intl("Authorization Error"), JOptionPane.ERROR_MESSAGE
    	);
    }
    
    
    // +---------------------------------------------------------------------------+
    // |                                 HELPERS                                   |
    // +---------------------------------------------------------------------------+
	/**
	 * Runs MPIExec using the passed port number on this machine to see if the
	 * current process has a working MPI token.
	 * 
	 * @param mpiExec
	 *        the executable file that should be used to communicate with the
	 *        MPI manager process. Cannot be <code>null</code>
	 * @param managerPort
	 *        port number used for communicating with the MPI manager
	 * @return <code>true</code> if there is already a currently valid MPI
	 *         manager process at the passed port
	 * @throws IOException
	 *         if there was an error running the passed MPI executable
	 * @throws MPIAuthException
	 *         when there was an error with the MPI authentication service
	 *         running on the passed <code>port</code>
	 */
    private static boolean checkValidation(File mpiExec, int managerPort) throws IOException, MPIAuthException
    {
        List<String> validateLines = listInput(mpiExec, managerPort, "-validate");
		String strFailMsg = "";
		
		// search for the SUCCESS or FAIL messages as we iterate through the lines
		final String STR_SUCCESS = "SUCCESS";
		final String STR_FAIL    = "FAIL";
		// Only the first line starting with SUCCESS or FAIL decides the result, with case ignored.
		// Any prefix counts, so "FAILED" or "Success." also match, and lines after the match are
		// never looked at.
		for (String line : validateLines)
		{
			System.out.println(line);
			if (line.toUpperCase().startsWith(STR_SUCCESS))
			{
				return true;
			}
			else if (line.toUpperCase().startsWith(STR_FAIL))
			{
				return false;
			}
			else if (line.isEmpty())
			{
				continue;
			}
			
			// this line wasn't a success or fail message, so collect it so it
			// can be thrown with an exception for error reporting
			if (!strFailMsg.isEmpty())
			{
				strFailMsg += "\n";
			}
			// Lines that are neither empty nor a result are joined with newlines. For example, "a"
			// and "b" become "a\nb".
			strFailMsg += line;
		}
		
		// Reached only when no line matched. If the process printed nothing else, the message is
		// empty and mpiAuth falls back to formatException for the text.
		throw new MPIAuthException(strFailMsg);
    }
    
    /**
     * Runs the passed executable with the passed command.
     * 
	 * @param mpiExec
	 *        the executable file that should be used to communicate with the
	 *        MPI manager process. Cannot be <code>null</code>
	 * @param managerPort
	 *        port number used for communicating with the MPI manager
     * @param strMPICmd
     *        the command line argument to use when communicating with the MPI
     *        manager process
     * @return the standard output lines that the MPI manager process printed
     *         to the console, or an empty list if the process outputted
     *         nothing
     * @throws IOException
     *         if there was an error running the passed MPI executable
     */
    private static List<String> listInput(File mpiExec, int managerPort, String strMPICmd) throws IOException
    {
    	String[] strCommand = getMPIArgs(mpiExec, managerPort, strMPICmd);
    	File     mpiParent  = mpiExec.getParentFile();
    	Process  process    = Runtime.getRuntime().exec(strCommand, null, mpiParent);
        
        return listInput(process, false);
    }
    
	/**
	 * Collects all console output from the passed <code>process</code>, waits
	 * for the <code>process</code> to complete, and then returns the lines the
	 * process wrote to the console.
	 * 
	 * @param mpiProcess
	 *        a handle to a process that is writing to the console that we
	 *        wish to collect. Cannot be <code>null</code>
	 * @param wantInOrderCapture
	 *        <code>true</code> to read standard output and then standard
	 *        error on the calling thread, or <code>false</code> to read both
	 *        streams on separate threads while waiting for the process
	 * @return the standard output lines that the process printed to the
	 *         console, or an empty list if the process outputted nothing
	 * @throws IOException
	 *         if there was a problem reading from the standard output stream
	 *         of the passed <code>process</code>
	 */
	private static List<String> listInput(Process mpiProcess, boolean wantInOrderCapture) throws IOException
	{
	    InputCatcher ciRegular  = new InputCatcher(mpiProcess.getInputStream());
	    
	    if (wantInOrderCapture)
	    {
	        ciRegular.run();
	        
	        // dump the error stream
	        InputCatcher errDump = new InputCatcher(mpiProcess.getErrorStream());
	        errDump.run();
	    }
	    else
	    {
	        // set up standard output and standard error catching
	        Thread threadRegular = new Thread(ciRegular);
	        // Standard output and standard error are drained on their own threads while waitFor
	        // blocks. This keeps either pipe from filling up and stalling the child process.
	        Thread threadError   = new Thread(new InputCatcher(mpiProcess.getErrorStream()));
	        
	        // start up the input catchers and wait for the manager to finish
	        threadRegular.start();
	        threadError.start();
	        
	        // wait for everything to wrap up
	        try { mpiProcess.waitFor();    } catch (InterruptedException e) { }
	        // The joins make sure every line has been added to d_input before it is returned.
	        // Without them, the list could be read while the reader thread is still filling it.
	        try { threadRegular.join();    } catch (InterruptedException e) { }
	        try { threadError.join();      } catch (InterruptedException e) { }
	    }
        
        // return the caught output lines of stream if no errors were caught,
        // otherwise throw the caught error
        if (ciRegular.d_caughtError == null)
        {
            return ciRegular.d_input;
        }
        else
        {
            throw ciRegular.d_caughtError;
        }
	}
    
	/**
	 * Assembles the command line arguments that need to be passed while
	 * calling the passed <code>mpiExec</code> on some port.
	 * 
	 * @param mpiExec
	 *        the MPI executable to run. Cannot be <code>null</code>
	 * @param managerPort
	 *        port number used for communicating with the MPI manager
	 * @param strMPICmd
	 *        the command line argument to use when communicating with the MPI
	 *        manager process
	 * @return a string array that can be passed as the cmdArray argument when
	 *         creating a new process with <code>Runtime.exec(cmdArray)</code>
	 */
    private static String[] getMPIArgs(File mpiExec, int managerPort, String strMPICmd)
    {
    	// Passing an array means Runtime.exec does not split the path, so paths with spaces work.
    	// For "-validate" on port 52401 this gives {absolute path, "-validate", "-port", "52401"}.
    	return new String[]{
			mpiExec.getAbsolutePath(), strMPICmd, "-port", Integer.toString(managerPort)
    	};
    }
    
    public static void main(String[] args)
    {
    	// Runs the authentication with no parent window, so every dialog appears on its own.
    	mpiAuth(null, new File("C:\\Program Files\\EltaBex 2011\\fds64\\mpiexec.exe"), 52401);
    }
    
    
	// +---------------------------------------------------------------------------+
	// |                            CLASS MPIAuthException                         |
	// +---------------------------------------------------------------------------+
    private static class MPIAuthException extends Exception
    {
    	// +------------------------------------------------------------------------+
    	// |                          CONSTRUCTION DATA                             |
    	// +------------------------------------------------------------------------+
		private static final long serialVersionUID = -905313115129454536L;
    	
    	
    	// +------------------------------------------------------------------------+
    	// |                      MPIAuthException PUBLIC METHODS                   |
    	// +------------------------------------------------------------------------+
		public MPIAuthException(String strMsg)
		{
			// The message may be empty when the process gave no unmatched output. Callers check
			// for that.
			super(strMsg);
		}
    }
    
    
	// +---------------------------------------------------------------------------+
	// |                            CLASS PasswordDlg                              |
	// +---------------------------------------------------------------------------+
	/**
	 * Asks the user for his user name and password for use in validating the
	 * MPI server.
	 */
    private static class PasswordDlg extends guiDialog
    {
        // +-----------------------------------------------------------------------+
        // |                         CONSTRUCTION DATA                             |
        // +-----------------------------------------------------------------------+
		private static final long serialVersionUID = -466812672112895258L;
		
		/** User name field. */
		private final guiTextField    d_user;
		/** Password field. */
		private final JPasswordField  d_password;
		
        
        // +-----------------------------------------------------------------------+
        // |                           PASSWORDDLG METHODS                         |
        // +-----------------------------------------------------------------------+
		/**
		 * Initializes a newly created empty dialog with the passed parent.
		 */
		public PasswordDlg(Window winParent, String strDefaultUser)
		{
			// initialize the parent class
			super(winParent, Intl.intl("Enter Password"), 9);
			
			// set up controls
			MultiLineLabel lbInfo = new MultiLineLabel(Intl.intl(
				"Please enter a password for MPI to start processes on your computer."
			));
			lbInfo.setColumns(30);
			
			guiLabel lbUser = new guiLabel(Intl.intl("Username:")),
			         lbPass = new guiLabel(Intl.intl("Password:"));
			
			// The field starts with the suggested name, such as the reformatted -whoami result.
			d_user     = new guiTextField(strDefaultUser);
			d_password = new JPasswordField();
			// Each typed character shows as '*'.
			d_password.setEchoChar('*');
			
			// lay out the controls
		    guiPanel parentPane = getDialogPane();
		    // The info label spans both columns of the first row. Labels sit in column 0, and the
		    // input fields in column 1 stretch horizontally.
		    parentPane.setLayout(new GridBagLayout());
		    int y = 0;
		    GridBagUtil.add(parentPane, lbInfo, 0, y++, 2, 1, 0, 0, 12, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		    GridBagUtil.add(parentPane, lbUser, 0, y,   1, 1, 0, 0, 12, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		    GridBagUtil.add(parentPane, d_user, 1, y++, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		    GridBagUtil.add(parentPane, lbPass, 0, y,   1, 1, 0, 0, 0,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		    GridBagUtil.add(parentPane, d_password, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		    
		    // set the initial focus on the user text field
		    addWindowFocusListener(new WindowAdapter()
		    {
		    	/* (non-Javadoc)
		    	 * @see java.awt.event.WindowAdapter#windowGainedFocus(java.awt.event.WindowEvent)
		    	 */
		    	@Override
		    	public void windowGainedFocus(WindowEvent e)
		    	{
		    		// This runs every time the dialog gets focus, not only the first time, so
		    		// coming back to the window always puts the cursor in the user field.
		    		d_user.requestFocusInWindow();
		    	}
		    });
		}
		
		/**
		 * @return the password the user entered
		 */
		public char[] getPassword() { return d_password.getPassword(); }
		
		/**
		 * @return the user name the user entered
		 */
		public String getUser() { return d_user.getValue(); }
    }
    
    
	// +---------------------------------------------------------------------------+
	// |                             CLASS InputCatcher                            |
	// +---------------------------------------------------------------------------+
    /**
     * Reads the passed output stream of an MPI manager process and stores
     * those lines as they come in. Either call {@link #run()} directly or use
     * <code>new Thread(catcher).start()</code>.
     */
    private static class InputCatcher implements Runnable
    {
        // +-----------------------------------------------------------------------+
        // |                         CONSTRUCTION DATA                             |
        // +-----------------------------------------------------------------------+
        /** The stream that we are reading text data from. */
        private final InputStream   d_stream;
        /** A collection of the text we read out of <code>d_stream</code>. */
        private final List<String>  d_input;
        /** Any error that was caught as an exception during stream catching. */
        private IOException         d_caughtError = null;
        
        
        // +-----------------------------------------------------------------------+
        // |                             CLASS METHODS                             |
        // +-----------------------------------------------------------------------+
        /**
         * Creates a new input catcher for catching and storing text from the
         * passed <code>stream</code> in an internal list.
         * 
         * @param stream
         *        the stream we want to catch text from
         */
        public InputCatcher(InputStream stream) { d_stream = stream; d_input = new ArrayList<String>(); }
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            // Runs until the stream ends, which normally happens when the process closes it or
            // exits. run() cannot throw a checked exception, so a read error is stored for the
            // caller to rethrow.
            try
            {
                // open a stream for reading the MPI service output
                BufferedReader rdrSvc = new BufferedReader(new InputStreamReader(d_stream));
                
                // search through the output stream from the MPI manager service
                String strLine = null;
                while ((strLine = rdrSvc.readLine()) != null)
                {
                    d_input.add(strLine);
                }
            }
            catch (IOException e)
            {
                // Lines read before the error stay in d_input.
                d_caughtError = e;
            }
        }
    }
}
