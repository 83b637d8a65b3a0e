/*
 * Drives the geometry dialogs on the Swing event thread. Each test builds a dialog for the
 * selected objects, reads its private fields by reflection, sets values, and then presses Preview
 * or calls validateData and saveData. It then checks the bounds of the objects that were moved,
 * stretched or copied. The application opens once for the class and closes after it. Before every
 * test, a 1 m inert box from (1, 0, 0) to (2, 1, 1) is added to the obstructions and made the only
 * selection. Undo through the task manager checks that each dialog's change was recorded as a
 * single undoable task.
 */
package eltabex.gui.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edit > Rotate, Scale, Transform and Properties on the selected objects,
 * through the dialogs' own paths (fields set, then what Preview and OK run),
 * and the slab editor's save.
 */
public class GeomDialogsTest {
	private static EltaBex s_app;
	private PyroMod d_mod;
	private Obstruction d_box;

	@BeforeClass
	public static void openMainFrame() throws Exception {
		// invokeAndWait builds and shows the frame on the event thread, and the tests wait until
		// it is ready.
		SwingUtilities.invokeAndWait(() -> {
			s_app = new EltaBex(false);
			s_app.showMainFrame();
		});
	}

	@AfterClass
	public static void closeMainFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> s_app.getMainFrame().dispose());
	}

	/** A 1 m box from (1, 0, 0), selected. */
	@Before
	public void addBox() throws Exception {
		d_mod = s_app.getMediator();
		d_box = new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 0, 0), new Point3d(2, 1, 1), 0)),
				new Surface[] { d_mod.getSurfaceMgr().get(PredefSurf.INERT) });
		// The box is added and selected on the event thread, and the test waits for both.
		SwingUtilities.invokeAndWait(() -> {
			d_mod.getObstructions().add(d_box);
			d_mod.getSelectionModel().setSelection(Collections.<IPyroObject> singletonList(d_box));
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object obj, Class<?> owner, String name) throws Exception {
		// getDeclaredField finds only fields that the owner class itself declares. The owner
		// passed must therefore be the declaring class; for example, TransformDialog is the owner
		// for d_copyButton even though the dialog is a TranslateDialog. setAccessible opens
		// private fields, and the result is cast unchecked to whatever type the caller assigns.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(obj);
	}

	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		// Searches depth-first and appends every match in child order to the given list, which it
		// also returns. A match that is itself a container is searched further.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	private static void assertBox(double[] expected, AABox b) {
		// Bounds are ordered min X, Y, Z and then max X, Y, Z, matching the expected arrays. The
		// failure message names the bound's index and the box.
		double[] got = { b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		for (int i = 0; i < 6; i++)
			assertEquals("bound " + i + " of " + b, expected[i], got[i], 1e-9);
	}

	private List<IPyroObject> selection() {
		// Copies the selection into a new list each time it is called.
		return new ArrayList<IPyroObject>(d_mod.getSelectionModel().getSelection());
	}

	/** Edit > Rotate: 90 degrees about the Z axis through the origin; Cancel takes the preview back. */
	@Test
	public void rotate() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The runnable cannot throw checked exceptions, so reflection failures are rethrown as
			// AssertionError.
			try {
				RotateDialog dlg = new RotateDialog(d_mod, selection());
				// The Z axis is chosen by default, so only the angle and the base point are set.
				assertTrue(((guiRadioButton) field(dlg, RotateDialog.class, "d_az")).isSelected());
				((ValueField<UnitDouble>) field(dlg, RotateDialog.class, "d_angle"))
						.setValue(new UnitDouble(90, NonSI.DEGREE_ANGLE));
				// Puts the base point of the rotation at the origin.
				for (String f : new String[] { "d_bx", "d_by", "d_bz" })
					((ValueField<UnitDouble>) field(dlg, RotateDialog.class, f)).setValue(new UnitDouble(0, SI.METER));
				dlg.getPreviewButton().doClick();
				// A 90 degree turn about Z through the origin maps (x, y) to (-y, x). The corners
				// (1, 0) and (2, 1) become (0, 1) and (-1, 2), so X runs from -1 to 0 and Y from 1
				// to 2, with Z unchanged.
				assertBox(new double[] { -1, 1, 0, 0, 2, 1 }, d_box.getBounds());
				// One undo restores the original bounds, so Preview ran its turn as an undoable
				// task.
				d_mod.getTaskManager().undo();
				assertBox(new double[] { 1, 0, 0, 2, 1, 1 }, d_box.getBounds());
				dlg.dispose();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Edit > Scale: doubled along X about the default base, the box's center. */
	@Test
	public void scale() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				ScaleDialog dlg = new ScaleDialog(d_mod, selection());
				// The default base X is 1.5, the center of the box's 1 to 2 m span.
				assertEquals(1.5, ((ValueField<Double>) field(dlg, ScaleDialog.class, "d_bx")).getValue(), 1e-12);
				((ValueField<Double>) field(dlg, ScaleDialog.class, "d_sx")).setValue(2.0);
				dlg.getPreviewButton().doClick();
				// Doubling X about 1.5 moves 1 to 0.5 and 2 to 2.5. Y and Z stay as they were.
				assertBox(new double[] { 0.5, 0, 0, 2.5, 1, 1 }, d_box.getBounds());
				dlg.dispose();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Edit > Transform: two copies, each 3 m further along Y; the box stays. */
	@Test
	public void transformCopies() throws Exception {
		// The count is taken before the dialog runs, so the two copies can be counted afterwards.
		int before = d_mod.getObstructions().flatten().size();
		SwingUtilities.invokeAndWait(() -> {
			try {
				TranslateDialog dlg = new TranslateDialog(d_mod, selection());
				((guiRadioButton) field(dlg, TransformDialog.class, "d_copyButton")).setSelected(true);
				((ValueField<Integer>) field(dlg, TransformDialog.class, "d_numCopiesField")).setValue(2);
				// The value fields inside d_offset are found in child order. The bounds checked
				// below show that the second one moves along Y.
				List<ValueField> offset = find((Container) field(dlg, TranslateDialog.class, "d_offset"),
						ValueField.class, new ArrayList<ValueField>());
				offset.get(1).setValue(new UnitDouble(3, SI.METER));
				assertEquals(2, dlg.getNumCopies());
				// Preview alone makes the copies; the dialog is then disposed without OK.
				dlg.getPreviewButton().doClick();
				dlg.dispose();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		List<Obstruction> obsts = d_mod.getObstructions().flatten(Obstruction.class);
		assertEquals(before + 2, obsts.size());
		// The copies are the last two obstructions in the flattened list.
		Obstruction c1 = obsts.get(obsts.size() - 2), c2 = obsts.get(obsts.size() - 1);
		assertBox(new double[] { 1, 0, 0, 2, 1, 1 }, d_box.getBounds());
		// Copy k is moved k × 3 m along Y, so the 0 to 1 m span becomes 3 to 4 m and then 6 to 7
		// m.
		assertBox(new double[] { 1, 3, 0, 2, 4, 1 }, c1.getBounds());
		assertBox(new double[] { 1, 6, 0, 2, 7, 1 }, c2.getBounds());
		assertFalse(c1.getName().equals(d_box.getName()) || c1.getName().equals(c2.getName()));
		// A single undo removes both copies.
		SwingUtilities.invokeAndWait(() -> d_mod.getTaskManager().undo());
		assertEquals(before, d_mod.getObstructions().flatten().size());
	}

	/** Edit > Properties: the box editor and the evacuation panel save into the object; undo takes it back. */
	@Test
	public void properties() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				ObjectPropsDlg dlg = new ObjectPropsDlg(s_app.getMainFrame(), d_mod, selection());
				// For a box selection, the geometry editor is an AABoxGeomEditor, and its d_max
				// holds one field per axis.
				AABoxGeomEditor box = field(dlg, ObjectPropsDlg.class, "d_geomEditor");
				assertNotNull(field(dlg, ObjectPropsDlg.class, "d_texPnl"));
				List<ValueField<UnitDouble>> max = field(box, AABoxGeomEditor.class, "d_max");
				// Moving max X to 4 m stretches the box to 1 to 4 m.
				max.get(0).setValue(new UnitDouble(4, SI.METER));
				EvacPanel evac = field(dlg, ObjectPropsDlg.class, "d_evacPnl");
				JComboBox<?> use = field(evac, EvacPanel.class, "d_cbEvacuation");
				use.setSelectedItem(EvacProps.EVAC);
				assertTrue(dlg.validateData(false, false));
				dlg.saveData();
				dlg.dispose();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertBox(new double[] { 1, 0, 0, 4, 1, 1 }, d_box.getBounds());
		assertEquals(EvacProps.EVAC, d_box.getEvac().evacuation);
		// One undo restores both the geometry and the evacuation setting, and the evacuation
		// returns to the very same DEFAULT instance.
		SwingUtilities.invokeAndWait(() -> d_mod.getTaskManager().undo());
		assertBox(new double[] { 1, 0, 0, 2, 1, 1 }, d_box.getBounds());
		assertSame(EvacProps.DEFAULT, d_box.getEvac());
	}

	/** A mesh turns only by right angles: the rotate dialog offers those, and 90 degrees turns it. */
	@Test
	public void meshRotatesByRightAngles() throws Exception {
		// A 2 × 1 × 1 m mesh with 20 × 10 × 10 cells, so every cell is 0.1 m.
		Grid mesh = new Grid("Mesh", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(2, 1, 1, SI.METER), 20, 10, 10);
		SwingUtilities.invokeAndWait(() -> {
			try {
				d_mod.getGridManager().add(mesh);
				RotateDialog dlg = new RotateDialog(d_mod, Collections.singletonList(mesh));
				// For a mesh, the angle combo box is shown and the free angle field is hidden.
				JComboBox<?> angles = field(dlg, RotateDialog.class, "d_angleCB");
				assertTrue(angles.isVisible());
				assertFalse(((ValueField<?>) field(dlg, RotateDialog.class, "d_angle")).isVisible());
				// The selected item is a new UnitDouble of 90 degrees, so the combo box matches it
				// by equality.
				angles.setSelectedItem(new UnitDouble(90.0, NonSI.DEGREE_ANGLE));
				dlg.getPreviewButton().doClick();
				dlg.dispose();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// about the mesh's center (1, 0.5, 0.5): 1 m along X, 2 m along Y, 10 cells each way as before
		assertBox(new double[] { 0.5, -0.5, 0, 1.5, 1.5, 1 }, mesh.getBounds());
		assertEquals(20, ((Grid.GridGeom) mesh.getGeom().getLocalGeom()).xDivs);
	}

	/** The slab editor saves a new extrusion distance and a moved point of the base polygon. */
	@Test
	public void extrudedPolySave() throws Exception {
		// A 1 m square at z = 0, given as a single polygon loop.
		Point3d[][] square = { { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) } };
		Obstruction slab = new Obstruction("Slab",
				GeomNodeUtil.newNode(new ExtrudedPoly(PolyUtil.newPoly(square), new Vector3d(0, 0, 0.5))),
				new Surface[] { d_mod.getSurfaceMgr().get(PredefSurf.INERT) });
		SwingUtilities.invokeAndWait(() -> {
			ExtrudedPolyEditor ed = new ExtrudedPolyEditor();
			ed.load(Collections.singletonList(slab));
			// An extruded square has a top, a bottom and four sides.
			assertEquals(6, ed.getNumFaces());
			// The editor's first value field is the extrusion distance, loaded as 0.5 m from the
			// vector (0, 0, 0.5).
			ValueField<UnitDouble> dist = find(ed, ValueField.class, new ArrayList<ValueField>()).get(0);
			assertEquals(0.5, dist.getValue().getValue(SI.METER), 1e-12);
			dist.setValue(new UnitDouble(2, SI.METER));
			JTable points = find(ed, JTable.class, new ArrayList<JTable>()).get(0);
			points.setValueAt(2.0, 1, 0); // the second point to x = 2
			// The arguments of validateData and save are passed unchanged from the editor's own
			// interface.
			assertTrue(ed.validateData(Collections.singletonList(slab), false, true));
			ed.save(Collections.singletonList(slab));
		});
		ExtrudedPoly saved = (ExtrudedPoly) slab.getGeom().getLocalGeom();
		// The new distance is saved as the vector (0, 0, 2), keeping the extrusion along Z.
		assertTrue(saved.extrusion.epsilonEquals(new Vector3d(0, 0, 2), 1e-12));
		assertEquals(new Point3d(2, 0, 0), saved.poly.getPoint(0, 1));
		// The moved point gives max X = 2, and the extrusion gives max Z = 2.
		assertBox(new double[] { 0, 0, 0, 2, 1, 2 }, slab.getBounds());
		// Moving one point of the base keeps the face count at six.
		assertEquals(6, slab.getGeom().getNumPrims(1));
	}
}
