/*
 * Runs FDS simulations and results viewers as child processes and shows their console output,
 * progress and timing in a window. A start method picks a mode, builds a command line, starts the
 * process and blocks its calling thread on waitFor. Meanwhile TextMonitor threads copy stdout and
 * stderr into the text area, and FDSTextMonitor also parses progress lines to drive the progress,
 * elapsed and remaining labels. Each child is wrapped in a MonitoredProcess that owns its reader
 * threads, a shutdown hook that ends it, and an optional loopback socket. A static ClientListener
 * accepts connections from launched Results viewers and matches each by the random comm id passed
 * on its command line, so this code can send refresh, PID and load-file commands. Static
 * collections track which windows have FDS running and which SMV file already has a Results
 * viewer, so a second request only refreshes the open one.
 */
package eltabex.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.UncUtil;
import thunderheadeng.util.Win32Native;
import thunderheadeng.util.theUtil;

public class FDSRunMonitor extends guiFrame{
	private static final long serialVersionUID = 5227479430480854756L;

	// this stores a hard reference to all running FDSRunMonitors
	private static final Set<FDSRunMonitor> d_fdsRunningMonitors = new IdentityHashSet<>();
	/**
	 * Adds or removes under the class lock; isFDSRunning reads the same set, so a window counts as
	 * running from just before its process starts until after waitFor returns.
	 */
	private static synchronized void setFDSRunning(FDSRunMonitor m, boolean bool) {
		if (bool)
			d_fdsRunningMonitors.add(m);
		else
			d_fdsRunningMonitors.remove(m);
	}
	/**
	 * True while at least one window sits between setFDSRunning(true) and setFDSRunning(false).
	 */
	public static synchronized boolean isFDSRunning() {
		return !d_fdsRunningMonitors.isEmpty();
	}
	/**
	 * Used by close() to decide whether to ask before killing this window's run.
	 */
	protected static synchronized boolean isFDSRunning(FDSRunMonitor m) {
		return d_fdsRunningMonitors.contains(m);
	}

	private JTextArea d_textArea;
	private JScrollPane d_textScrollPane;
	private Rectangle d_viewport = new Rectangle();

	private JButton d_kill = new JButton(Intl.intl("Kill"));
	private JButton d_stop = new JButton(Intl.intl("Stop"));
	private guiCheckBox d_cbRunResults = new guiCheckBox(Intl.intl("Show results when finished"));
	private JButton d_bRunResults = new JButton(Intl.intl("Show Results"));
	private JButton d_bSaveLog = new JButton(Intl.intl("Save Log"));

	private String d_progressStr = Intl.intl("Progress") + ": ";
	private String d_timeRemStr = Intl.intl("Time Remaining") + ": ";
	private String d_ammtProgStr;

	private guiLabel d_progressLbl = new guiLabel(d_progressStr);
	private guiLabel d_timeRemLbl = new guiLabel(d_timeRemStr);
	private guiLabel d_timeElapsedLbl = new guiLabel(Intl.intl("Time Elapsed") + ": ");
	private guiLabel d_ammtRemLbl, d_ammtElapsedLbl, d_ammtProgLbl;

	/**
	 * Every process this window currently watches; synchronized because the listener thread,
	 * launch threads and stopMonitoring all share it, and any iteration must hold the set's own
	 * lock.
	 */
	private Set<MonitoredProcess> d_monitoredProcesses = Collections.synchronizedSet(new HashSet<MonitoredProcess>());

	/**
	 * The FDS process being waited on; while non-null the start methods refuse a second run, and
	 * killFDS and gentleStop act on it.
	 */
	private Process d_fdsProcess = null;
	private boolean d_monitoring = true;
	/**
	 * Shared by both FDS text monitors: once set, by a STOP line or by stopMonitoring, the
	 * elapsed-time clock stops advancing.
	 */
	private boolean d_endTime = false;
	/**
	 * The first registered process that is still watched; only its streams are echoed to the text
	 * area, and it is cleared when that process is stopped.
	 */
	private MonitoredProcess d_process = null;

	private final static String nl = System.getProperty("line.separator");

	private PyroMod d_mediator;
	/**
	 * Simulation start and end in milliseconds, defaulting to 0 and 1000 (1 s) when the parameters
	 * give none; their difference is the span used by the remaining-time estimate.
	 */
	private double d_startSimTime;
	private double d_endSimTime;

	/**
	 * Case id, input file and the CHID.smv file beside it, all fixed at construction.
	 */
	private final String d_chid;
	private final File d_datafile;
	private final File d_smvFile;

	/**
	 * Used for setting up the FDSRunMonitor for results preview mode
	 */
	public static final int RESULTS_PREVIEW_MODE = 0;
	/**
	 * Used for setting up the FDSRunMonitor for results after simulation mode.
	 * Running this mode automatically starts loading results.
	 */
	public static final int RESULTS_RUN_MODE = 1;
	/**
	 * Used for setting up the FDSRunMonitor for fds execution mode
	 */
	public static final int FDS_RUN_MODE = 2;
	/**
	 * Runs FDS through mpiexec on this machine, with the given process count.
	 */
	public static final int FDS_MPI_RUN_MODE = 3;
	/**
	 * Chooses the command built in runFDS, whether Show Results is disabled, and whether the
	 * window hides after a successful Results exit.
	 */
	private int d_mode = FDS_RUN_MODE;

    /**
     * Commands written to a Results viewer's socket as a single int id; LOAD_RESULTS is followed
     * by the file path written with writeUTF.
     */
    private static enum ClientCommand {
        REFRESH(0),
        GET_PID(1),
        LOAD_RESULTS(2);

        public final int id;
        private ClientCommand(int id) {
            this.id = id;
        }
    };

	/**
	 * Maps an SMV absolute path to the window whose Results viewer for it is running, so a repeat
	 * request refreshes that viewer instead of starting another. Code that needs both locks takes
	 * this map's lock before any window's process set.
	 */
	private static final Map<String, FDSRunMonitor> s_runningResultsMonitors = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Loopback port of the listener, or -1 when the server socket could not be made; then no
	 * listener thread runs and viewers get no -commport arguments.
	 */
	private static final int s_commPort;
	static {
        ClientListener c = new ClientListener();
        s_commPort = c.getCommPort();
        if (s_commPort != -1)
            new Thread(c).start();
	}
	/**
	 * External viewers that can open an SMV file; name labels the output banner and the monitored
	 * process.
	 */
	public static enum ResultsApp {
	    SMOKEVIEW("Smokeview"),
	    RESULTS("Results");

	    public final String name;
	    private ResultsApp(String n) {
	        name = n;
	    }
	    /**
	     * Reads the configured executable on each call, so preference changes apply to the next
	     * launch; null means none is set.
	     */
	    public String getExePath() {
	        switch (this) {
	        case SMOKEVIEW:
	            return PyroPrefs.getSmokeviewLocation();
	        case RESULTS:
	            return PyroPrefs.getResultsLocation();
	        }
	        assert(false);
	        return null;
	    }
	}

	/**
	 * Accepts connections from launched Results viewers on one background thread for the life of
	 * the program and hands each socket to the process that owns its comm id.
	 */
	private static class ClientListener implements Runnable {
	    private final int d_commPort;
	    private final ServerSocket d_serverSkt;

