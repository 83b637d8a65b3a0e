package eltabex.gui;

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
import java.util.Map;

import javax.security.auth.login.FailedLoginException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import eltabex.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Collection of Utility functions related to using MPI within the application.
 *  
 *  This class provides helper methods for querying the availability
 *  of hydra_service.exe and mpiexec.exe.  It also initializes credentials
 *  required by the MS-MPI to run on a workstation.
 *  
 */
public class MpiUtil {
	/**
	 * make a clean environment that will allow MPI to function
	 * 
	 * @param env environment to clean up
	 */
	public static void scrubEnvMpi(Map<String,String> env) {
		// by default, the process inherits this process's environment,
		// but there may be MPI variables that interfere with running
		// sub-processes, so we scrub the environment of any control settings
		// before MPIEXEC further.
		final String [] vars = { "MPIEXEC_PORT_RANGE", "MPICH_PORT_RANGE" };
		// Only these two port-range variables are removed. Absent keys are skipped, and every
		// other inherited variable passes to the child process unchanged.
		for( String x : vars ) {
			if(env.containsKey(x))
				env.remove(x);
		}
	}
	
	/**
	 * The mpiexec arguments that keep the processes of a run on this computer:
	 * MS-MPI's -localonly on Windows; elsewhere hydra's (MPICH's mpiexec, as
	 * Debian's mpich package installs it) -hosts localhost.
	 */
	public static List<String> getLocalOnlyArgs() {
		// A missing os.name property reads as an empty string, so it falls through to the hydra
		// arguments.
		if (System.getProperty("os.name", "").startsWith("Windows"))
			return Arrays.asList("-localonly");
		return Arrays.asList("-hosts", "localhost");
	}

	/**
	 * Perform hydra service availability checks
	 * 
	 * @param p parent window
	 * @param mpiExe path to mpiexec.exe
	 * @return if hydra_service is running or not
	 */
	public static int testHydraServiceReady(Window p, File mpiExe) {
		// check -status for hydra_service
		File hydra_serviceExe = new File(mpiExe.getParentFile(),"hydra_service.exe");
		// hydra_service.exe is looked for in the same directory as mpiexec, so the two must be
		// installed side by side.
		ProcessBuilder pb = new ProcessBuilder(hydra_serviceExe.getPath(), "-status");
		
		scrubEnvMpi(pb.environment());
			
		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start());
						
