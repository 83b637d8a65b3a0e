/*
 * Runs four export menu actions end to end against one model that is built once for the class. The
 * class setup imports a two-mesh FDS case with one obstruction and saves it as house.psm in a
 * temporary folder. Each test calls export, which fires the action on the event thread, polls the
 * open windows for the file chooser it shows, approves a target file and waits for that file to
 * appear. The tests then parse what was written (plain text for the INI, JSON for the rest) and
 * check its values. Tests that add views or floors to the shared model remove them in a finally
 * block.
 */
package eltabex.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

/**
 * File > Export > Smokeview INI, Views, Floors and Results Geometry, each
 * through its menu action and the file chooser it opens.
 */
public class ExportTest {
	private static EltaBex s_app;
	private static File s_dir;

	/**
	 * Mesh A spans x 0..1 and mesh B spans x 1..3, so together they cover x 0..3, y 0..1 and z
	 * 0..2, which is the clip box the INI test expects.
	 */
	private static final String CASE = "&HEAD CHID='x' /\n"
			+ "&MESH ID='A', IJK=10,10,10, XB=0.0,1.0,0.0,1.0,0.0,1.0 /\n"
			+ "&MESH ID='B', IJK=10,10,10, XB=1.0,3.0,0.0,1.0,0.0,2.0 /\n"
			+ "&OBST ID='Block', XB=0.2,0.4,0.2,0.4,0.0,0.5 /\n&TAIL /\n";

	@BeforeClass
	public static void startApp() throws Exception {
		s_app = new EltaBex(false);
		s_dir = Files.createTempDirectory("export").toFile();
		File fds = new File(s_dir, "input.fds");
		Files.write(fds.toPath(), CASE.getBytes(StandardCharsets.US_ASCII));
		assertTrue(s_app.importFDSFile(fds));
		// Later tests expect the choosers to offer names and a run folder taken from this model
		// name, such as house.pyrofloors and the folder house.
		s_app.saveModel(new File(s_dir, "house.psm"));
	}