	    public ClientListener() {
	        ServerSocket s = null;
	        int p = -1;
	        try {
	              // Port 0 lets the system pick a free port, and getByName(null) gives the
	              // loopback address, so only local processes can connect.
	              s = new ServerSocket(0, 0, InetAddress.getByName(null));
	              p = s.getLocalPort();
	        } catch (IOException e) {
	            System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
	            e.printStackTrace();
	        }
	        d_serverSkt = s;
	        d_commPort = p;
	    }

	    public int getCommPort() {
	        return d_commPort;
	    }

	    /**
	     * Locks the map and then each window's process set, the same order showResults uses. A
	     * process that already holds a socket refuses another and the search goes on; false when
	     * nothing matches.
	     */
	    private boolean connectToProcess(int commid, Socket socket) throws Exception {
	        synchronized (s_runningResultsMonitors) {
	            for (FDSRunMonitor fdsRunMonitor : s_runningResultsMonitors.values()) {
	                synchronized (fdsRunMonitor.d_monitoredProcesses) {
	                    for (MonitoredProcess p : fdsRunMonitor.d_monitoredProcesses) {
	                        if (p.commId == commid) {
                                if (p.connect(socket))
                                    return true;
	                        }
	                    }
	                }
	            }
	        }
	        return false;
	    }

