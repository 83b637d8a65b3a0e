/*
 * Drives FDS import and export through one shared EltaBex with its main frame shown, doing GUI
 * work on the Swing event thread. Inputs are written to temporary .fds files and imported as the
 * menu does, and the exported text is searched with substrings or regular expressions. Errors and
 * warnings are read out of the dialogs they open: a timer or an event-thread sweep finds the
 * showing window, reads its content and disposes it, so the blocked test thread can go on. Some
 * tests call FDS.newParser directly on a fresh PyroMod to see the exception without touching the
 * app's model.
 */
package eltabex.io.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.ManagerDlgTesting;
import eltabex.gui.actions.Actions;
import eltabex.recordview.RecordView;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * File > Import > FDS File, File > Export > FDS File and the record view of
 * the main frame, behind the licence check.
 */
public class ImportExportTest {
	/**
	 * Shared across tests, and its mediator changes with each import or new model, so tests fetch
	 * it after the step that sets it.
	 */
	private static EltaBex s_app;

	@BeforeClass
	public static void openMainFrame() {
		s_app = new EltaBex(false);
		// The record view and the dialog-driven tests need the frame on screen.
		s_app.showMainFrame();
	}

	@AfterClass
	public static void closeMainFrame() {
		s_app.getMainFrame().dispose();
	}

	private static File write(String name, String text) throws IOException {
		File f = File.createTempFile(name, ".fds");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** File > Import > FDS File, as the menu does it. */
	private static boolean importOnEventThread(File f) throws Exception {
		// A one-element array carries the result out of the lambda, which cannot assign a local
		// variable.
		boolean[] read = new boolean[1];
		// invokeAndWait blocks until the import has finished, including any modal dialog it opens.
		SwingUtilities.invokeAndWait(() -> read[0] = s_app.importFDSFile(f));
		return read[0];
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void importThenExportKeepsObjectsAndUnknownRecords() throws Exception {
		File in = write("import", "&HEAD CHID='cab' /\n&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
				+ "&OBST ID='Box', XB=0.1,0.2,0.3,0.4,0.5,0.6, SURF_ID='INERT', BULK_DENSITY=10. /\n"
				+ "&FOO BAR=1 /\n&TAIL /\n");
		assertTrue(importOnEventThread(in));
		PyroMod model = s_app.getMediator();
		assertEquals(1, model.getObstructions().flatten().size());
		// The unknown FOO record is kept verbatim as unprocessed text and must come out again on
		// export.
		assertTrue(model.getUnprocessedRecords().contains("&FOO BAR=1 /"));

		File out = File.createTempFile("export", ".fds");
		out.deleteOnExit();
		s_app.exportFDSFile(out);
		String text = read(out);
		assertTrue(text, text.contains("&OBST ID='Box'"));
		assertTrue(text, text.contains("BULK_DENSITY"));
		assertTrue(text, text.contains("&FOO BAR=1 /"));
	}

	@Test
	public void malformedInputReportsItsLineAndKeepsTheModel() throws Exception {
		PyroMod before = s_app.getMediator();
		File bad = write("bad", "&HEAD CHID='bad' /\n&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
				+ "&OBST ID='Bad', XB=0.1,0.2,oops /\n&TAIL /\n");
		try {
			// Parsing into a fresh PyroMod exposes the exception itself and leaves the app's model
			// alone.
			FDS.newParser(6).parseFile(bad.getPath(), new PyroMod(true));
			fail("a bad value must stop the import");
		} catch (FDSParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Line Number: 3"));
			assertTrue(e.getMessage(), e.getMessage().contains("XB"));
		}
		String[] shown = new String[1];
		// The import reports its error in a modal dialog, whose own event loop keeps dispatching
		// events. This timer therefore fires every 100 ms on the event thread, copies the message
		// of the showing option pane and disposes the dialog, which lets invokeAndWait return.
		javax.swing.Timer closer = new javax.swing.Timer(100, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					// Expects the option pane to be the first component of the dialog's content
					// pane.
					javax.swing.JOptionPane pane = (javax.swing.JOptionPane) ((javax.swing.JDialog) w).getContentPane()
							.getComponent(0);
					shown[0] = String.valueOf(pane.getMessage());
					w.dispose();
				}
		});
		closer.start();
		try {
			assertFalse(importOnEventThread(bad));
		} finally {
			// Stopped in finally so that it cannot close dialogs opened by later tests.
			closer.stop();
		}
		assertTrue(shown[0], shown[0].contains("Line Number: 3"));
		// A failed import leaves the same mediator in place.
		assertTrue(before == s_app.getMediator());

		File unknownSurf = write("nosurf", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
				+ "&OBST XB=0.1,0.2,0.3,0.4,0.5,0.6, SURF_ID='NOPE' /\n");
		try {
			FDS.newParser(6).parseFile(unknownSurf.getPath(), new PyroMod(true));
			fail("an unknown surface must stop the import");
		} catch (FDSParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NOPE"));
		}
	}

