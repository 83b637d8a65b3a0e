/*
 * Runs the simulation actions against the programs named in stubs/bin and checks what the run
 * monitor windows show and which files the runs leave. Each test writes a case from CASE plus its
 * own records into a shared temporary folder, imports it and saves it. It then starts an action,
 * waits for the run thread, finds the monitor by title and disposes it so later lookups skip it.
 * Results land in a subfolder named after the saved model with spaces turned into underscores:
 * "serial case" gives serial_case/serial_case.out.
 */
package eltabex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.gui.actions.SimulationActions;

/**
 * Simulation > Run FDS, Run Parallel, the run monitor (progress, Stop, Kill),
 * Open Results and Time History, run with the stand-ins of FDS, runfds,
 * Smokeview and Results in stubs/bin, and Debian's mpiexec.
 */
public class RunFDSTest {
	/**
	 * Built once on the event thread and shared by every test; closeApp disposes every window it
	 * leaves.
	 */
	private static EltaBex s_app;
	/**
	 * Temporary folder holding each test's input file, saved model and run folder.
	 */
	private static File s_dir;

	/** Two meshes, a thermocouple; TIME and MISC are added by each test. */
	private static final String CASE = "&HEAD CHID='x', TITLE='Two rooms' /\n"
			+ "&MESH ID='A', IJK=10,10,10, XB=0.0,1.0,0.0,1.0,0.0,1.0 /\n"
			+ "&MESH ID='B', IJK=5,5,5, XB=1.0,2.0,0.0,1.0,0.0,1.0 /\n"
			+ "&DEVC ID='T1', QUANTITY='TEMPERATURE', XYZ=0.5,0.5,0.5 /\n";