			// Any text on stderr counts as a failure, even if stdout also has output. The stderr
			// text becomes the message shown in the warning dialog.
			if(!pr.stderr.isEmpty())
				throw new Exception(pr.stderr);
			return JOptionPane.OK_OPTION;
		} catch (Exception ex) {
			StringBuffer message = new StringBuffer();
			message.append(Intl.intl("Error connecting to MPI process manager (hydra service):"));
			message.append(System.lineSeparator());
			message.append(ex.getLocalizedMessage());
			
			ex.printStackTrace();
			
			// This returns the index of the chosen button: Ignore gives 0, the same value as
			// OK_OPTION on the success path, and Cancel gives 1. Closing the dialog gives
			// CLOSED_OPTION (-1).
			return JOptionPane.showOptionDialog(p, 
					message.toString(),
					Intl.intl("Hydra Service Warning"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null, new String[]{Intl.intl("Ignore"),Intl.intl("Cancel")}, Intl.intl("Ignore"));
		}
	}
	
	/**
	 * test for valid credentials in the Windows credential store (or lack thereof)
	 *  
	 * @param mpiExe full path to MPIEXEC
	 * @return true if credentials are in the store, otherwise false
	 */
	public static boolean testMpiCredentialsPresent(Window p, File mpiExe) {
		ProcessBuilder pb = new ProcessBuilder(mpiExe.getPath(), "-validate");
		
		scrubEnvMpi(pb.environment());

		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start());
			
			// Only a clean stderr with stdout starting with SUCCESS or FAIL counts as an answer.
			// Any other output is shown as an error and also returns false.
			if(pr.stderr.isEmpty() && pr.stdout.startsWith("SUCCESS")) {
				return true;
			} else if(pr.stderr.isEmpty() && pr.stdout.startsWith("FAIL")) {
				return false;
			}
			else
				// this isnt how it was meant to work
				throw new Exception(pr.stderr + System.lineSeparator() + pr.stdout);
			
		} catch(Exception ex) {
			StringBuffer message = new StringBuffer();
			message.append(Intl.intl("Error validating stored credentials:"));
			message.append(System.lineSeparator());
			message.append(ex.getLocalizedMessage());
			
			ex.printStackTrace();
			
			JOptionPane.showMessageDialog(p, message.toString(), "MPIEXEC -VALIDATE", JOptionPane.ERROR_MESSAGE);
		}
		
		return false;
	}
	
	/**
	 * run some sort of sanity check the credentials
	 * @param p parent window
	 * @param mpiExe path to mpiexec.exe
	 * @return true if authentication seems to have worked
	 */
	public static boolean validateMpiAuth(Window p, File mpiExe) throws Exception {		
		ProcessBuilder pb = new ProcessBuilder(mpiExe.getPath(),"hostname");
		
		scrubEnvMpi(pb.environment());
		
		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start(), 20);
			
			// A false success flag is reported to the user as mpiexec taking too long.
			if(!pr.success) {
				// timeout
				StringBuffer message = new StringBuffer();
				message.append(Intl.intl("Error: mpiexec hostname took too long to execute"));
				message.append(System.lineSeparator());
				message.append(pr.stdout.trim());
				message.append(System.lineSeparator());
				message.append(pr.stderr.trim());
				
				throw new Exception(message.toString());
			}
			
			// Both words must appear in stdout. Only this case reaches the catch below; every
			// other exception thrown here leaves the method and goes to the caller.
			if(pr.stdout.contains("Credentials") && pr.stdout.contains("rejected"))
				// credential error occurred
				throw new FailedLoginException(pr.stdout);
		
			if(pr.stdout.contains("bind error") || pr.stderr.contains("bind error")) {
				StringBuffer message = new StringBuffer();
				message.append(Intl.intl("Error starting test process using stored credentials:"));
				message.append(System.lineSeparator());
				message.append(pr.stdout.trim());
				message.append(System.lineSeparator());
				message.append(pr.stderr.trim());
				message.append(System.lineSeparator());
				message.append(Intl.intl("This error usually indicates multiple conflicting MPI installations."));

				throw new Exception(message.toString());
			}
			
			// Reached only when no earlier check matched. Empty stdout means the test process
			// printed no hostname.
			if(pr.stdout.isEmpty()) {
				StringBuffer message = new StringBuffer();
				message.append(Intl.intl("Error starting test process using stored credentials:"));
				message.append(System.lineSeparator());
				message.append(pr.stdout.trim());
				message.append(System.lineSeparator());
				message.append(pr.stderr.trim());

				throw new Exception(message.toString());
			}
			
			// if it hasn't thrown an exception, we're a-ok.
			return true;
		} catch (FailedLoginException ex) {
			ex.printStackTrace();
			
			StringBuffer message = new StringBuffer();
			message.append(Intl.intl("Error starting test process using stored credentials:"));
			message.append(System.lineSeparator());
			message.append(ex.getLocalizedMessage().trim());
			message.append(System.lineSeparator());
			message.append(System.lineSeparator());
			message.append(Intl.intl("Click Cancel to re-enter credentials."));
			
			// Ignore (index 0) accepts the credentials and returns true. Cancel or closing returns
			// false, which makes mpiAuth show the password prompt again.
			return 0 == JOptionPane.showOptionDialog(p, 
					message.toString(), 
					Intl.intl("MPI Authentication Test"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null, new String[]{ Intl.intl("Ignore"), Intl.intl("Cancel")}, Intl.intl("Ignore")
				);
		}
	}
	
	/**
	 * Obtain and store credentials necessary to run MPIEXEC on the workstation
	 * 
	 * @param mpiExe full path to MPIEXEC
	 * @return true if the credentials were obtained and stored, otherwise false
	 */
	public static boolean mpiAuth(Window p, File mpiExe) {
		try {
			// Stored credentials that pass the hostname test skip the prompt entirely; otherwise
			// fall through and ask the user.
			if(testMpiCredentialsPresent(p, mpiExe)) {
				if(validateMpiAuth(p, mpiExe))
					return true;
			}
			
			String curUser = "";
			// The last line of the -whoami output is the suggested user name. No output leaves the
			// suggestion empty.
			List<String> whoami = listInput(mpiExe, getMPIArgs(mpiExe, "-whoami"));
			if(!whoami.isEmpty())
				curUser = whoami.get(whoami.size()-1);
			else
				curUser = "";
			
			int slashIndex = curUser.indexOf('\\');
			if(0 <= slashIndex) {
				String domain = curUser.substring(0,slashIndex);
				String user = curUser.substring(slashIndex+1);
				curUser = String.format("%s\\%s", domain.toUpperCase(), user);
			}
			
			PasswordDlg pwDlg;
			int userChoice;
			// Repeats until validation succeeds or the user leaves the dialog. An empty user name
			// or empty password shows an error and prompts again.
			while(true) {
				pwDlg = new PasswordDlg(p,curUser);
				userChoice = pwDlg.doModal();
				// 1 is the OK button
				if( 1 != userChoice)
					return false;
						
				String userName = pwDlg.getUser();
				if(userName.isEmpty()) {
					// re-prompt
					authError(p, Intl.intl("MPI requires a user name."));
					continue;
				}

				char [] userPassword = pwDlg.getPassword();
				if(userPassword.length == 0) {
					// re-prompt
					authError(p, Intl.intl("MPI requires a non-blank password."));
					continue;
				}
				
				// the command line holds no user input; the credentials
				// are passed through the process's standard input
				final String [] args = getMPIArgs(mpiExe, "-register");
				Process p_auth = Runtime.getRuntime().exec(args, null, mpiExe.getParentFile());
				// send in user name and password
				PrintWriter pw = new PrintWriter(p_auth.getOutputStream());
				// The order on standard input is the user name, then the password written twice.
				pw.println(userName);
				pw.println(userPassword);
				pw.println(userPassword);
				pw.flush();
				
				// overwrite password string in memory
				Arrays.fill(userPassword, '0');
				
				// Waits for -register to exit and drains its output, which is discarded, so that
				// validation runs against the stored result.
				listInput(p_auth);
				
				// validate password (mpiexec hostname should be OK)
				if(MpiUtil.validateMpiAuth(p, mpiExe))
					return true;
			}
		} catch(IOException ex) {
			ex.printStackTrace();
			authError(p, formatException(ex));			
		} catch(Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(p, ex.getLocalizedMessage(), Intl.intl("MPI Authentication Test"), JOptionPane.ERROR_MESSAGE);
		}
		
		return false;
	}
			
	/**
	 * format a generic error for display to the user
	 * @param ex exception to format
	 * @return string to display the error
	 */
	private static String formatException(Exception ex) {		
		String msg = String.format(Intl.intl("An unknown error ocurred running mpiexec:%n%s"), 
				ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage());		
		return msg;
	}
	
	
	private static class MPIAuthException extends Exception {
		private static final long serialVersionUID = 3130114192243799206L;

		public MPIAuthException(String msg) {
			super(msg);
		}
	}
	
	private static void authError(Window p, String message) {
		// everything we send to this function is localized
		JOptionPane.showMessageDialog(p, 
				message, 
				Intl.intl("Authorization Error"), 
				JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Dialog for gathering user credentials, this dialog is not to gather
	 * logon credentials, but rather the credentials that are required to
	 * be used with MS-MPI to start processes on this workstation.
	 *  
	 */
	private static class PasswordDlg extends guiDialog {
		private static final long serialVersionUID = 8419347243881908319L;
		
		private final JPasswordField d_password;
		private final guiTextField d_user;
		
		public PasswordDlg(Window owner, String userName) {
			super(owner, Intl.intl("Enter Password"), 9);
						
			MultiLineLabel helpTxt = new MultiLineLabel(Intl.intl(
					"Please enter a password for MPI to start processes on your computer."));
			helpTxt.setColumns(30);
			
			guiLabel user_lbl = new guiLabel(Intl.intl("Username:"));
			guiLabel pass_lbl = new guiLabel(Intl.intl("Password:"));
					
			this.d_user = new guiTextField(userName);			
			
			this.d_password = new JPasswordField();
			this.d_password.setEchoChar('*');
									
			guiPanel main = getDialogPane();
			main.setLayout(new GridBagLayout());
			GridBagUtil.add(main, helpTxt,    0, 0, 2, 1, 0, 0, 12, 0, 
					GridBagConstraints.NONE, 0.0, 0.0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(main, user_lbl,   0, 1, 1, 1, 0, 0, 12, 6, 
					GridBagConstraints.NONE, 0.0, 0.0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(main, this.d_user, 1, 1, 1, 1, 0, 0, 12, 0, 
					GridBagConstraints.HORIZONTAL, 1.0, 0.0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(main, pass_lbl,   0, 2, 1, 1, 0, 0, 0, 6, 
					GridBagConstraints.NONE, 0.0, 0.0, 
					GridBagConstraints.WEST);
			GridBagUtil.add(main, this.d_password,  1, 2, 1, 1, 0, 0, 0, 0, 
					GridBagConstraints.HORIZONTAL, 1.0, 0.0, 
					GridBagConstraints.WEST);
						
			// give the username field focus when
			// the window gains focus
			this.addWindowFocusListener(new WindowAdapter() {
				public void windowGainedFocus(WindowEvent event) {
					d_user.requestFocusInWindow();
				}
			});
		}
		
		 /** obtain the user password entered
		 * @return user password entered see {@link javax.swing.JPasswordField#getPassword()}
		 */
		public char [] getPassword() {
			 return this.d_password.getPassword();
		}
		
		public String getUser() {
			return this.d_user.getValue();
		}
	}

	/** Obtain output from a process started in the executable's directory.
	 * @throws IOException 
	 */
	private static List<String> listInput(File mpiExe, String [] args) throws IOException {
		Process p = Runtime.getRuntime().exec(args, null, mpiExe.getParentFile());
		
		return listInput(p);
	}
	
	/**
	 * stdout and stderr are drained on separate threads so the child cannot stall on a full pipe.
	 * Interrupts are ignored, and stderr lines are read but dropped.
	 */
	private static List<String> listInput(Process startedProcess) throws IOException {
		final Process p = startedProcess;
		
		InputCatcher outStream = new InputCatcher(p.getInputStream());
		Thread outThread = new Thread(outStream);
		Thread errThread = new Thread(new InputCatcher(p.getErrorStream()));
		
		outThread.start();
		errThread.start();
		
		try {
			p.waitFor();
		} catch (InterruptedException e) {}
		
		try {
			outThread.join();
		} catch (InterruptedException e) {}
		
		try {
			errThread.join();
		} catch (InterruptedException e) {}
		
		// Only a read error on stdout is rethrown. The join above makes the catcher's fields
		// visible to this thread before they are read.
		if(null != outStream.d_caughtError)
			throw outStream.d_caughtError;
		
		return outStream.d_input;
	}
	
	/** Utility function to create argument arrays for exec ... not much of a win.
	 * 
	 * @param mpiExe path to executable program
	 * @param arg1 argument to the executable program
	 * @return array holding path to executable and command line agruments
	 */
	private static String [] getMPIArgs(File mpiExe, String arg1) {
		// Uses the absolute path, so the working directory that exec sets does not change which
		// executable runs.
		final String [] args = { mpiExe.getAbsolutePath(), arg1 };
		return args;
	}
	
	/** Runnable implementation that captures progrom output as
	 *  one string per line.
	 */
	private static class InputCatcher implements Runnable {
		private final List<String> d_input;
		private final InputStream d_stream;
		
		private IOException d_caughtError;
		
		public InputCatcher(InputStream is) {
			this.d_caughtError = null;
			this.d_stream = is;
			this.d_input = new ArrayList<String>();
		}
		
		@Override
		public void run() {			
			try {
				// Decoded with the platform default charset, one list entry per line, without line
				// terminators.
				final BufferedReader bsr = new BufferedReader(new InputStreamReader(this.d_stream));
				String s = null;
				while(null != (s = bsr.readLine())) {
					d_input.add(s);
				}
			} catch(IOException ex) {				
				this.d_caughtError = ex;
			} 
		}		
	}
}