	/** Controls that part from one input and join again make no cycle: the device keeps its input. */
	@Test
	public void controlsThatReconvergeAreNoCycle() throws Exception {
		// T1 feeds S, S feeds both A and B, and C joins A and B again. This forms a diamond rather
		// than a loop, so V must keep NO_UPDATE_CTRL_ID='C'.
		File in = write("controls", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
				+ "&DEVC ID='T1', XYZ=0.5,0.5,0.5, QUANTITY='TEMPERATURE', SETPOINT=50 /\n"
				+ "&CTRL ID='S', FUNCTION_TYPE='ANY', INPUT_ID='T1' /\n"
				+ "&CTRL ID='A', FUNCTION_TYPE='ANY', INPUT_ID='S' /\n"
				+ "&CTRL ID='B', FUNCTION_TYPE='ANY', INPUT_ID='S' /\n"
				+ "&CTRL ID='C', FUNCTION_TYPE='ALL', INPUT_ID='A','B' /\n"
				+ "&DEVC ID='V', XYZ=0.2,0.2,0.2, QUANTITY='VELOCITY', NO_UPDATE_CTRL_ID='C' /\n");
		assertTrue(importOnEventThread(in));
		File out = File.createTempFile("controls", ".fds");
		out.deleteOnExit();
		s_app.exportFDSFile(out);
		String text = read(out);
		// The [^/]* part keeps the match inside the one DEVC record, which ends at its slash.
		assertTrue(text, Pattern.compile("&DEVC ID='V'[^/]*NO_UPDATE_CTRL_ID='C'").matcher(text).find());
	}

