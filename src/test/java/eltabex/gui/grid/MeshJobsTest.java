/*
 * Runs the mesh jobs through their dialogs and actions, then checks the resulting Grid objects and
 * the exported MESH records. Before every test, a new model is created on the event thread. Meshes
 * are added directly to the grid manager. A test either builds a dialog and validates it on the
 * event thread, or fires a MeshActions action while a Timer from answerWithOk or closeWarning
 * answers the dialog it opens. Cell sizes are compared in metres, and undo checks that each job
 * can be taken back.
 */
package eltabex.gui.grid;

import static eltabex.gui.ManagerDlgTesting.answerWithOk;
import static eltabex.gui.ManagerDlgTesting.component;
import static eltabex.gui.ManagerDlgTesting.export;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.SI;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Model > Edit Meshes, Split Meshes, Refine Meshes and Merge Meshes on the
 * open model's selected meshes, through the dialogs' own save paths.
 */
public class MeshJobsTest {
	private static EltaBex s_app;
	private PyroMod d_mod;

	@BeforeClass
	public static void openMainFrame() {
		s_app = new EltaBex(false);
		s_app.showMainFrame();
	}

	@AfterClass
	public static void closeMainFrame() {
		s_app.getMainFrame().dispose();
	}

	@Before
	public void newModel() throws Exception {
		// Starts each test from a new empty model and keeps its mediator in d_mod.
		onEdt(() -> s_app.newModel());
		d_mod = s_app.getMediator();
	}