	@After
	public void closeDialogs() throws Exception {
		// Runs on the event thread and waits, so no dialog from this test is still showing when
		// the next test's export polls for a chooser.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
		});
	}

	/**
	 * Depth-first search that returns the first JFileChooser nested anywhere under the container,
	 * or null if there is none.
	 */
	private static JFileChooser findChooser(Container c) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof JFileChooser)
				return (JFileChooser) comp;
			if (comp instanceof Container) {
				JFileChooser fc = findChooser((Container) comp);
				if (fc != null)
					return fc;
			}
		}
		return null;
	}

	/**
	 * Performs the menu action and saves to the file in the chooser it opens.
	 *
	 * @return the file the chooser first offered
	 */
	private static File export(guiAction action, File target) throws Exception {
		// invokeLater rather than invokeAndWait, because the action shows a modal chooser that
		// blocks until it is closed; waiting on it here would hang the test thread.
		SwingUtilities.invokeLater(() -> action.actionPerformed(null));
		JFileChooser chooser = null;
		// Polls for at most 200 × 50 ms, about ten seconds, for the chooser to show.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && findChooser((JDialog) w) != null)
					chooser = findChooser((JDialog) w);
		}
		assertNotNull("the action asks where to save", chooser);
		final JFileChooser fc = chooser;
		// A one-element array carries the offered file out of the lambda, because captured locals
		// must be effectively final.
		File[] offered = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			// The offered file is read before setSelectedFile replaces it.
			offered[0] = fc.getSelectedFile();
			fc.setSelectedFile(target);
			// Approving closes the modal chooser, so the action resumes and writes the file.
			fc.approveSelection();
		});
		// The file can appear only after approval, so the test waits up to about ten more seconds.
		for (int i = 0; i < 200 && !target.isFile(); i++)
			Thread.sleep(50);
		// An empty task on the event thread returns only after every task queued before it has
		// run, so anything the action queued after writing has finished.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(target + " written", target.isFile());
		return offered[0];
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void smokeviewINIClipsToTheMeshesOfTheRun() throws Exception {
		File runDir = new File(s_dir, "house");
		runDir.mkdirs();
		File ini = new File(runDir, "house.ini");
		File offered = export(SimulationActions.getExportSmokeINIAction(), ini);
		assertEquals("the run's folder is offered", ini.getAbsoluteFile(), offered.getAbsoluteFile());
		assertEquals("SHOWCADANDGRID\n 0\nSHOWBLOCKS\n 1\nXYZCLIP\n 0\n" //
				+ " 0 0.000000 0 3.000000\n 0 0.000000 0 1.000000\n 0 0.000000 0 2.000000\n", read(ini));

		// with the Smokeview file of a run beside it, its meshes are taken
		Files.write(new File(runDir, "house.smv").toPath(), ("CHID\n house\n\nGRID A\n 10 10 10 0\nPDIM\n"
				+ " -1.0 4.0 0.0 1.0 0.0 2.5 0.0 0.0 0.0\nGRID B\n 5 5 5 0\nPDIM\n 4.0 5.0 0.0 1.0 0.0 1.0 0 0 0\n")
				.getBytes(StandardCharsets.US_ASCII));
		// Deleting the old INI matters because export waits for the target to exist; without this,
		// the wait would end at once on the earlier file.
		ini.delete();
		export(SimulationActions.getExportSmokeINIAction(), ini);
		// The two PDIM boxes span x -1..4 and 4..5, y 0..1 and 0..1, and z 0..2.5 and 0..1; their
		// union (-1..5, 0..1, 0..2.5) replaces the model's meshes in XYZCLIP.
		assertTrue(read(ini), read(ini).endsWith(
				"XYZCLIP\n 0\n 0 -1.000000 0 5.000000\n 0 0.000000 0 1.000000\n 0 0.000000 0 2.500000\n"));
	}

	@Test
	public void viewsAreWrittenWithTheirCameraAndSectionBox() throws Exception {
		PyroMod mod = s_app.getMediator();
		View view = new View("Front");
		// Location (1,-5,1), up (0,0,1), field of view 0.5 and far 100 are the values read back
		// from the JSON below.
		view.set(View.PROP_CAMERA, new CameraState(new CameraRecord(new Point3d(1, -5, 1), new Point3d(1, 0, 1),
				new Vector3d(0, 0, 1), 1.0, new Point2d(0, 0), 0.1, 100, new PerspectiveCamera.FrustumRecord(0.5))));
		view.set(View.PROP_SECTION_BOX, new SectionBox(new AABoxGeom(new AABox(0, 0, 0, 2, 1, 1))));
		mod.getViews().add(view);
		// This view has neither a camera nor a section box, so the export must omit it; the file
		// should hold one view.
		mod.getViews().add(new View("Nothing saved"));
		try {
			File f = new File(s_dir, "house.views");
			export(SimulationActions.getExportViewsAction(), f);
			JSONArray views = (JSONArray) JSONValue.parse(read(f));
			assertEquals("a view with neither camera nor section box is left out", 1, views.size());
			JSONObject v = (JSONObject) views.get(0);
			assertEquals("camera_view", v.get("type"));
			assertEquals("Front", v.get("name"));
			JSONObject state = (JSONObject) v.get("state");
			assertEquals(JSONValue.parse("[1.0,-5.0,1.0]"), state.get("loc"));
			assertEquals(JSONValue.parse("[0.0,0.0,1.0]"), state.get("up"));
			assertEquals(0.5, (Double) state.get("fov"), 0);
			assertEquals(100.0, (Double) state.get("far"), 0);
			List<?> planes = (JSONArray) v.get("sectionBox");
			assertEquals("a plane for each side of the box", 6, planes.size());
		} finally {
			// Restores the shared model so the other tests do not see these views.
			mod.getViews().removeAll(mod.getViews().getChildren());
		}
	}

	@Test
	public void floorsAreWrittenWithTheirLevels() throws Exception {
		PyroMod mod = s_app.getMediator();
		// Elevation 0, slab 0.2 and wall 2.8 come back as JSON doubles, and Color.RED comes back
		// as the RGBA list [1,0,0,1].
		Floor floor = new Floor("Ground", SIUS.newud(0.0, 0), SIUS.newud(0.2, 0), SIUS.newud(2.8, 0), Color.RED);
		mod.getFloorManager().add(floor);
		try {
			File f = new File(s_dir, "house.pyrofloors");
			File offered = export(SimulationActions.getExportFloorsAction(), f);
			assertEquals("house.pyrofloors", offered.getName());
			JSONObject json = (JSONObject) JSONValue.parse(read(f));
			// json-simple parses whole numbers as Long, hence 0L.
			assertEquals(0L, json.get("version"));
			JSONArray floors = (JSONArray) json.get("floors");
			assertEquals(1, floors.size());
			JSONObject fl = (JSONObject) floors.get(0);
			assertEquals("Ground", fl.get("name"));
			assertEquals(0.0, (Double) fl.get("elevation"), 1e-12);
			assertEquals(0.2, (Double) fl.get("slabThickness"), 1e-12);
			assertEquals(2.8, (Double) fl.get("wallHeight"), 1e-12);
			assertEquals(JSONValue.parse("[1.0,0.0,0.0,1.0]"), fl.get("color"));
		} finally {
			mod.getFloorManager().remove(floor);
		}
	}

	@Test
	public void resultsGeometryHoldsTheObstructionsAndMeshes() throws Exception {
		File f = new File(s_dir, "house.pyrogeom");
		export(SimulationActions.getExportGeometryAction(), f);
		JSONObject json = (JSONObject) JSONValue.parse(read(f));
		assertEquals("pyrogeom", json.get("format"));
		JSONArray objects = (JSONArray) json.get("objects");
		JSONObject block = null;
		int meshes = 0;
		// Scans every exported object, picking out the obstruction by name and counting the
		// objects named after the two meshes.
		for (Object o : objects) {
			JSONObject obj = (JSONObject) o;
			if ("Block".equals(obj.get("name")))
				block = obj;
			if ("A".equals(obj.get("name")) || "B".equals(obj.get("name")))
				meshes++;
		}
		assertNotNull(objects.toString(), block);
		assertEquals("GENERIC", block.get("type"));
		assertEquals("a box: six faces", 6, ((JSONArray) block.get("faces")).size());
		assertEquals("the boundaries of the meshes", 2, meshes);
	}
}