	/**
	 * An HVAC node refused on import is shown in the warnings and kept as the user's record, not
	 * as the node of its duct.
	 */
	@Test
	public void aRefusedHvacNodeIsLeftOutOfItsDuct() throws Exception {
		// N1 sits on the third line and ties an ambient node to vent V, and it is the node
		// expected to be refused. N2 is placed by XYZ.
		File in = write("hvac", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
				+ "&VENT ID='V', SURF_ID='HVAC', XB=0.4,0.6,0.4,0.6,0,0 /\n"
				+ "&HVAC ID='N1', TYPE_ID='NODE', VENT_ID='V', AMBIENT=.TRUE., DUCT_ID='D1' /\n"
				+ "&HVAC ID='N2', TYPE_ID='NODE', XYZ=0.5,0.5,0.8, AMBIENT=.TRUE., DUCT_ID='D1' /\n"
				+ "&HVAC ID='D1', TYPE_ID='DUCT', NODE_ID='N1','N2', DIAMETER=0.1 /\n");
		assertTrue(importOnEventThread(in));
		List<String> warned = new ArrayList<String>();
		// The warnings dialog is read on the event thread. Each row joins column 0 and column 2,
		// which for N1 should give the text checked below.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WarningDlg && w.isShowing()) {
					TableModel rows = ManagerDlgTesting.find((WarningDlg<?>) w, JTable.class).get(0).getModel();
					for (int r = 0; r < rows.getRowCount(); r++)
						warned.add(rows.getValueAt(r, 0) + " " + rows.getValueAt(r, 2));
					w.dispose();
				}
		});
		assertTrue(warned.toString(), warned.toString().contains("3 Invalid HVAC NODE"));
		File out = File.createTempFile("hvac", ".fds");
		out.deleteOnExit();
		s_app.exportFDSFile(out);
		// Only the text from the EltaBex-generated marker onward is checked, because N1's record,
		// kept as the user's, may appear before it.
		String text = read(out), generated = text.substring(text.indexOf("EltaBex-generated"));
		assertFalse(text, generated.contains("'N1'"));
		// The duct D1 is still written, with N2 as its node.
		assertTrue(text, generated.contains("NODE_ID='N2'"));
	}

	@Test
	public void recordViewShowsAnObjectAddedToTheModel() throws Exception {
		SwingUtilities.invokeAndWait(() -> s_app.newModel());
		PyroMod model = s_app.getMediator();
		RecordView view = s_app.getRecordView();
		// A new model starts with no obstruction records in the view.
		assertFalse(records(view).contains("&OBST"));

		Surface inert = model.getSurfaceMgr().get(PredefSurf.INERT);
		// The obstruction is added on the event thread, as a GUI edit would be, and the view must
		// then show it with no other step.
		SwingUtilities.invokeAndWait(() -> model.getObstructions().add(new Obstruction("Added",
				GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0)),
				new Surface[] { inert })));
		String shown = records(view);
		assertTrue(shown, shown.contains("&OBST ID='Added'"));
	}

	@Test
	public void stretchedMeshExportsTrnxAndReadsBack() throws Exception {
		SwingUtilities.invokeAndWait(() -> s_app.newModel());
		UnitDouble h = new UnitDouble(0.5, SI.METER), q = new UnitDouble(0.25, SI.METER);
		// X is split into cells of 0.5, 0.25 and 0.25 m, so its lines lie at 0, 0.5, 0.75 and 1. Y
		// and Z each have two even 0.5 m cells, so only X is stretched.
		Grid grid = new Grid("S", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER),
				new UnitDouble[] { h, q, q }, new UnitDouble[] { h, h }, new UnitDouble[] { h, h });
		SwingUtilities.invokeAndWait(() -> s_app.getMediator().getGridManager().add(grid));
		File out = File.createTempFile("stretched", ".fds");
		out.deleteOnExit();
		s_app.exportFDSFile(out);
		String text = read(out);
		// boundaries 1/3, 2/3 of the even mesh are at 0.5, 0.75
		Matcher m = Pattern.compile("&TRNX CC=([^,]+), PC=([^,]+), MESH_NUMBER=1 ?/").matcher(text);
		double[][] expected = { { 1 / 3.0, 0.5 }, { 2 / 3.0, 0.75 } };
		for (double[] pair : expected) {
			assertTrue(text, m.find());
			assertEquals(pair[0], Double.parseDouble(m.group(1)), 1e-6);
			assertEquals(pair[1], Double.parseDouble(m.group(2)), 1e-6);
		}
		// Exactly two TRNX points are expected, and none at all for the even Y and Z directions.
		assertFalse(text, m.find() || text.contains("&TRNY") || text.contains("&TRNZ"));

		PyroMod back = new PyroMod(true);
		FDS.newParser(6).parseFile(out.getPath(), back);
		UnitDouble[] lines = back.getGridManager().flatten().get(0).getXLinePositions();
		double[] want = { 0, 0.5, 0.75, 1 };
		assertEquals(want.length, lines.length);
		for (int i = 0; i < want.length; i++)
			assertEquals(want[i], lines[i].getValue(SI.METER), 1e-6);
		assertEquals(2, back.getGridManager().flatten().get(0).getYDivisions().length);
		String kept = back.getUnprocessedRecords();
		// The parser must consume the TRNX records instead of leaving them among the unprocessed
		// records, and a null string counts as none.
		assertFalse(kept, kept != null && kept.contains("TRN"));
	}

	/** The records the view shows, once it has drawn itself (on the event thread, as Swing wants). */
	/**
	 * File > Export > FDS File with a name typed without its extension, in a
	 * folder whose name holds a dot: the file gets ".fds"; so does the name a
	 * save dialog with the filter chosen approves.
	 */
	@Test
	public void aNameTypedWithoutExtensionGetsIt() throws Exception {
		// The prefix puts a dot in the folder name, and that dot must not be taken for the
		// extension of the typed name.
		File dir = Files.createTempDirectory("run.v1").toFile();
		dir.deleteOnExit();
		// The export action opens a modal save chooser. This timer, running from the chooser's
		// event loop, types plain into it and approves it.
		javax.swing.Timer typer = new javax.swing.Timer(100, e -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					guiFileChooser chooser = (guiFileChooser) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
					chooser.setSelectedFile(new File(dir, "plain"));
					chooser.approveSelection();
				}
		});
		typer.start();
		try {
			SwingUtilities.invokeAndWait(() -> Actions.getExportFDSAction().actionPerformed(null));
		} finally {
			typer.stop();
		}
		// delete() also empties the folder, since deleteOnExit removes a directory only when it is
		// empty.
		assertTrue(new File(dir, "plain.fds").delete());
		assertFalse(new File(dir, "plain").exists());

		guiFileChooser chooser = new guiFileChooser("fds", "FDS Input Files");
		// Chooses the filter at index 1 and approves plain in a save dialog without ever showing
		// it, so the chooser itself must add the .fds extension.
		chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setSelectedFile(new File(dir, "plain"));
		chooser.approveSelection();
		assertEquals("plain.fds", chooser.getSelectedFile().getName());
	}

	private static String records(RecordView view) throws Exception {
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			// A 400 x 300 off-screen image supplies the Graphics, so the view paints without
			// needing a visible window.
			view.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
			JTextPane pane = view.getModelRecords();
			text[0] = pane.getText();
		});
		return text[0];
	}
}