	@BeforeClass
	public static void startApp() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			s_app = new EltaBex(false);
			s_app.showMainFrame();
		});
		// Made absolute here, so the stored program locations keep pointing into stubs/bin under
		// the test's working folder.
		String bin = new File("stubs/bin").getAbsolutePath() + File.separator;
		PyroPrefs.setFDSLoc("location", bin + "fds");
		PyroPrefs.setFDSLoc("sv.location", bin + "smokeview");
		PyroPrefs.setFDSLoc("results.location", bin + "results");
		PyroPrefs.setFDSLoc("runfds.location", bin + "runfds");
		// Debian's MPI (the mpich package: hydra's mpiexec), found on the PATH
		PyroPrefs.setFDSLoc("mpiexec.location", null);
		s_dir = Files.createTempDirectory("runfds").toFile();
	}

	@AfterClass
	public static void closeApp() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposes every window, including monitors and dialogs left open by a test that
			// failed.
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** Imports the case (with the extra records) and saves it as NAME.psm. */
	private static void openCase(String name, String extra) throws Exception {
		File fds = new File(s_dir, name + "-input.fds");
		Files.write(fds.toPath(), (CASE + extra + "&TAIL /\n").getBytes(StandardCharsets.US_ASCII));
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(s_app.importFDSFile(fds));
			try {
				// saveModel throws checked exceptions that a Runnable cannot, so they are wrapped.
				// invokeAndWait then rethrows any failure here inside an
				// InvocationTargetException, including a failed import assertion.
				s_app.saveModel(new File(s_dir, name + ".psm"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		// Polls every 50 ms for at most 600 tries, about 30 s. It then asserts once more, so a
		// condition met on the last poll still passes and a timeout fails with the message what.
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(what, cond.getAsBoolean());
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component comp : c.getComponents()) {
			// Buttons match their text exactly and labels match any text containing it. Other
			// components have no label, so they match only when text is null, which returns the
			// first component of the type in depth-first order.
			String label = comp instanceof JButton ? ((JButton) comp).getText()
					: comp instanceof JLabel ? ((JLabel) comp).getText() : null;
			if (type.isInstance(comp) && (text == null || (label != null && (comp instanceof JButton ? label.equals(text)
					: label.contains(text)))))
				return type.cast(comp);
			if (comp instanceof Container) {
				T found = find((Container) comp, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Monitors already looked at by the tests, which a later run doesn't use. */
	private static final java.util.Set<Window> s_done = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<Window, Boolean>());

	/**
	 * The monitor window of the title, shown or not, that no earlier run used
	 * (and whose construction is through: Window.getWindows() lists a window
	 * before JFrame has made its root pane).
	 */
	private static FDSRunMonitor monitor(String title) {
		// Window.getWindows can still list a disposed monitor, so only s_done keeps it out. The
		// identity set also keeps apart two monitors with the same title, as the stop test makes.
		for (Window w : Window.getWindows())
			if (w instanceof FDSRunMonitor && !s_done.contains(w) && ((FDSRunMonitor) w).getRootPane() != null
					&& title.equals(((FDSRunMonitor) w).getTitle()))
				return (FDSRunMonitor) w;
		return null;
	}

	/** The output the monitor shows; "" while it has no output area yet. */
	private static String text(FDSRunMonitor m) {
		// The first text area in the content pane is the output. A null monitor also gives "", so
		// waitFor can poll before the monitor exists.
		JTextArea area = m == null || m.getRootPane() == null ? null : find(m.getContentPane(), JTextArea.class, null);
		return area == null ? "" : area.getText();
	}

	private static void dispose(Window w) throws Exception {
		// Recorded before disposing, so monitor skips this window from then on, even while
		// Window.getWindows still lists it.
		s_done.add(w);
		SwingUtilities.invokeAndWait(() -> w.dispose());
	}

	@Test
	public void runFDSToItsEndThenShowTheResults() throws Exception {
		// Smokeview follows the run here, so the same monitor also shows the results output
		// checked below.
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, true, false);
		openCase("serial case", "&TIME T_END=0.5 /\n&MISC TMPA=25.0 /\n");
		// start returns the thread the run goes through. Joining it with a 60 s limit and then
		// checking that it ended makes a hung run fail instead of block the test.
		Thread run = SimulationActions.getRunFDSAction().start(s_app);
		assertNotNull(run);
		run.join(60000);
		assertFalse(run.isAlive());
		assertFalse(FDSRunMonitor.isFDSRunning());

		// The title is the name of the input written for the run: the space in "serial case"
		// became an underscore.
		FDSRunMonitor m = monitor("serial_case.fds");
		assertNotNull("the run monitor", m);
		assertTrue(m.isShowing());
		String out = text(m);
		assertTrue(out, out.contains("Job ID string    : serial_case"));
		// With 20 steps reaching 0.50 s, the device file checked below holds 21 rows counting from
		// t = 0.
		assertTrue(out, out.contains(" Time Step:      20, Simulation Time:      0.50 s"));
		assertTrue(out, out.contains("STOP: FDS completed successfully (CHID: serial_case)"));
		assertNotNull("progress to the end time", find(m.getContentPane(), JLabel.class, "0.5s / 0.5s"));
		// the results follow the run in the same window
		assertTrue(out, out.contains("Smokeview (stand-in) reading " + new File(s_dir, "serial_case/serial_case.smv")));
		assertTrue(out, out.contains("A: 10 x 10 x 10 cells, x 0.00000 to 1.00000"));
		assertTrue(out, out.contains("serial_case_devc.csv: 21 rows, t = 0 to 0.5 s"));

		File dir = new File(s_dir, "serial_case");
		for (String f : new String[] { "serial_case.fds", "serial_case.out", "serial_case.smv", "serial_case_hrr.csv",
				"serial_case_devc.csv" })
			assertTrue(f, new File(dir, f).isFile());
		// The run dropdown keeps the last action started; the parallel test expects its own action
		// there after it runs.
		assertSame(SimulationActions.getRunFDSAction(), s_app.getFDSRunDropdown().getSelectedAction());
		dispose(m);
	}

	@Test
	public void runParallelStartsAProcessForEachMesh() throws Exception {
		// Smokeview is off, so the monitor holds only the run's output.
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
		openCase("parallel", "&TIME T_END=0.2 /\n");
		Thread run = SimulationActions.getRunParallelAction().start(s_app);
		run.join(60000);
		FDSRunMonitor m = monitor("parallel.fds");
		String out = text(m);
		assertTrue(out, out.contains("Number of MPI Processes:      2"));
		assertTrue(out, out.contains("STOP: FDS completed successfully (CHID: parallel)"));
		// Splitting on the phrase gives one more piece than the number of times it occurs. So 1
		// means a single header was written although the case has two meshes.
		assertEquals("only process 0 reports", 1, out.split("Job ID string").length - 1);
		assertEquals("2 header lines, 20 steps after the first", 23, Files.readAllLines(new File(s_dir, "parallel/parallel_hrr.csv").toPath()).size());
		assertSame(SimulationActions.getRunParallelAction(), s_app.getFDSRunDropdown().getSelectedAction());
		dispose(m);
	}

	@Test
	public void stopEndsTheRunAtTheNextStepAndKillAtOnce() throws Exception {
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
		// T_END 100 s with DT 0.05 s is 2000 steps, long enough that the run is still going when
		// Stop and Kill are pressed.
		openCase("long", "&TIME T_END=100.0, DT=0.05 /\n");

		Thread run = SimulationActions.getRunFDSAction().start(s_app);
		// Waits until the monitor exists and shows a time step, so the button is pressed on a run
		// that is under way.
		waitFor("the run started", () -> monitor("long.fds") != null && text(monitor("long.fds")).contains("Time Step:"));
		FDSRunMonitor m = monitor("long.fds");
		assertTrue(FDSRunMonitor.isFDSRunning());
		// Stop lets the run end itself: FDS prints its own stopped-by-user line, and the CHID's
		// .stop file is left in the run folder.
		SwingUtilities.invokeAndWait(() -> find(m.getContentPane(), JButton.class, "Stop").doClick());
		run.join(30000);
		assertFalse(run.isAlive());
		assertTrue(text(m), text(m).contains("STOP: FDS stopped by user (CHID: long)"));
		assertTrue("FDS's stop file", new File(s_dir, "long/long.stop").isFile());
		dispose(m);

		// a new run removes the stop file first
		run = SimulationActions.getRunFDSAction().start(s_app);
		waitFor("the second run started", () -> monitor("long.fds") != null && text(monitor("long.fds")).contains("Time Step:"));
		FDSRunMonitor m2 = monitor("long.fds");
		// Kill ends the process at once, so no STOP line is printed and the monitor reports the
		// SIGTERM instead.
		SwingUtilities.invokeAndWait(() -> find(m2.getContentPane(), JButton.class, "Kill").doClick());
		run.join(30000);
		assertFalse(run.isAlive());
		assertTrue(text(m2), text(m2).contains("process killed (SIGTERM)"));
		assertFalse(text(m2), text(m2).contains("STOP:"));
		assertFalse(FDSRunMonitor.isFDSRunning());
		dispose(m2);
	}

	@Test
	public void openResultsShowsTheLastRunInSmokeview() throws Exception {
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
		openCase("results", "&TIME T_END=0.1 /\n");
		// Run to its end first, so Open Results has a last run to show. Its monitor is then
		// disposed, leaving the results window as the only new one to find.
		SimulationActions.getRunFDSAction().start(s_app).join(60000);
		dispose(monitor("results.fds"));

		// Called with no event. Smokeview then runs in a monitor titled after the .smv file of the
		// last run.
		SwingUtilities.invokeAndWait(() -> SimulationActions.getOpenResultsAction().actionPerformed(null));
		waitFor("Smokeview has shown the results", () -> monitor("Results - results.smv") != null
				&& text(monitor("Results - results.smv")).contains("Time history files: 2"));
		FDSRunMonitor m = monitor("Results - results.smv");
		String out = text(m);
		assertTrue(out, out.contains("Starting Smokeview: " + PyroPrefs.getSmokeviewLocation()));
		assertTrue(out, out.contains("B: 5 x 5 x 5 cells, x 1.00000 to 2.00000, y 0.00000 to 1.00000, z 0.00000 to 1.00000 m"));
		// The results window closes by itself once the Smokeview program exits.
		waitFor("the results window closes with Smokeview", () -> !m.isShowing());
		dispose(m);
	}

	@Test
	public void timeHistoryShowsTheValuesOfARun() throws Exception {
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
		openCase("history", "&TIME T_END=1.0 /\n&MISC TMPA=25.0 /\n");
		SimulationActions.getRunFDSAction().start(s_app).join(60000);
		dispose(monitor("history.fds"));

		// The device file of the history run: a time column and a column for thermocouple T1.
		File csv = new File(s_dir, "history/history_devc.csv");
		TimeHistoryDlg[] dlg = new TimeHistoryDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = SimulationActions.showTimeHistory(s_app, csv));
		try {
			assertTrue(dlg[0].isShowing());
			JTable table = find(dlg[0].getContentPane(), JTable.class, null);
			assertEquals(2, table.getColumnCount());
			assertEquals("Time (s)", table.getColumnName(0));
			assertEquals("T1 (C)", table.getColumnName(1));
			// 21 rows: t = 0, then every 0.05 s up to 1.0 s, where T1 still reads the ambient 25 C
			// that MISC set.
			assertEquals(21, table.getRowCount());
			assertEquals(0.05, (Double) table.getValueAt(1, 0), 1e-9);
			assertEquals(1.0, (Double) table.getValueAt(20, 0), 1e-9);
			assertEquals(25.0, (Double) table.getValueAt(20, 1), 1e-9);

			// Refresh reads what the file holds now
			Files.write(csv.toPath(), "1.05,26.0\n".getBytes(StandardCharsets.US_ASCII),
					java.nio.file.StandardOpenOption.APPEND);
			// After Refresh, the appended line (1.05 s, 26.0) becomes row index 21 of 22.
			SwingUtilities.invokeAndWait(() -> find(dlg[0].getContentPane(), JButton.class, "Refresh").doClick());
			assertEquals(22, table.getRowCount());
			assertEquals(26.0, (Double) table.getValueAt(21, 1), 1e-9);
		} finally {
			// Goes through dispose, so the dialog also joins s_done, whatever the assertions did.
			dispose(dlg[0]);
		}
	}
}