	private Grid addMesh(String name, double x0, double x1, double y1, int nx) {
		// The mesh runs from (x0, 0, 0) to (x1, y1, 1) m, with nx cells along X and 10 along Y and
		// Z. For example, addMesh("Room", 0, 1, 1, 10) gives 0.1 m cells in every direction.
		Grid grid = new Grid(name, new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, y1, 1, SI.METER), nx,
				10, 10);
		d_mod.getGridManager().add(grid);
		return grid;
	}

	private static double[] sizes(UnitDouble[] divs) {
		// Converts each division to metres, keeping their order.
		double[] ret = new double[divs.length];
		for (int i = 0; i < divs.length; i++)
			ret[i] = divs[i].getValue(SI.METER);
		return ret;
	}

	private static void assertCells(double size, int count, UnitDouble[] divs) {
		// Checks both the number of cells and that every cell has the same size.
		assertEquals(count, divs.length);
		for (double s : sizes(divs))
			assertEquals(size, s, 1e-9);
	}

	@Test
	public void editMeshesSavesMeshmakerCells() throws Exception {
		Grid room = addMesh("Room", 0, 1, 1, 10);
		onEdt(() -> {
			GridManagerDlg dlg = new GridManagerDlg(s_app.getMainFrame());
			dlg.init(d_mod.getGridManager(), room);
			// The always-true predicate returns the first GridPanel found.
			GridPanel panel = component(dlg.getDialogPane(), GridPanel.class, p -> true);
			ValueField<UnitDouble> maxX = field(panel, "d_maxX");
			maxX.setValue(new UnitDouble(2, SI.METER));
			// Chooses the second grid creator, which is the MeshmakerGridCreator read from
			// d_creators[1].
			panel.setSelection(1);
			MeshmakerGridCreator mm = (MeshmakerGridCreator) ((GridCreator[]) field(panel, "d_creators"))[1];
			// Each row gives an axis, a cell count and a cell size. The X rows give 10 × 0.1 + 20
			// × 0.05 = 2 m, matching the new max X. Y gives 10 × 0.1 = 1 m and Z gives 5 × 0.2 = 1
			// m.
			mm.clearTable();
			DefaultTableModel rows = (DefaultTableModel) mm.d_table.getModel();
			rows.addRow(new Object[] { "X", 10, 0.1 });
			rows.addRow(new Object[] { "X", 20, 0.05 });
			rows.addRow(new Object[] { "Y", 10, 0.1 });
			rows.addRow(new Object[] { "Z", 5, 0.2 });
			assertTrue(dlg.validateData(false, false)); // what OK and Apply call
			dlg.dispose();
		});
		assertEquals(2, room.getMaxPoint().x(SI.METER), 1e-9);
		double[] x = sizes(room.getXDivisions());
		// 30 X cells: indices 0 to 9 are 0.1 m and 10 to 29 are 0.05 m. Checking indices 9 and 10
		// checks the boundary between the two runs.
		assertEquals(30, x.length);
		assertEquals(0.1, x[9], 1e-9);
		assertEquals(0.05, x[10], 1e-9);
		assertCells(0.2, 5, room.getZDivisions());
		String fds = export(s_app);
		// IJK is the count of cells per axis, 30, 10 and 5. XB is written in scientific notation.
		assertTrue(fds, fds.contains("&MESH ID='Room', IJK=30,10,5, XB=0.0000000E000,2.0000000E000,"));

		// One undo restores the original ten X cells of 0.1 m.
		s_app.getMediator().getTaskManager().undo();
		assertCells(0.1, 10, room.getXDivisions());
	}

	@Test
	public void splitMeshesKeepsBoundsAndCellSizes() throws Exception {
		Grid room = addMesh("Room", 0, 1, 1, 10);
		d_mod.getSelectionModel().setSelection(Arrays.asList(room));
		// The answer is scheduled before the action runs and stopped after it returns.
		Timer answer = answerWithOk("Split Meshes", dlg -> {
			component(dlg.getDialogPane(), JComboBox.class, c -> true).setSelectedItem(Geometry.Axis.X);
			ValueField<UnitDouble> pos = component(dlg.getDialogPane(), ValueField.class, f -> true);
			pos.setValue(new UnitDouble(0.42, SI.METER)); // the nearest cell boundary is 0.4
		});
		// With 0.1 m cells, 0.42 lies between the boundaries at 0.4 and 0.5. The split snaps to
		// 0.4, which leaves 4 cells in the first part and 6 in the second.
		onEdt(() -> MeshActions.getSplitAction().actionPerformed(null));
		answer.stop();

		List<Grid> meshes = d_mod.getGridManager().flatten();
		assertEquals(2, meshes.size());
		// The two parts sit under a GridList named after the original mesh, and the first part is
		// named Room-a.
		GridList group = (GridList) meshes.get(0).getParent();
		assertEquals("Room", group.getName());
		assertEquals("Room-a", meshes.get(0).getName());
		assertEquals(0.4, meshes.get(0).getMaxPoint().x(SI.METER), 1e-9);
		assertEquals(0.4, meshes.get(1).getMinPoint().x(SI.METER), 1e-9);
		assertCells(0.1, 4, meshes.get(0).getXDivisions());
		assertCells(0.1, 6, meshes.get(1).getXDivisions());
		for (Grid g : meshes)
			assertCells(0.1, 10, g.getYDivisions());
		// Together, the two parts cover exactly the original bounds.
		AABox all = meshes.get(0).getBounds();
		all.add(meshes.get(1).getBounds());
		assertEquals(room.getBounds().getMin(), all.getMin());
		assertEquals(room.getBounds().getMax(), all.getMax());
		// The split leaves the new group as the only selection.
		assertEquals(Arrays.asList(group), Arrays.asList(d_mod.getSelectionModel().getSelection().toArray()));
	}

	@Test
	public void refineMeshesKeepsBoundsAndHalvesCells() throws Exception {
		Grid room = addMesh("Room", 0, 1, 1, 10);
		// Other is not selected, and its cells must stay unchanged.
		Grid other = addMesh("Other", 5, 6, 1, 10);
		d_mod.getSelectionModel().setSelection(Arrays.asList(room));
		// The callback is empty, so OK is pressed with the dialog's own defaults.
		Timer answer = answerWithOk("Refine Meshes", dlg -> {
		}); // refine, factor 2
		onEdt(() -> MeshActions.getRefineAction().actionPerformed(null));
		answer.stop();

		assertEquals(new javax.vecmath.Point3d(0, 0, 0), room.getBounds().getMin());
		assertEquals(new javax.vecmath.Point3d(1, 1, 1), room.getBounds().getMax());
		// Factor 2 halves 0.1 m cells to 0.05 m and doubles the count from 10 to 20, while the
		// bounds stay 0 to 1 m.
		assertCells(0.05, 20, room.getXDivisions());
		assertCells(0.05, 20, room.getZDivisions());
		assertCells(0.1, 10, other.getXDivisions());
		assertTrue(export(s_app).contains("&MESH ID='Room', IJK=20,20,20"));
	}

	@Test
	public void refineKeepsStretchedCellsAndCoarsenEvensThem() {
		// The X cells are stretched, 0.5, 0.25 and 0.25 m, summing to 1 m. The Y and Z cells are
		// even thirds.
		Grid g = new Grid("G", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER),
				new UnitDouble[] { new UnitDouble(0.5, SI.METER), new UnitDouble(0.25, SI.METER),
						new UnitDouble(0.25, SI.METER) },
				g3(), g3());
		// Refining by 2 splits every cell in two: 0.5 becomes 0.25 and 0.25, and each 0.25 becomes
		// 0.125 and 0.125. That gives six cells, and max X stays exactly 1.
		g.taskRefine(2).run();
		assertEquals(Arrays.toString(new double[] { 0.25, 0.25, 0.125, 0.125, 0.125, 0.125 }),
				Arrays.toString(sizes(g.getXDivisions())));
		assertEquals(1, g.getMaxPoint().x(SI.METER), 0);
		// A factor of 0.5 turns the six cells into three even cells of 1/3 m rather than keeping
		// the stretch. Max X is still exactly 1.
		g.taskRefine(0.5).run();
		assertCells(1.0 / 3, 3, g.getXDivisions());
		assertEquals(1, g.getMaxPoint().x(SI.METER), 0);
	}

	private static UnitDouble[] g3() {
		// One UnitDouble object fills all three entries.
		UnitDouble c = new UnitDouble(1.0 / 3, SI.METER);
		return new UnitDouble[] { c, c, c };
	}

	@Test
	public void mergeMeshesJoinsAdjacentMeshes() throws Exception {
		// A spans 0 to 1 m with 0.1 m cells, and B spans 1 to 3 m with 0.2 m cells. They meet at x
		// = 1.
		Grid a = addMesh("A", 0, 1, 1, 10);
		Grid b = addMesh("B", 1, 3, 1, 10);
		// B is selected first, yet the merged mesh is named after A.
		d_mod.getSelectionModel().setSelection(Arrays.asList(b, a));
		onEdt(() -> {
			// updateActions runs first, so that isEnabled reflects the current selection.
			MeshActions.updateActions();
			assertTrue(MeshActions.getMergeAction().isEnabled());
			MeshActions.getMergeAction().actionPerformed(null);
		});
		List<Grid> meshes = d_mod.getGridManager().flatten();
		assertEquals(1, meshes.size());
		Grid merged = meshes.get(0);
		assertEquals("A-merged", merged.getName());
		assertEquals(0, merged.getMinPoint().x(SI.METER), 1e-9);
		assertEquals(3, merged.getMaxPoint().x(SI.METER), 1e-9);
		double[] x = sizes(merged.getXDivisions());
		// The merged X cells keep both sizes: the first is 0.1 m from A and the last is 0.2 m from
		// B.
		assertEquals(20, x.length);
		assertEquals(0.1, x[0], 1e-9);
		assertEquals(0.2, x[19], 1e-9);
		assertCells(0.1, 10, merged.getYDivisions());

		d_mod.getTaskManager().undo();
		// Undo restores both original meshes in their original order.
		assertEquals(Arrays.asList(a, b), d_mod.getGridManager().flatten());
	}

	/** Closes the next warning of the title, keeping its message. */
	private static Timer closeWarning(String title, String[] message) {
		// Checks every 50 ms for a showing JDialog with this title. At the first one found, the
		// timer stops itself, stores the option pane's message in message[0] and disposes the
		// dialog. An array is used because the lambda cannot assign to a local. The caller also
		// stops the timer, in case no dialog appears.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					timer.stop();
					JOptionPane pane = component(((JDialog) w).getContentPane(), JOptionPane.class, p -> true);
					message[0] = String.valueOf(pane.getMessage());
					w.dispose();
					return;
				}
			}
		});
		timer.start();
		return timer;
	}

	@Test
	public void mergeRefusesMeshesThatDoNotAlign() throws Exception {
		Grid a = addMesh("A", 0, 1, 1, 10);
		// B's Y extent of 2 m does not match A's 1 m, so the two meshes do not align.
		Grid b = addMesh("B", 1, 2, 2, 10); // wider along y too
		Grid c = addMesh("C", 3, 4, 1, 10); // a gap between A and C
		String[] message = new String[1];
		for (List<Grid> sel : Arrays.asList(Arrays.asList(a, b), Arrays.asList(a, c))) {
			d_mod.getSelectionModel().setSelection(sel);
			// The message is cleared for each pair, so the first pair's message cannot satisfy the
			// second.
			message[0] = null;
			Timer closer = closeWarning("Error", message);
			onEdt(() -> MeshActions.getMergeAction().actionPerformed(null));
			closer.stop();
			assertTrue(message[0], message[0].startsWith("Unable to merge meshes."));
			// After each refusal, all three meshes are still there, in their original order.
			assertEquals(Arrays.asList(a, b, c), d_mod.getGridManager().flatten());
		}
		// After the loop, the message is the one for A and C, which names adjacency.
		assertTrue(message[0].contains("adjacent"));
	}
}
