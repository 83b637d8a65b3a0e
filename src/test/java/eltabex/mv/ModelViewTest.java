/*
 * Drives the model view of a shown main frame through its View menu and tools, each test first
 * importing a small FDS model into the shared application. Menu items are reached by walking the
 * View menu by text after ModelViewMenu.fill builds it, and are clicked on the event thread.
 * Canvas positions come from projecting model points through the view, so picks and hovers aim at
 * known model coordinates. The tests cover display and selection of objects, delete and undo, the
 * Show toggles, the snap-spacing dialog, the measure tool's snapping and constraints, the surface
 * hover window, and a saved view restoring the camera.
 */
package eltabex.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.view.View;
import eltabex.gui.actions.Actions;
import eltabex.mv.gui.EditSnapToGridDlg;
import eltabex.mv.gui.SurfaceHover;
import eltabex.mv.tools.MeasureTool;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;

/**
 * The model view in the main frame, each of its jobs reached from the View
 * menu: following the model and the selection, View > Show, View > Snap to
 * Grid..., the measure tool's snapped points and constraint menu, the
 * surface hover window, and View > Views.
 */
public class ModelViewTest {
	/**
	 * Created and shown once for the class, on the event thread; each test's import replaces its
	 * model.
	 */
	private static EltaBex s_app;

	/**
	 * The current test's model and view, read after readModel's import.
	 */
	private PyroMod d_mod;
	private ModelView d_mv;

	@BeforeClass
	public static void openMainFrame() throws Exception {
		s_app = new EltaBex(false);
		SwingUtilities.invokeAndWait(() -> s_app.showMainFrame());
	}

	@AfterClass
	public static void closeMainFrame() {
		s_app.getMainFrame().dispose();
	}

	/** A 10 m square room with a brick box at (2..4, 2..4, 0..1) and a thermocouple. */
	@Before
	public void readModel() throws Exception {
		File in = File.createTempFile("modelview", ".fds");
		in.deleteOnExit();
		// One 10 by 10 by 5 m mesh of 1 m cells, the BRICK box and a thermocouple at (7,7,2); the
		// picks and hovers below rely on these coordinates.
		Files.write(in.toPath(), ("&HEAD CHID='mv' /\n&MESH IJK=10,10,5, XB=0,10,0,10,0,5 /\n"
				+ "&SURF ID='BRICK', RGB=200,60,40 /\n&OBST XB=2,4,2,4,0,1, SURF_ID='BRICK' /\n"
				+ "&DEVC ID='TEMP1', QUANTITY='TEMPERATURE', XYZ=7,7,2 /\n&TAIL /\n").getBytes(StandardCharsets.UTF_8));
		boolean[] read = new boolean[1];
		SwingUtilities.invokeAndWait(() -> read[0] = s_app.importFDSFile(in));
		assertTrue(read[0]);
		// laid out: the model view has its size
		SwingUtilities.invokeAndWait(() -> s_app.getMainFrame().validate());
		d_mod = s_app.getMediator();
		d_mv = s_app.getModelView();
	}

	private Obstruction box() {
		// The first obstruction, and in this model the only one: the BRICK box.
		return d_mod.getObstructions().flatten(Obstruction.class).get(0);
	}

	/** The View menu's item (or submenu) of the path, the menu filled as when it opens. */
	private static JMenuItem viewItem(String... path) {
		// The View menu is found by its text; if several matched, the last would be kept.
		JMenuBar bar = s_app.getMainFrame().getJMenuBar();
		JMenu menu = null;
		for (int i = 0; i < bar.getMenuCount(); i++)
			if ("View".equals(bar.getMenu(i).getText()))
				menu = bar.getMenu(i);
		assertNotNull("a View menu", menu);
		// fill builds the menu's items as opening it would, so the search below sees the current
		// entries.
		ModelViewMenu.fill(menu);
		JMenuItem item = menu;
		// Each step but the last must name a submenu, as the cast to JMenu requires; getItem
		// returns null for separators, which are skipped, and the last item matching a name is
		// kept.
		for (String name : path) {
			JMenu parent = (JMenu) item;
			item = null;
			for (int i = 0; i < parent.getItemCount(); i++)
				if (parent.getItem(i) != null && name.equals(parent.getItem(i).getText()))
					item = parent.getItem(i);
			assertNotNull(name, item);
		}
		return item;
	}

