package eltabex.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SetNameTask;
import eltabex.gui.actions.Actions;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/** The navigation tree of the main frame follows additions, renames and deletions. */
public class TreeViewTest {
	/**
	 * One application and main frame shared by all tests in the class.
	 */
	private static EltaBex s_app;

	@BeforeClass
	public static void openMainFrame() throws Exception {
		s_app = new EltaBex(false);
		// Built on the event thread and awaited, so the tree exists before any test runs.
		SwingUtilities.invokeAndWait(() -> s_app.showMainFrame());
	}

	@AfterClass
	public static void closeMainFrame() {
		s_app.getMainFrame().dispose();
	}

	/**
	 * The text the tree's cell renderer would show for obj.
	 */
	private static String label(PyroMod mod, Object obj) {
		JLabel label = new JLabel();
		PyroTreeCellRenderer.decorateLabel(mod, label, obj);
		return label.getText();
	}

	@Test
	public void treeFollowsAddRenameAndDelete() throws Exception {
		PyroMod mod = s_app.getMediator();
		TreeModel tree = s_app.getTreeView().getTree().getModel();
		Composite<?> model = mod.getObstructions();
		assertTrue(tree.getIndexOfChild(tree.getRoot(), model) >= 0);

		Composite<?> group = model.newGroup("Furniture");
		// A unit box with the inert predefined surface.
		Obstruction table = new Obstruction("Table",
				GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0)),
				new Surface[] { mod.getSurfaceMgr().get(PredefSurf.INERT) });
		// Tasks run on the event thread and are awaited, so the tree model updates before the
		// assertions read it.
		SwingUtilities.invokeAndWait(() -> {
			mod.getTaskManager().exec(new AddTask(model, group), "New Group");
			mod.getTaskManager().exec(new AddTask(group, table), "New Obstruction");
		});
		assertTrue(tree.getIndexOfChild(model, group) >= 0);
		// The new group was empty, so the table becomes its first child.
		assertEquals(0, tree.getIndexOfChild(group, table));

		SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(new SetNameTask(table, "Desk"), "Rename"));
		assertEquals("Desk", label(mod, tree.getChild(group, 0)));
		// Renaming moves the registration from the old name to the new one.
		assertTrue(mod.getNames(table).isRegistered("Desk"));
		assertFalse(mod.getNames(table).isRegistered("Table"));

		// A one-element array lets the lambda pass the result out.
		boolean[] deleted = new boolean[1];
		SwingUtilities.invokeAndWait(
				() -> deleted[0] = Actions.deleteObjects(mod, Collections.<IPyroObject> singletonList(table)));
		assertTrue(deleted[0]);
		assertEquals(0, tree.getChildCount(group));
		assertFalse(mod.getNames(table).isRegistered("Desk"));

		SwingUtilities.invokeAndWait(() -> mod.getTaskManager().undo());
		// Undoing the delete puts the same instance back as the group's only child.
		assertEquals(table, tree.getChild(group, 0));
	}
}