        @Override
        public void run() {
            while (true) {
                try {
                    // The client's first four bytes are its comm id, read as a big-endian int.
                    Socket socket = d_serverSkt.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int commid = in.readInt();
                    connectToProcess(commid, socket);
                } catch (Exception e) {
                    // Failures in accept or in reading the id land here; the one-second pause
                    // keeps a persistent error from spinning the loop.
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
	}

	// keeps a process alive by referencing it
	private static class MonitoredProcess {
        /**
         * The child, its shutdown-hook destroyer and its two reader threads (either may be null if
         * they could not be built), plus its comm id and, once a viewer connects, the socket with
         * its buffered output and plain input streams.
         */
        public final Process d_process;
		public final Thread destroyer;
		public final TextMonitor d_outputMonitor, d_errorMonitor;
		public final int commId;
		public final String exePath;
		public Socket resultsSocket;
		public DataOutputStream out;
		public DataInputStream in;
        /**
         * Callbacks waiting for the socket; run and then cleared in connect.
         */
        public List<Consumer<MonitoredProcess>> onConnect;

		public MonitoredProcess(String exePath, Process p, int commId, TextMonitor out,
		        TextMonitor err, Thread d) {
		    this.exePath = exePath;
		    d_process = p;
		    d_outputMonitor = out;
		    d_errorMonitor = err;
		    this.commId = commId;
		    destroyer = d;
		    onConnect = new ArrayList<>();
		    // The destroyer runs only at JVM shutdown, ending the child if the program exits
		    // first; close unregisters it.
		    Runtime.getRuntime().addShutdownHook(d);
		}

		public synchronized boolean isConnected() {
		    return resultsSocket != null;
		}

		/**
		 * Runs the callback at once if already connected, otherwise queues it; the lock makes the
		 * check and the queueing atomic against connect.
		 */
		public synchronized void onConnect(Consumer<MonitoredProcess> p) {
		    if (resultsSocket != null)
		        p.accept(this);
            else
                onConnect.add(p);
		}

        /**
         * Only the first socket is taken. Output is buffered, so every command must flush. Queued
         * callbacks run on the listener thread while this lock is held, which is why they may call
         * run, openFile or call directly through the reentrant lock.
         */
        public synchronized boolean connect(Socket socket) {
            if (resultsSocket != null)
                return false;
            try  {
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                in = new DataInputStream(socket.getInputStream());
                resultsSocket = socket;
                for (Consumer<MonitoredProcess> p : onConnect)
                    p.accept(this);
                onConnect.clear();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the streams are dropped and resultsSocket stays null, so a later
                // connection can still be accepted.
                out = null;
                in = null;
                return false;
            }
        }
        /**
         * Waits until the monitors have read the output of the ended process
         * to its end (at most the time given for each stream: a process it
         * started may hold the stream open).
         */
        public void awaitOutput(long millis) {
            try {
                if (d_outputMonitor != null)
                    d_outputMonitor.join(millis);
                if (d_errorMonitor != null)
                    d_errorMonitor.join(millis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see it.
                Thread.currentThread().interrupt();
            }
        }
        /**
         * Removes the shutdown hook only while it is unstarted, because a hook that has begun
         * running cannot be removed; then it stops the readers and drops the socket.
         */
        public synchronized void close() {
            if (destroyer.getState() == Thread.State.NEW)
                Runtime.getRuntime().removeShutdownHook(destroyer);
            if (d_errorMonitor != null)
                d_errorMonitor.stopMonitoring();
            if (d_outputMonitor != null)
                d_outputMonitor.stopMonitoring();
            if (resultsSocket != null) {
                try {
                    resultsSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                resultsSocket = null;
                out = null;
                in = null;
            }
        }
        /**
         * Fire-and-forget: does nothing when no viewer is connected, and write errors are only
         * printed.
         */
        public synchronized void run(ClientCommand command) {
            if (resultsSocket == null)
                return;
            try {
                out.writeInt(command.id);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Skips files that do not exist; otherwise sends the LOAD_RESULTS id followed by the path.
         */
        public synchronized void openFile(File f) {
            if (resultsSocket == null)
                return;
            if (!f.exists())
                return;
            try {
                out.writeInt(ClientCommand.LOAD_RESULTS.id);
                out.writeUTF(f.getPath());
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Sends the command and, only when Integer is requested, reads one int reply; any other
         * type returns null after sending, and an I/O error also yields null.
         */
        public synchronized <T> T call(ClientCommand command, Class<T> clazz) {
            if (resultsSocket == null)
                return null;
            try {
                out.writeInt(command.id);
                out.flush();
                if (clazz.equals(Integer.class))
                    return (T)(Integer)in.readInt();
                return null;
            } catch (IOException e) {
                return null;
            }
        }
        /**
         * Asks the viewer for its process id and passes it to
         * Win32Native.allowSetForegroundWindow; nothing happens when there is no reply.
         */
        public void allowSetForegroundWindow() {
            Integer procId = call(ClientCommand.GET_PID, Integer.class);
            if (procId != null)
                Win32Native.allowSetForegroundWindow(procId);
        }
	}

	/**
	 * Blocks until the viewer exits, which is why the Show Results button runs it on a new thread.
	 * A missing executable becomes a preferences hint and any other error an error dialog.
	 */
	public static void showResults(ResultsApp resultsApp, FDSRunMonitor fdsrm,
	        File smvFile) {
	    try {
            FDSRunMonitor.showResults(resultsApp, smvFile, fdsrm);
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                Intl.intl("The location specified for the Results executable is invalid.\n" +
                    "Please specify a valid file by going to \"File->Preferences.\""),
                    Intl.intl("Invalid Results Executable Specified"),
                    JOptionPane.ERROR_MESSAGE);
        } catch (Throwable e) {
            guiUtil.showError(Application.getApp().getActiveFrame(),
                    Intl.intl("Error While Showing Results"),
                    Intl.intl("An error ocurred while attempting to show the results."), e);
        }
	}

	/**
	 * Launch a results viewer for an SMV file and wait for it to exit.
	 *
	 * @param smvFile The SMV file to show in Results.
	 */
	private static int showResults(ResultsApp which, File smvFile, FDSRunMonitor fdsrm) throws FileNotFoundException, Exception {
	    if (which.getExePath() == null)
	        return -1;
	    boolean asResultsCallback = false;
	    String smvPath = smvFile.getAbsolutePath();
        // only allow one Results instance to be started for a given file
        String key = smvPath;
        FDSRunMonitor results = null;
        MonitoredProcess process;
	    synchronized (s_runningResultsMonitors) {
	        // Only RESULTS viewers are deduplicated; Smokeview always starts a new process.
	        if (which == ResultsApp.RESULTS && s_runningResultsMonitors.containsKey(key)) {
	            results = s_runningResultsMonitors.get(key);
                // reuse the existing FDSRunMonitor window
                MonitoredProcess first = null;
                synchronized (results.d_monitoredProcesses) {
	                for (MonitoredProcess resultsProcess : results.d_monitoredProcesses) {
	                    if (resultsProcess.isConnected()) {
	                        first = resultsProcess;
	                        break;
	                    }
	                }
	            }
	            // When the earlier viewer has not connected yet nothing is sent, but the method
	            // still returns without launching another.
	            if (first != null) {
	                FDSRunMonitor ress = results;
	                // bring the result viewer to the front
	                EventQueue.invokeLater(() -> ress.toFront());
	                first.allowSetForegroundWindow();
	                // REFRESH is sent after the foreground grant, so the refreshed viewer may come
	                // forward.
	                first.run(ClientCommand.REFRESH);
	            }
	            return 0;
	        }

            // Reuses the caller's window, so a finished FDS run shows its viewer's output in the
            // same log; otherwise opens a new window in RESULTS_RUN_MODE, which disables its Show
            // Results button.
            if (fdsrm != null)
                results = fdsrm;
            else {
                results = new FDSRunMonitor(Intl.intl("Results")+" - " + smvFile.getName(), smvFile.getAbsolutePath());
                results.setMode(FDSRunMonitor.RESULTS_RUN_MODE);
                results.loadValues();
                results.setVisible(true);
                results.setLocationRelativeTo(results.getParentFrame());
            }

    	    // Unless the unc_disable property is set, the path is mapped through
    	    // UncUtil.convertToLocal; the original is kept when the result is not an existing file
    	    // or the conversion throws.
    	    if (System.getProperty("unc_disable") == null) {
                try {
                    String unc = UncUtil.convertToLocal(smvPath);
                    if (new File(unc).isFile())
                        smvPath = unc;
                    else {
                        System.err.printf("Error converting SMV filename: %s -> %s%n", smvPath, unc);
                        System.err.printf("Error converting SMV filename: Using original filename.%n");
                    }
                }
                catch (Throwable e) { e.printStackTrace(); }
    	    }

    	    // build command line
            final String exePath = which.getExePath();
    		// Read again here, so a preference cleared since the first check still fails; a path
    		// that is set but absent also raises FileNotFoundException, which the public overload
    		// reports.
    		if( exePath == null )
    			throw new FileNotFoundException();
    		if( !new File(exePath).exists() )
    			throw new FileNotFoundException(exePath);

    		File smvFileCopy = new File(smvPath);
    		int commid = newCommId();

    		// Opening through the socket needs a live listener and the preference; then the viewer
    		// gets no -r file argument and receives the file through openFile once it connects.
    		asResultsCallback = which == ResultsApp.RESULTS && s_commPort != -1
    		        && PyroPrefs.getBoolean(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET);

    		List<String> execCmd = new ArrayList<>();
    		execCmd.add(exePath);
    		if (which != ResultsApp.RESULTS) {
        		execCmd.add(smvPath);
    		} else {
    		    if (!asResultsCallback) {
                    execCmd.add("-r");
                    execCmd.add(smvPath);
                }
                execCmd.add("-locale");
                execCmd.add(Locale.getDefault().toString());
                // pass the EltaBex window location and size
    		    JFrame mainFrame = EltaBex.getApp().getMainFrame();
    		    // Example: a frame at (100, 50) sized 1200x800 adds -x 100 -y 50 -w 1200 -h 800; a
    		    // maximized frame sends Integer.MAX_VALUE for width and height.
    		    java.awt.Point loc = mainFrame.getLocationOnScreen();
    		    Dimension s;
    		    if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH)
    		        s = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    		    else
    		        s = mainFrame.getSize();
                execCmd.add("-x");
                execCmd.add(Integer.toString(loc.x));
                execCmd.add("-y");
                execCmd.add(Integer.toString(loc.y));
                execCmd.add("-w");
                execCmd.add(Integer.toString(s.width));
                execCmd.add("-h");
                execCmd.add(Integer.toString(s.height));
                // Open results through socket if possible
                if (s_commPort != -1) {
                    execCmd.add("-commport");
                    execCmd.add(Integer.toString(s_commPort));
                    execCmd.add("-commid");
                    execCmd.add(Integer.toString(commid));
                }
    		}
    		// The viewer starts in the SMV file's folder.
    		Process p = Runtime.getRuntime().exec(theUtil.toArray(execCmd, String.class), null, smvFileCopy.getParentFile());
    		process = results.monitorProcess(p, commid, which.name, exePath, TextMonitor.class);
    		// The callback is queued before the key is published, and the listener cannot find
    		// this comm id until the map lock is released after this block, so the file is opened
    		// once, right after the viewer connects.
    		if (which == ResultsApp.RESULTS) {
        		if (asResultsCallback) {
        		    process.onConnect(p2 -> {
        		        p2.allowSetForegroundWindow();
        		        p2.openFile(smvFileCopy);
        		    });
        		}
    		    s_runningResultsMonitors.put(key, results);
    		}
	    }
		// The wait happens outside the map lock; holding it would stop the listener from
		// connecting this viewer and block other showResults calls.
		try {
    		int ret = process.d_process.waitFor();
    		results.stopMonitoring(process);
    		// A Results window hides after a clean exit, while a nonzero exit leaves its log
    		// visible; a window reused from an FDS run keeps its FDS mode and stays open.
    		if ( (results.d_mode == RESULTS_PREVIEW_MODE ||
    			 results.d_mode == RESULTS_RUN_MODE) && ret == 0 )
    			results.setVisible(false);
    		return ret;
		} finally {
		    // The key is dropped on every exit, normal or exceptional, so the next request for
		    // this file starts a fresh viewer.
		    if (which == ResultsApp.RESULTS) {
		        s_runningResultsMonitors.remove(key);
		        System.out.println("done showing results");
		    }
		}
	}

	/**
	 * path is the FDS input file; the CHID, the SMV file and the stop file all derive from it, and
	 * the simulation's time span is read from the mediator's SimParams here.
	 */
	public FDSRunMonitor(String title, String path) {
		super(title);

		d_textArea = new JTextArea();
		d_textScrollPane = new JScrollPane(d_textArea);
		d_mediator = ((EltaBex)Application.getApp()).getMediator();
		// Keeps the monitor usable while application-modal dialogs are open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

		final Document doc = d_textArea.getDocument();
		// Each insert, which arrives from the reader threads through append, schedules a caret
		// move on the event thread once the insert has finished.
		doc.addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent ev) {}

			@Override
			public void removeUpdate(DocumentEvent ev) {}

			@Override
			public void insertUpdate(DocumentEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {						
					@Override
					public void run() {
						int end = doc.getLength();
						try {
						    // get truncated (maybe empty) last line
							int minChars = Math.min(100, end);
							String text = doc.getText(end - minChars, minChars);
							// Example: with 500 characters and the last newline at index 90 of the
							// 100-character tail, offset is 100 - 90 - 1 = 9 and the caret goes to
							// 491, the start of the last line. With no newline pos is 0 and the
							// caret lands at end - minChars + 1.
							int pos = text.lastIndexOf('\n');
							if( pos == -1 ) pos = 0;
							int offset = minChars - pos - 1;
							d_textArea.setCaretPosition(end - offset);
						} catch (Throwable e) {
							e.printStackTrace();
							// Fallback: any failure puts the caret at the very end.
							d_textArea.setCaretPosition(doc.getLength());
						}
					}
				});
			}
		});

		// Example: a stop time of 600 s becomes 600000 ms and the progress label starts as 0.0s /
		// 600.0s; with no stop time it reads 0.0s / 1.0s.
		d_startSimTime = 0.;
		d_endSimTime = 1000.;
		//if start/stop time is specified, use scaled numbers
		UnitDouble startTime = d_mediator.getSimParams().getTime().getStartTime();
		UnitDouble stopTime = d_mediator.getSimParams().getTime().getStopTime();
		if( startTime != null ) 
			d_startSimTime = startTime.getValue(SI.SECOND)*1000;
		if( stopTime != null )
			d_endSimTime = stopTime.getValue(SI.SECOND)*1000;
		d_ammtProgStr = "0.0s"+" / "+d_endSimTime/1000+"s";
		d_ammtRemLbl = new guiLabel("");
		d_ammtElapsedLbl = new guiLabel("0:00:00");
		d_ammtProgLbl = new guiLabel(d_ammtProgStr);

		this.setIconImage(PyroGuiUtil.loadEltaBexIcon("run16.png").getImage());

		Container cp = this.getContentPane();
		cp.setLayout(new GridBagLayout());
		
		// Kill and Stop are enabled only while runFDS or runClusterFDS waits on the process.
		d_kill.addActionListener((actionEvent) -> killFDS());
		d_stop.addActionListener((actionEvent) -> gentleStop());
		d_kill.setEnabled(false);
		d_stop.setEnabled(false);

		d_textArea.setEditable(false);
		d_textScrollPane.setAutoscrolls(true);

		// Ticking the box saves the preference that loadValues reads for later windows.
		d_cbRunResults.addActionListener((actionEvent) ->
            PyroPrefs.set(
                PyroPrefs.PREF_RUNSV,
                d_cbRunResults.isSelected(),
                true
            )
        );

        // The SMV file sits next to the input file and is named CHID.smv, where
        // FDS6Renderer.getProperCHID supplies the CHID.
        d_datafile = new File(path);
        String tmp = FDS6Renderer.getProperCHID(path);
        d_chid = tmp;
        d_smvFile = new File(d_datafile.getParent(), d_chid + ".smv");
        
		// A new thread is needed because showResults blocks until the viewer exits.
		d_bRunResults.addActionListener(
		    (actionEvent) -> new Thread(() -> showResults(ResultsApp.RESULTS, this, d_smvFile)).start()
        );

		d_bSaveLog.addActionListener((actionEvent) -> saveLog());

		setSize(500, 500);
		setResizable(true);

		{
			// Rows from top to bottom: header, log, progress, elapsed, remaining, results
			// checkbox, buttons; only the log takes extra height.
			int r = 0;

			GridBagUtil.add(cp, new FlashyHeader(), 0, r++, 6, 1, 12, 12, 0, 12, GridBagConstraints.NONE, 1.0, 0.0);

			GridBagUtil.add(cp, d_textScrollPane, 0, r++, 6, 1, 12, 12, 0, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);

			GridBagUtil.add(cp, d_progressLbl,		0,r,		1, 1, 12,12,0, 0,0, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(cp, d_ammtProgLbl,		1,r++,	1, 1, 12,6, 0,12, GridBagConstraints.HORIZONTAL, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(cp, d_timeElapsedLbl,	0,r,		1, 1, 6,12, 0,0, 0, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(cp, d_ammtElapsedLbl,	1,r++,	1, 1, 6, 6, 0,0, 0, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(cp, d_timeRemLbl,		0,r,		1, 1, 6,12, 0,0, 0, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(cp, d_ammtRemLbl,		1,r++,	1, 1, 6, 6, 0,0, 0, 0.0,0.0, GridBagConstraints.WEST);

			GridBagUtil.add(cp, d_cbRunResults,	0,r++,6,1, 12,0,0,0, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.CENTER);

			guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6,0));
			buttonPanel.add(d_kill);
			buttonPanel.add(d_stop);
			buttonPanel.add(d_bRunResults);
			buttonPanel.add(d_bSaveLog);

			GridBagUtil.add(cp, buttonPanel, 0,r++, 6,1, 12,0,12,0, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.CENTER);
		}
	}

	/**
	 * Disables Show Results in the two results modes and never re-enables it.
	 */
	private void setMode(int mode) {
		d_mode = mode;
		if ( d_mode == RESULTS_PREVIEW_MODE || d_mode == RESULTS_RUN_MODE ) {
			// disable run results button if in preview mode or if we're in
			// results run mode (since we're already running results)
			d_bRunResults.setEnabled(false);
		}
	}

	/**
	 * Run FDS in results preview mode.
	 * @param openMpInfo OpenMP settings for the run
	 */
	public void previewResults(SimParams.OpenMp openMpInfo) {
		// Preview mode ticks the results box through loadValues, so a clean FDS exit always opens
		// the viewer; the call blocks until FDS and that viewer have both finished.
		this.setMode(RESULTS_PREVIEW_MODE);
		loadValues();
		setVisible(true);

		setLocationRelativeTo(getParentFrame());

		startFDSExecution(d_datafile.getAbsolutePath(), 1, openMpInfo);
	}

	public void startFDS(SimParams.OpenMp openMpInfo) {
		// A run already in progress makes a second start do nothing.
		if( d_fdsProcess != null )
			return;

		this.setMode(FDS_RUN_MODE);
		loadValues();
		setVisible(true);

		setLocationRelativeTo(getParentFrame());

		startFDSExecution(d_datafile.getAbsolutePath(), 1, openMpInfo);
	}
	
	/**
	 * Null when there is no application, which makes setLocationRelativeTo center the window on
	 * screen.
	 */
	private Component getParentFrame() {
		return Application.getApp() != null ? Application.getApp().getMainFrame() : null;
	}

	/**
	 * nboxes becomes the -n process count given to mpiexec.
	 */
	public void startFDSmpi(int nboxes, SimParams.OpenMp openMpInfo) {
		if( d_fdsProcess != null )
			return;

		this.setMode(FDS_MPI_RUN_MODE);

		setIconImage(PyroGuiUtil.loadEltaBexIcon("runparallel16.png").getImage());

		loadValues();
		setVisible(true);

		setLocationRelativeTo(getParentFrame());

		System.out.println("Starting fds_mpi for " + nboxes + " grids.");
		startFDSExecution(d_datafile.getAbsolutePath(), nboxes, openMpInfo);
	}

	/**
	 * grids maps host name to process count; d_mode is left as it was, so the run follows that
	 * mode's results behaviour.
	 */
	public void startClusterFDS(Map<String,Integer> grids, int numproc, File exe, SimParams.OpenMp openMpInfo) {
		if (d_fdsProcess != null)
			return;

		setIconImage(PyroGuiUtil.loadEltaBexIcon("runcluster.png").getImage());

        loadValues();
        setVisible(true);

        setLocationRelativeTo(getParentFrame());

        System.out.println("Starting " + exe + " for " + numproc + " grids.");
        startClusterFDSExecution(grids, d_datafile.getAbsolutePath(), exe, openMpInfo);
	}

	/**
	 * Writes the log with the platform's default encoding; a cancelled chooser does nothing.
	 */
	public void saveLog() {
		File fFile = EltaBex.getFilenames().getSaveFile(this, new String[]{"log", (Intl.intl("Log Files"))} );
		if( fFile == null ) return;

		try {
			PrintWriter pw = new PrintWriter(new FileOutputStream(fFile));
			pw.print(d_textArea.getText());
			pw.close();
		}
		catch( Exception e ) {
			String title = Intl.intl("Error Writing File");
			String msg = Intl.intl("An unknown error occurred trying to write the file.");
			JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public boolean close() {
		// Confirming kills FDS and then closes; cancelling keeps the window open by returning
		// false.
		if (isFDSRunning(this)) {
			if (JOptionPane.showConfirmDialog(this,
			            Intl.intl("Close and terminate FDS simulation?"),
			            Intl.intl("Simulation in Progress"),
			            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				killFDS();
			} else {
				return false;
			}
		}
		return super.close();
	}

	/**
	 * Preview mode always ticks the box without touching the preference; other modes show the
	 * saved preference.
	 */
	public void loadValues() {
		if( d_mode == RESULTS_PREVIEW_MODE ) {
			d_cbRunResults.setSelected(true);
			return;
		}

		boolean b = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
		d_cbRunResults.setSelected(b);
	}

	private void startFDSExecution(final String path, final int numproc, final SimParams.OpenMp openMpInfo) {

		// A stop file left from an earlier run would make FDS stop the new run at once, so it is
		// removed first.
		File stopFile = getStopFile();
		if (stopFile.exists())
			stopFile.delete();

		// Run FDS
		int ret = runFDS(path, numproc, openMpInfo);
		System.out.println("FDS Exit Code: "+ret);

		// Run results if checked
		if ( ret == 0 && d_cbRunResults.isSelected() ) {
		    showResults(ResultsApp.RESULTS, this, d_smvFile);
		}
	}

	private void startClusterFDSExecution(Map<String,Integer> grids, String path, File exe, SimParams.OpenMp openMpInfo) {
	    // Same order as startFDSExecution: clear the stop file, run, then show results after a
	    // clean exit.
	    File stopFile = getStopFile();
        if (stopFile.exists())
            stopFile.delete();

        int ret = runClusterFDS(grids, path, exe, openMpInfo);
        System.out.println("FDS Exit Code: "+ret);

        if (ret == 0 && d_cbRunResults.isSelected()) {
            showResults(ResultsApp.RESULTS, this, d_smvFile);
        }
	}

	/**
	 * Returns FDS's exit code, or -1 after a dialog when a required executable is missing or the
	 * launch throws. Blocks the calling thread for the whole run.
	 */
	private int runFDS(String path, int numproc, SimParams.OpenMp openMpInfo) {

		String fdsLocation = PyroPrefs.getFDSLocation();
		String runFDS = PyroPrefs.getRunFDSLocation();
		String mpiExe = PyroPrefs.getMPIExecLocation();

		File workingDir = new File(path).getParentFile();

		String fdsExe = null;
		// RESULTS_RUN_MODE reaches the default, leaves fdsExe null and so ends at the
		// not-specified dialog.
		switch( d_mode )
		{
			case RESULTS_PREVIEW_MODE:
			case FDS_RUN_MODE:
			case FDS_MPI_RUN_MODE:
				fdsExe = fdsLocation;
				break;
			default:
				assert(false);
		}//end switch

		if( fdsExe == null ) {
			String title = Intl.intl("Invalid FDS File Specified");
			String msg = Intl.intl("The location for FDS has not yet been specified.  Please do so by") + nl
					  + Intl.intl("going to \"File->Preferences.\"");
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
			return -1;
		}


		String[] execCommand = null;
		Map<String,String> environment = new HashMap<String,String>();

		switch( d_mode )
		{
			case RESULTS_PREVIEW_MODE: {
				File fdsFile = new File(fdsExe);
				if( !fdsFile.exists() ) {
					String title = Intl.intl("Invalid FDS File Specified");
					String msg = Intl.intl("The location specified for FDS is invalid.  Please specify a valid file by") + nl
							+ Intl.intl("going to \"File->Preferences.\"");
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				File runFDSFile = new File(runFDS);
				if( !runFDSFile.exists() ) {
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (runfds.exe)."), Intl.intl("Error Lanuching FDS"), JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				// Command is launcher, /belownormal, FDS executable, input path, e.g. runfds
				// /belownormal fds case.fds.
				List<String> cmdList = new ArrayList<String>();
				cmdList.add(runFDS);
				cmdList.add("/belownormal");
				cmdList.add(fdsExe);
				cmdList.add(path);
				execCommand = cmdList.toArray(new String[cmdList.size()]);
				// Set OpenMP env variable specified by user options
				if ( openMpInfo.getOmpNumThreadsFlag() )
					environment.put("OMP_NUM_THREADS",openMpInfo.getOmpNumThreads());
				break;
			}
			case FDS_RUN_MODE: {
				File fdsFile = new File(fdsExe);
				if( !fdsFile.exists() ) {
					String title = Intl.intl("Invalid FDS File Specified");
					String msg = Intl.intl("The location specified for FDS is invalid.  Please specify a valid file by") + nl
							+ Intl.intl("going to \"File->Preferences.\"");
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				File runFDSFile = new File(runFDS);
				if( !runFDSFile.exists() ) {
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (runfds.exe)."), Intl.intl("Error Lanuching FDS"), JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				List<String> cmdList = new ArrayList<String>();
				cmdList.add(runFDS);
				cmdList.add("/belownormal");
				cmdList.add(fdsExe);
				cmdList.add(path);
				execCommand = cmdList.toArray(new String[cmdList.size()]);
				// Set OpenMP env variable specified by user options
				if ( openMpInfo.getOmpNumThreadsFlag() )
					environment.put("OMP_NUM_THREADS",openMpInfo.getOmpNumThreads());
				break;
			}
			// Uses the same FDS executable preference as serial runs, started through mpiexec; for
			// 4 meshes the command is runfds mpiexec -n 4, then MpiUtil's local-only arguments,
			// then fds case.fds.
			case FDS_MPI_RUN_MODE: {
				File fdsmpiFile = new File(fdsExe);
				if( !fdsmpiFile.exists() ) {
					String title = Intl.intl("Invalid FDS_MPI File Specified");
					String msg = Intl.intl("The location for FDS_MPI has not yet been specified.  Please do so by") + nl
							+ Intl.intl("going to \"File->Preferences.\"");
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				File runFDSFile = new File(runFDS);
				if( !runFDSFile.exists() ) {
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (runfds.exe)."), Intl.intl("Error Lanuching FDS"), JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				File mpiExeFile = new File(mpiExe);
				if( !mpiExeFile.exists() ) {
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (mpiexec.exe)."), Intl.intl("Error Lanuching FDS"), JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				List<String> cmdList = new ArrayList<String>();
				cmdList.add(runFDS);
				cmdList.add(mpiExe);
				cmdList.add("-n");
				cmdList.add(Integer.toString(numproc));
				cmdList.addAll(MpiUtil.getLocalOnlyArgs());
				cmdList.add(fdsExe);
				cmdList.add(path);
				execCommand = cmdList.toArray(new String[cmdList.size()]);
				// Set OpenMP env variable specified by user options
				if ( openMpInfo.getOmpNumThreadsMPIFlag() )
					environment.put("OMP_NUM_THREADS",openMpInfo.getOmpNumThreadsMPI());
				break;
			}
			default:
				execCommand = new String[0];
				break;
		}//end switch

		try {
			System.out.println();
			// Marked running before the launch, so close() already asks for confirmation while the
			// process starts.
			setFDSRunning(this, true);
			System.out.println("Command: " + String.join(" ", execCommand));
			System.out.println("CWD:     " + workingDir.getPath());
			ProcessBuilder pb = new ProcessBuilder(execCommand);
            // MPI-related variables inherited from this JVM are scrubbed first; the OpenMP values
            // then go on top.
            MpiUtil.scrubEnvMpi(pb.environment());
			pb.directory(workingDir);
			Map<String, String> env = pb.environment();
			env.putAll(environment);
			if (openMpInfo.getOmpStacksizeFlag())
				env.put("OMP_STACKSIZE",openMpInfo.getOmpStacksize());
			Process p = pb.start();
			// The banner and output echo happen only if no other process in this window is being
			// printed.
			MonitoredProcess fdsProcess = monitorProcess(p, newCommId(), "FDS", fdsExe, FDSTextMonitor.class);
			d_fdsProcess = p;

			d_kill.setEnabled(true);
			d_stop.setEnabled(true);
			// Kill and Stop are live only during this wait.
			int ret = p.waitFor();
			d_kill.setEnabled(false);
			d_stop.setEnabled(false);
			setFDSRunning(this, false);
			// Waits up to 2 s per stream for the last output before unregistering the process.
			stopMonitoring(fdsProcess);
			d_fdsProcess = null;

			return ret;
		} catch( Exception e ) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("An unknown error ocurred while attempting to run FDS."), Intl.intl("Error While Executing FDS"), JOptionPane.ERROR_MESSAGE);
			return -1;
		}
	}

	/**
	 * Cluster variant: mpiexec starts FDS on the listed hosts from a shared working folder;
	 * returns the exit code, or -1 after a failed check.
	 */
	private int runClusterFDS(Map<String,Integer> grids, String path, File exe, SimParams.OpenMp openMpInfo) {
	    File mpiExecExe = new File(PyroPrefs.getMPIExecLocation());
	    // The cluster_mpiexec system property overrides the preferred mpiexec.
	    if (System.getProperties().containsKey("cluster_mpiexec")) {
	        mpiExecExe = new File(System.getProperty("cluster_mpiexec"));
	    }
	    String runFDS = PyroPrefs.getRunFDSLocation();

        if (exe == null) {
            String title = Intl.intl("Invalid FDS File Specified");
            String msg = Intl.intl("The location for FDS has not yet been specified.  Please do so by") + nl
                      + Intl.intl("going to \"File->Preferences.\"");
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        // Checks run in order: executable set, MPI service ready, MPI credentials accepted, FDS
        // executable present, mpiexec present; the first failure ends with -1.
        int csrsStatus = MpiUtil.testHydraServiceReady(this, mpiExecExe);
        if (csrsStatus != 0) {
            return -1;
        }
        if (!MpiUtil.mpiAuth(this, mpiExecExe)) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                    Intl.intl("Cluster FDS was unable to start processes on this computer."),
                    Intl.intl("MPI Error"),
                    JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        if (!exe.exists()) {
            String title = Intl.intl("Invalid FDS_MPI File Specified");
            String msg = Intl.intl("The location for FDS_MPI has not yet been specified.  Please do so by") + nl
                      + Intl.intl("going to \"File->Preferences.\"");
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
            return -1;
        }
        if (!mpiExecExe.exists()) {
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Cannot find program launcher (mpiexec.exe)."), Intl.intl("Error Lanuching FDS"), JOptionPane.ERROR_MESSAGE);
            return -1;
        }

        // The input folder is converted to a UNC path unless unc_disable is set, and a failed
        // conversion aborts the run.
        String workingDirUnc = d_datafile.getParent();
        if (System.getProperty("unc_disable") == null) {
            try {
                workingDirUnc = UncUtil.convertToUnc(workingDirUnc);
            } catch (Throwable e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("Unable to convert FDS file to UNC format."));
                return -1;
            }
        }
        List<String> execCommand = new ArrayList<>();
        execCommand.add(runFDS);

        // mpiexec is named without its folder; the process starts in that folder with PATH set to
        // ".".
        execCommand.add(mpiExecExe.getName());
        if (System.getProperties().containsKey("debugcluster")) {
            System.out.println("[debugcluster] Adding -v arg to mpiexec.");
            execCommand.add("-v");
        }
        if (System.getProperties().containsKey("cluster_delegate")) {
            System.out.println("[cluster_delegate] Adding -delegate arg to mpiexec.");
            execCommand.add("-delegate");
        }
        // Global options come before the per-host sections; OpenMP settings follow as -genv name
        // value triples.
        execCommand.add("-genvnone");
        execCommand.add("-gwdir");
        execCommand.add(workingDirUnc);
        execCommand.add("-gpath");
        execCommand.add(mpiExecExe.getParentFile().getPath());


        if ( openMpInfo.getOmpNumThreadsMPIFlag() ) {
            execCommand.add("-genv");
            execCommand.add("OMP_NUM_THREADS");
            execCommand.add(openMpInfo.getOmpNumThreadsMPI());
        }
        if ( openMpInfo.getOmpStacksizeFlag() ) {
            execCommand.add("-genv");
            execCommand.add("OMP_STACKSIZE");
            execCommand.add(openMpInfo.getOmpStacksize());
        }


        // One section per host, joined by ':'; e.g. {hostA=2, hostB=4} gives -host hostA -n 2 fds
        // case.fds : -host hostB -n 4 fds case.fds, in the map's iteration order.
        Iterator<String> hostIter = grids.keySet().iterator();
        while (hostIter.hasNext()) {
            String host = hostIter.next();
            execCommand.add("-host");
            execCommand.add(host);
            execCommand.add("-n");
            execCommand.add(grids.get(host).toString());
            execCommand.add(exe.getName());
            execCommand.add(d_datafile.getName());

            if (hostIter.hasNext())
                execCommand.add(":");
        }

        try {
            // Starts in mpiexec's folder; the ranks find the input through the -gwdir folder, not
            // this one.
            File workingDir = new File(mpiExecExe.getParent());
            setFDSRunning(this, true);
            System.out.println("Command: " + String.join(" ", execCommand));
            System.out.println("CWD:     " + workingDir.getPath());
            ProcessBuilder pb = new ProcessBuilder(execCommand);
            MpiUtil.scrubEnvMpi(pb.environment());
            pb.directory(workingDir);
            pb.environment().put("PATH", ".");
            Process p = pb.start();
            MonitoredProcess fdsProcess = monitorProcess(p, newCommId(), "FDS", exe.getName(), FDSTextMonitor.class);
            d_fdsProcess = p;

            d_kill.setEnabled(true);
            d_stop.setEnabled(true);
            int ret = p.waitFor();
            d_kill.setEnabled(false);
            d_stop.setEnabled(false);
            setFDSRunning(this, false);
            stopMonitoring(fdsProcess);
            d_fdsProcess = null;

            return ret;
        } catch( Exception e ) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("An unknown error ocurred while attempting to run FDS."), Intl.intl("Error While Executing FDS"), JOptionPane.ERROR_MESSAGE);
            return -1;
        }
	}

	/**
	 * Builds the two reader threads reflectively so callers choose TextMonitor or FDSTextMonitor.
	 * As inner classes their constructors take this window as a hidden first parameter, hence
	 * FDSRunMonitor.class in the lookup. Output is echoed only when no other process is being
	 * printed.
	 */
	private MonitoredProcess monitorProcess(Process p, int commId, String title, String exePath, Class<? extends TextMonitor> monitor) {
	    TextMonitor printOut;
	    TextMonitor printEr;
	    try {
	        Constructor<? extends TextMonitor> ctor = monitor.getConstructor(FDSRunMonitor.class, InputStream.class, Color.class, boolean.class);
	        boolean print = d_process == null;
            printOut = ctor.newInstance(this, p.getInputStream(), Color.BLUE, print);
            printEr = ctor.newInstance(this, p.getErrorStream(), Color.RED, print);
            printOut.startMonitoring();
            printEr.startMonitoring();
        } catch (Exception e) {
            e.printStackTrace();
            assert(false);
            // With null monitors the process is still registered; MonitoredProcess checks for null
            // before using them.
            printOut = null; printEr = null;
        }
        // register monitored process
        ProcessDestroyer d = new ProcessDestroyer(p);
        // Constructing the MonitoredProcess also installs its shutdown hook.
        MonitoredProcess fdsProcess = new MonitoredProcess(exePath, p, commId, printOut, printEr, d);
        d_monitoredProcesses.add(fdsProcess);
        if (d_process == null) {
            print(nl + "Starting " + title + ": " + exePath + "..." + nl + nl);
            d_process = fdsProcess;
        }
        return fdsProcess;
	}

	private static final SecureRandom s_commIdRandom = new SecureRandom();

	// Generate a new number to uniquely identify the communication pipe between
	// the EltaBex driving process and a results window it spawns.
	private static int newCommId() {
        return s_commIdRandom.nextInt(Integer.MAX_VALUE); // [0, Integer.MAX_VALUE)
	}
	
	/**
	 * Writes the single byte 3 to the running process's standard input, flushes, then blocks until
	 * it exits; does nothing when no FDS run is active, and errors are only printed.
	 */
	public void killFDS() {
		if( d_fdsProcess == null )
			return;
		try {
			d_fdsProcess.getOutputStream().write(3);
			d_fdsProcess.getOutputStream().flush();
			d_fdsProcess.waitFor();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	//  A simple file is written to the directory where FDS is run.
	//  FDS recognizes that a .stop file exists, and stops the simulation.
	//
    private File getStopFile() {
        File workingDir = d_datafile.getParentFile();
        String stopName = d_chid + ".stop";
        return new File(workingDir,stopName);
    }

	/**
	 * Requests a graceful stop: a worker creates CHID.stop and waits for FDS to exit while a
	 * progress dialog shows 0, then 1 once the file is written, then 2 on exit. Cancelling the
	 * dialog cancels the wait and deletes the stop file.
	 */
	public void gentleStop() {
		// The wait cursor covers only the set-up, since execute returns at once.
		beginWaitCursor();
		try{
			final ProgressMonitor pm = new ProgressMonitor(this, "Stopping FDS Run", "", 0, 2);
			pm.setProgress(0);
			pm.setMillisToDecideToPopup(0);
			pm.setMillisToPopup(0);

			final SwingWorker<Void,Void> worker = new SwingWorker<Void,Void>()
			{
				@Override
				public Void doInBackground() throws Exception {
					File f = getStopFile();
					f.createNewFile();
					setProgress(1);
					d_fdsProcess.waitFor();
					setProgress(2);
					return (Void)null;
				}

				@Override
				public void done() {
					pm.setProgress(0);
					pm.close();
				}
			};
			worker.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Cancellation is noticed only on the next progress change.
					if ("progress" == evt.getPropertyName()) {
						if( pm.isCanceled() ) {
							worker.cancel(true);
							getStopFile().delete();
						}
						else {
							int progress = (Integer) evt.getNewValue();
							pm.setProgress(progress);
						}
					}
				}
			});
			worker.execute();
		}
		catch(Exception e) {}
		endWaitCursor();
	}

	@Override
	public void beginWaitCursor() {
		// Disabling the root pane blocks input while the cursor shows busy; endWaitCursor undoes
		// the two steps in reverse order.
		getRootPane().setEnabled(false);
		super.beginWaitCursor();
	}

	@Override
	public void endWaitCursor() {
		super.endWaitCursor();
		getRootPane().setEnabled(true);
	}

	private void stopMonitoring(MonitoredProcess fdsProcess) {
	    // the process has ended: show the last of its output (FDS's STOP line) first
	    fdsProcess.awaitOutput(2000);
	    // Removal comes before close, and clearing d_process lets the next launched process be the
	    // printed one.
	    d_monitoredProcesses.remove(fdsProcess);
	    if (d_process == fdsProcess)
	        d_process = null;
	    fdsProcess.close();
	}

	/**
	 * Copies in to out line by line until end of stream, ending each line with the platform
	 * separator, then closes out; false on any error.
	 */
	public static boolean redirectStream(OutputStream out, InputStream in) {
		try {
			InputStreamReader irs = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(irs);
			PrintWriter pw = new PrintWriter( out );

			String line=null;

			while ( (line = br.readLine()) != null) {
				pw.println(line);
			}
			pw.flush();
			pw.close();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Appends text with no line end.
	 */
	public void print(String s) {
		d_textArea.append(s);
	}

	public void println(String s) {
		// one append: the output and error monitors print at the same time
		d_textArea.append(s + nl);
	}

	/**
	 * Reader thread for one child stream: echoes each line when enabled and passes it to
	 * parseLine. As an inner class it writes to this window's text area.
	 */
	public class TextMonitor extends Thread {
		private InputStream d_stream;
		private Color d_textColor;
		/**
		 * Checked before each read, so a stop takes effect only when the next line arrives or the
		 * stream ends.
		 */
		protected volatile boolean d_running = true;
		private boolean d_print;

		public TextMonitor(InputStream stream, Color textColor, boolean print)
		{
			d_stream = stream;
			d_textColor = textColor;
			d_print = print;
		}
		public void startMonitoring() {
			d_running = true;
			start();
		}
		/**
		 * Does nothing here, so a plain TextMonitor reads until its stream ends; FDSTextMonitor
		 * overrides it.
		 */
		public void stopMonitoring() {
		}
		public boolean isRunning() {
		    return d_running;
		}
		/**
		 * Hook for subclasses, called for every line whether printed or not.
		 */
		protected void parseLine(String line) {}
		@Override
		public void run()
		{
			try {
				InputStreamReader irs = new InputStreamReader(d_stream);
				BufferedReader br = new BufferedReader(irs);
				String line=null;
				while ( d_running && (line = br.readLine()) != null ) {
					if( d_print )
						println(line);
					parseLine(line);
				}
				// A blank line after a printed stream ends separates it from later output.
				if( d_print )
					print(nl);
				d_running = false;
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Adds progress tracking: parseLine turns time-step lines into progress and a remaining-time
	 * estimate, and a Swing timer refreshes the remaining and elapsed labels every second.
	 */
	public class FDSTextMonitor extends TextMonitor implements ActionListener {
		/**
		 * Remaining seconds, counted down by the timer and reset from each parsed line.
		 */
		private long d_remainingTime;
		/**
		 * Seconds since this monitor started, advanced on each tick until d_endTime is set.
		 */
		private int d_timeElapsed;
		private StringTokenizer d_token;
		private long d_startTime = System.currentTimeMillis();
		private long d_checkTime;
		/**
		 * Wall time and simulated time in ms at the previous parsed line, the base for the next
		 * rate.
		 */
		private long d_prevTime = d_startTime;
		private double d_requiredTotal = 0.;
		private double d_required;
		private double d_count = 0;
		private double d_prevSimTime = 0.;
		private double d_currentSimTime;

		public FDSTextMonitor(InputStream stream, Color textColor, boolean print) {
			super(stream, textColor, print);
			d_timeElapsed = 0;
			// The timer fires on the event thread from construction on.
			Timer timer = new Timer(1000, this);
			timer.start();
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			//Updates the time remaining label every second
			if (d_remainingTime>=0) {

				//hours
				long hrs = d_remainingTime/(long)(3600);

				//minutes
				long min = (d_remainingTime-hrs*3600)/(long)60;

				//seconds
				long sec = (d_remainingTime-hrs*3600-min*60);
				if(sec<0)
				{
				    sec=0;
				}
				
				d_remainingTime--; //Reduce the remaining time by one second

				String time = hrs+":";
				
				if (min>=10)
				{
				    time+=min+":";
				}
				else
				{
				    time+="0"+min+":";
				}
				
				if (sec>=10)
				{
				    time+=sec;
				}
				else
				{
				    time+="0"+sec;
				}
				
				d_ammtRemLbl.setText(time);
			}
			// Elapsed time freezes once a STOP line or stopMonitoring sets d_endTime.
			if(d_endTime==false)
			{
				long hrs = d_timeElapsed/(long)(3600);
				long min = (d_timeElapsed-hrs*3600)/(long)60;
				long sec = (d_timeElapsed-hrs*3600-min*60);
				String time = hrs+":";

				if (min>=10)
				{
				    time+=min+":";
				}
				else
				{
				    time+="0"+min+":";
				}
				
				if (sec>=10)
				{
				    time+=sec;
				}
				else
				{
				    time+="0"+sec;
				}
				
				//Updates the elapsed time label
				d_ammtElapsedLbl.setText(time);
				d_timeElapsed ++;
			}
		}

		@Override
		public void stopMonitoring() {
			// Also freezes the clocks: the next tick shows zero remaining.
			d_running = false;
			d_endTime = true;
			d_remainingTime = 0;
		}

		@Override
		protected void parseLine(String line) {
			// Delimiters are comma, tab, space, lowercase s and colon, so a value such as 5.2 s
			// yields just the number.
			d_token = new StringTokenizer(line, ",\t s:");
			if ( d_token.hasMoreTokens() ) {
				String word = d_token.nextToken();

				// For a line like Time Step: 100, Simulation Time: 5.2 s the tokens are Time,
				// Step, 100, Simulation, Time, 5.2, and the four skipped tokens reach the number;
				// a non-numeric sixth token is printed by the catch below.
				if(word.equals("Time"))
				{
					// skip the tokens before the simulation time
					d_token.nextToken();
					d_token.nextToken();
					d_token.nextToken();
					d_token.nextToken();
					Double checkTimeDoub = null;
					try {
					    
						// For every time step print, calculate & print time left
					    d_checkTime = System.currentTimeMillis();
						checkTimeDoub =	 new Double((String)d_token.nextToken());
						// Convert to ms from seconds
						d_currentSimTime = 1000*checkTimeDoub.doubleValue();
						long execTime = d_checkTime - d_prevTime;
						double simTotal = d_endSimTime - d_startSimTime;
						d_ammtProgStr = d_currentSimTime/1000+"s / "+d_endSimTime/1000+"s";
						d_ammtProgLbl.setText(d_ammtProgStr);
			                    // predict total execution time
						d_required = (double)(execTime*simTotal)/(double)(d_currentSimTime - d_prevSimTime);

							// this just uses the current estimate. Most responsive.
						d_requiredTotal = d_required;

						// Example: 2000 ms of wall time for 200 ms of simulated time over a
						// 1,000,000 ms span predicts 10,000,000 ms in total; 60 s after the
						// monitor started, (10,000,000 - 60,000) / 1000 = 9940 s remain.
						d_remainingTime = (long)((d_requiredTotal - (d_checkTime - d_startTime))/1000);  // in sec

					    // Moving the previous marks forward makes the next estimate use only the
					    // next step.
					    d_prevSimTime = d_currentSimTime;
					    d_prevTime = d_checkTime;
					}
					catch( Exception e) {
						System.out.println("Line in incorrect format\n"+line);
					}
				}
				else if( word.equals("STOP") ) {
					// A STOP line freezes the elapsed clock.
					d_endTime = true;
				}
			}
		}
	}

	/**
	 * Shutdown hook for one child: calls killFDS on this window, which acts only on an active FDS
	 * run, then destroys the process.
	 */
	private class ProcessDestroyer extends Thread {
		private final Process pid;
		public ProcessDestroyer( Process p ) {
			pid = p;
		}
		@Override
		public void run() {
		    killFDS();
			pid.destroy();
		}
	}

	// text area with a faint tiled NIST logo behind the text
	private class CustomTextArea extends JTextArea {
		private static final long serialVersionUID = 8424144956866515136L;
		private BufferedImage nistLogo;
		private final Composite alpha;
		public CustomTextArea() {
			try {
				nistLogo = ImageIO.read(ClassLoader.getSystemResource("eltabex/icons/nist_logo.gif"));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.10f);
		}
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (nistLogo == null) return;
			Rectangle r = getBounds();
			int xPos = 0;
			int yPos = 0;
			Graphics2D g2d = (Graphics2D)g;
			Composite oldComp = g2d.getComposite();
			g2d.setComposite(alpha);
			while (xPos < r.width) {
				while (yPos < r.height) {
					g.drawImage(nistLogo, xPos, yPos, nistLogo.getWidth(), nistLogo.getHeight(), this);
					yPos += nistLogo.getHeight();
				}
				xPos += nistLogo.getWidth();
				yPos = 0;
			}
			g2d.setComposite(oldComp);
		}
	}

	/**
	 * Logo on the left spanning five rows; glue rows above and below center the three text lines
	 * vertically.
	 */
	private class FlashyHeader extends JPanel {
		private static final long serialVersionUID = -4104573031898867922L;

		public FlashyHeader() {
			super(new GridBagLayout());
			ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/fds_dlg_logo.gif"));
			JLabel lblImg = new JLabel(img);
			lblImg.setBorder(BorderFactory.createRaisedBevelBorder());
			guiLabel lblFDSLabel = new guiLabel("<html><b>Fire Dynamics Simulator (FDS)</b>");
			guiLabel lblNIST1 = new guiLabel("NIST Engineering Laboratory");
			guiLabel lblNIST2 = new guiLabel("National Institute of Standards and Technology (NIST)");
			GridBagUtil.add(this, lblImg, 0,0,1,5, 0,0,0,0);
			GridBagUtil.add(this, Box.createGlue(), 1,0,1,1, 0,0,0,0, GridBagConstraints.VERTICAL, 0.0,1.0);
			GridBagUtil.add(this, lblFDSLabel, 1,1,1,1, 0,12,0,0);
			GridBagUtil.add(this, lblNIST1, 1,2,1,1, 0,12,0,0);
			GridBagUtil.add(this, lblNIST2, 1,3,1,1, 0,12,0,0);
			GridBagUtil.add(this, Box.createGlue(), 1,4,1,1, 0,0,0,0, GridBagConstraints.VERTICAL, 0.0,1.0);
		}
	}
}