	/**
	 * Depth-first: returns the first component of the type, looking into each child's children
	 * before the next sibling; null if there is none.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The same depth-first walk, true as soon as a JLabel has exactly the text.
	 */
	private static boolean hasLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText()))
				return true;
			if (child instanceof Container && hasLabel((Container) child, text))
				return true;
		}
		return false;
	}

	/** The pixel of the model view's canvas where the point is seen. */
	private int[] pixel(double x, double y, double z) {
		// project gives canvas coordinates in x and y; rounding to whole pixels can move a pick up
		// to half a pixel from the point.
		Point3d p = d_mv.getView().project(new Point3d(x, y, z));
		return new int[] { (int) Math.round(p.x), (int) Math.round(p.y) };
	}

	@Test
	public void modelViewBesideTreeAndRecordViewFollowsModelSelectionAndShowMenu() throws Exception {
		// The view shows the imported model itself, the same object as the mediator.
		assertSame(d_mod, d_mv.getDomain());
		Container frame = s_app.getMainFrame().getContentPane();
		assertTrue(SwingUtilities.isDescendingFrom(d_mv, frame));
		assertTrue(SwingUtilities.isDescendingFrom(s_app.getTreeView(), frame));
		assertTrue(SwingUtilities.isDescendingFrom(s_app.getRecordView(), frame));

		Obstruction box = box();
		IDevice temp = d_mod.getDevices().flatten(IDevice.class).get(0);
		// The box, the mesh and the device's label each have a shown display after import; labels
		// are kept by d_labelMan, apart from the other displays.
		assertTrue(d_mv.getDisplayManager().getDisplay(box).isShown());
		assertTrue(d_mv.getDisplayManager().getDisplay(d_mod.getGridManager().flatten().get(0)).isShown());
		assertTrue(d_mv.getDisplayManager().d_labelMan.getDisplay(temp).isShown());

		// the selection
		SwingUtilities.invokeAndWait(
				() -> d_mod.getSelectionModel().setSelection(Collections.<IPyroObject> singletonList(box)));
		// Every display part of the selected box must be marked selected, not just one of them.
		for (IDisplayable part : d_mv.getDisplayManager().getDisplayObjs(box))
			assertTrue(((GeomDisplay) part).isSelected());

		// deleted, and back
		SwingUtilities.invokeAndWait(() -> Actions.deleteObjects(d_mod, Collections.<IPyroObject> singletonList(box)));
		// Deleting removes the box's display altogether, so getDisplay returns null; undo must
		// create it again, shown.
		assertNull(d_mv.getDisplayManager().getDisplay(box));
		SwingUtilities.invokeAndWait(() -> d_mod.getTaskManager().undo());
		assertTrue(d_mv.getDisplayManager().getDisplay(box).isShown());

		// View > Show > Obstructions, Labels
		SwingUtilities.invokeAndWait(() -> viewItem("Show", "Obstructions").doClick());
		// Show > Obstructions is a toggle: this first click hides the box and drops it from the
		// shown objects, and clicking again shows it.
		assertFalse(d_mv.getDisplayManager().getDisplay(box).isShown());
		assertFalse(d_mv.getShownObjects().contains(box));
		SwingUtilities.invokeAndWait(() -> viewItem("Show", "Labels").doClick());
		assertFalse(d_mv.getDisplayManager().d_labelMan.getDisplay(temp).isShown());
		// Both toggles are clicked again in one event-thread task, bringing back the box and the
		// label.
		SwingUtilities.invokeAndWait(() -> {
			viewItem("Show", "Obstructions").doClick();
			viewItem("Show", "Labels").doClick();
		});
		assertTrue(d_mv.getDisplayManager().getDisplay(box).isShown());
		assertTrue(d_mv.getDisplayManager().d_labelMan.getDisplay(temp).isShown());
	}

	@Test
	public void snapToGridDialogSetsTheSpacing() throws Exception {
		// The click is queued with invokeLater so this thread stays free to find the dialog and
		// press OK; invokeAndWait would not return while a modal dialog opened by the click is up.
		SwingUtilities.invokeLater(() -> viewItem("Snap to Grid...").doClick());
		EditSnapToGridDlg dlg = null;
		// Polls up to 200 times at 50 ms, about 10 s, for the dialog to show.
		for (int i = 0; i < 200 && dlg == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof EditSnapToGridDlg && w.isShowing())
					dlg = (EditSnapToGridDlg) w;
			Thread.sleep(50);
		}
		assertNotNull("the Snap-to Grid dialog is shown", dlg);
		final EditSnapToGridDlg shown = dlg;
		SwingUtilities.invokeAndWait(() -> {
			@SuppressWarnings("unchecked")
			ValueField<UnitDouble> field = find(shown.getContentPane(), ValueField.class);
			assertEquals(0.5, field.getValue().get(eltabex.geom.Geometry.LU), 1e-12);
			field.setValue(new UnitDouble(0.25, eltabex.geom.Geometry.LU));
			shown.getButton(guiDialog.OK).doClick();
		});
		// The dialog may close after this task ends, so this waits up to 100 times 50 ms, about 5
		// s.
		for (int i = 0; i < 100 && shown.isShowing(); i++)
			Thread.sleep(50);
		assertFalse(shown.isShowing());
		// An empty task: invokeAndWait returns only after all events queued before it have run, so
		// work posted as the dialog closed is done before the spacing is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(0.25, d_mv.getSnapSpacing(), 1e-12);
	}

	@Test
	public void measureToolSnapsPickedPointsAndOffersConstraints() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// 2D view, the measure tool and a 1 m snap spacing, set in one task so the picks below
			// see all three.
			viewItem("2D View").doClick();
			viewItem("Measure").doClick();
			d_mv.setSnapSpacing(1.0);
		});
		MeasureTool tool = d_mv.getMeasureTool();
		assertSame(tool, d_mv.getToolManager().getCurrentTool());

		// without a constraint: on the box's top where it is hit
		int[] onBox = pixel(3.3, 3.6, 1);
		Point3d[] top = new Point3d[1];
		// Only z is checked, since rounding to a pixel moves x and y slightly off the aimed point.
		SwingUtilities.invokeAndWait(() -> top[0] = tool.pickAt(onBox[0], onBox[1]));
		assertEquals(1, top[0].z, 1e-9);

		// the popup menu's constraints: on the ground
		SwingUtilities.invokeAndWait(() -> {
			JPopupMenu menu = tool.buildMenu();
			// The popup has four constraint entries; clicking the ground entry must make ON_GROUND
			// the tool's constraint generator.
			assertEquals(4, menu.getComponentCount());
			for (Component c : menu.getComponents())
				if ("On the Ground (Z = 0)".equals(((AbstractButton) c).getText()))
					((AbstractButton) c).doClick();
		});
		assertSame(MeasureTool.ON_GROUND, tool.getConstraintGen());

		// near a grid point, the origin: snapped onto them; elsewhere on the ground
		int[] near = pixel(5.04, 6.97, 0);
		int[] origin = pixel(0.03, -0.04, 0);
		int[] free = pixel(5.5, 6.5, 0);
		Point3d[] picked = new Point3d[3];
		// Picked in this order, the three points form a path from (5, 7) to the origin to the free
		// point.
		SwingUtilities.invokeAndWait(() -> {
			picked[0] = tool.pick(near[0], near[1]);
			picked[1] = tool.pick(origin[0], origin[1]);
			picked[2] = tool.pick(free[0], free[1]);
		});
		assertEquals(new Point3d(5, 7, 0), picked[0]);
		assertEquals(new Point3d(0, 0, 0), picked[1]);
		assertEquals(0, picked[2].z, 1e-9);
		// x is compared to within 0.05 because the free point keeps the pixel rounding.
		assertEquals(5.5, picked[2].x, 0.05);
		// The length adds the segments between successive picks: (5, 7) to the origin is hypot(5,
		// 7), about 8.60, and the origin to (5.5, 6.5) is about 8.51.
		assertEquals(Math.hypot(5, 7) + picked[1].distance(picked[2]), tool.getLength(), 1e-9);
		assertTrue(tool.getStatusText().contains("Length"));

		// Space goes to the next constraint
		SwingUtilities.invokeAndWait(() -> tool.getConstraintMenu().toggleCurrentConstraint(tool));
		// After ON_GROUND the next constraint is LEVEL.
		assertSame(MeasureTool.LEVEL, tool.getConstraintGen());
		// Switching to Navigate leaves the measure tool with no picked points.
		SwingUtilities.invokeAndWait(() -> viewItem("Navigate").doClick());
		assertTrue(tool.getPickedPoints().isEmpty());
	}

	@Test
	public void hoverWindowShowsTheSurfaceOfTheObjectUnderThePointer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewItem("2D View").doClick());
		// (3, 3, 1) is the middle of the box's top face; (9, 1, 0) is open floor well away from
		// the box.
		int[] top = pixel(3, 3, 1);
		int[] empty = pixel(9, 1, 0);
		SurfaceHover[] hover = new SurfaceHover[2];
		// showHover returns the window it shows, or null where no object lies under the pointer.
		SwingUtilities.invokeAndWait(() -> hover[0] = d_mv.getNavigateTool().showHover(top[0], top[1]));
		try {
			assertNotNull(hover[0]);
			assertTrue(hover[0].isShowing());
			assertTrue(hasLabel(hover[0].getContentPane(), "BRICK"));
			assertTrue(hasLabel(hover[0].getContentPane(), "Surface:"));
			// Over empty floor no window is returned, and the earlier one must be hidden.
			SwingUtilities.invokeAndWait(() -> hover[1] = d_mv.getNavigateTool().showHover(empty[0], empty[1]));
			assertNull(hover[1]);
			assertFalse(hover[0].isShowing());
		} finally {
			// Hidden in finally so a failed assert does not leave the hover window on screen for
			// later tests.
			SwingUtilities.invokeAndWait(() -> hover[0].setVisible(false));
		}
	}

	@Test
	public void savedViewRestoresTheCameraFromTheViewsMenu() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			viewItem("3D View").doClick();
			// Orbiting and zooming move the camera away from its default, so restoring it is a
			// real check.
			d_mv.orbit(60, -20);
			d_mv.zoom(1.5);
		});
		// The camera state captured before saving, compared below with the state after Corner is
		// chosen.
		CameraRecord saved = d_mv.getView().getCamera().capture();
		View[] view = new View[1];
		// saveView must add a View named Corner to the model's views, which then appears under
		// View > Views.
		SwingUtilities.invokeAndWait(() -> view[0] = d_mv.saveView("Corner"));
		assertTrue(d_mod.getViews().flatten().contains(view[0]));

		// Switching to 2D first means choosing Corner must also bring back 3D mode.
		SwingUtilities.invokeAndWait(() -> viewItem("2D View").doClick());
		assertSame(ModelView.MODE_2D, d_mv.getViewMode());
		SwingUtilities.invokeAndWait(() -> viewItem("Views", "Corner").doClick());
		assertSame(ModelView.MODE_3D, d_mv.getViewMode());
		CameraRecord restored = d_mv.getView().getCamera().capture();
		// Location, reference point and up vector must each match within 1e-9.
		assertTrue(saved.loc.epsilonEquals(restored.loc, 1e-9));
		assertTrue(saved.ref.epsilonEquals(restored.ref, 1e-9));
		assertTrue(saved.up.epsilonEquals(restored.up, 1e-9));
	}
}
