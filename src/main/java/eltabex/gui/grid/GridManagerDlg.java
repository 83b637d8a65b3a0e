package eltabex.gui.grid;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;

/**
 * Model > Edit Meshes: the model's meshes, each edited in a {@link GridPanel}
 * (its box, and its cells, uniform or given the Meshmaker way); New, Rename
 * and Delete under the list. The mesh shown is saved, as one undoable change,
 * before another is chosen and by OK and Apply.
 */
public class GridManagerDlg extends ManagerDlg<Grid, GridList> {
	private static final long serialVersionUID = 1L;

	private final GridEditor d_editor = new GridEditor();
	private final Action[] d_actions = { new NewAction(), new RenameAction<Grid>(this, Intl.intl("mesh")),
			new DeleteAction() };
	private GridList d_mgr;

	public GridManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Meshes"), true);
		setPreviewTypes("MESH");
	}

	/** Shows the meshes of the manager, the given one (may be null) selected. */
	public void init(GridList mgr, Grid select) {
		d_mgr = mgr;
		((RenameAction<Grid>) d_actions[1]).init(mgr);
		super.init(mgr, d_editor, d_actions, select);
		// Called after super.init, so the initial selection is already in the list.
		updateActions();
	}

	private void updateActions() {
		boolean selected = getList().getSelectedIx() >= 0;
		d_actions[1].setEnabled(selected);
		d_actions[2].setEnabled(selected);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		updateActions();
	}

	/** Makes a mesh of the name asked for: a 1 m cube of 10 cells along each axis, then selected. */
	private class NewAction extends guiAction {
		private static final long serialVersionUID = 1L;

		NewAction() {
			super(Intl.intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The mesh shown is saved, or its invalid entry stops the action, before a new mesh is
			// made.
			if (!preSave())
				return;
			PyroMod mod = (PyroMod) d_mgr.getDomain();
			NewDlg<Grid> dlg = new NewDlg<Grid>(d_mgr, Grid.class, Intl.intl("Mesh"));
			if (dlg.doModal() != OK)
				return;
			Grid grid = new Grid(dlg.getName().trim(), new UnitPoint3D(0, 0, 0, Geometry.LU),
					new UnitPoint3D(1, 1, 1, Geometry.LU), 10, 10, 10);
			// The add runs inside the select task, so making and selecting the mesh undo as one
			// step.
			SelectTask task = new SelectTask(mod, grid);
			task.addTask(new AddTask<Grid>(d_mgr, grid));
			mod.getTaskManager().exec(task, Intl.intl("New Mesh"));
			getList().updateModelView(d_mgr);
			getList().select(grid);
			updateActions();
		}
	}

	/** Gives a mesh a new box and cells; undoing gives it back the old ones. */
	private static class SetGridGeomTask extends AUndoableTask {
		private final Grid d_grid;
		private final IGeomNode d_geom;
		private IGeomNode d_old;

		SetGridGeomTask(Grid grid, Grid.GridGeom geom) {
			d_grid = grid;
			// The node is made once, so redoing sets the same node again.
			d_geom = GeomNodeUtil.newNode(geom);
		}

		public void run() {
			// The old geometry is read on every run, so undo after a redo gives back what the mesh
			// had just before.
			d_old = d_grid.getGeom();
			d_grid.setGeom(d_geom);
		}

		public void undo() {
			d_grid.setGeom(d_old);
		}
	}

	/**
	 * The editor of a mesh: a {@link GridPanel} with both ways of dividing it.
	 * A loaded mesh counts as edited, so that leaving it always checks the
	 * values; saving changes the mesh only when its box or cells differ.
	 */
	private static class GridEditor extends guiPanel implements IEditor<Grid> {
		private static final long serialVersionUID = 1L;

		private final GridPanel d_panel = new GridPanel(0, 1);
		private Grid d_grid;

		GridEditor() {
			super(new BorderLayout());
			add(d_panel, BorderLayout.CENTER);
		}

		@Override
		public void init(Grid grid) {
			d_grid = grid;
			d_panel.setValues(grid);
			setEnabled(grid != null);
			d_panel.setEnabled(grid != null);
		}

		@Override
		public Grid preview(Grid grid) {
			// An invalid entry gives no preview. The mesh is cloned so the preview does not change
			// the mesh itself.
			if (!d_panel.validateData(false, true))
				return null;
			Grid copy = (Grid) grid.clone();
			copy.setGeom(d_panel.getGrid().getGeom());
			return copy;
		}

		@Override
		public Grid commit(Grid grid) {
			Grid.GridGeom geom = (Grid.GridGeom) d_panel.getGrid().getGeom().getLocalGeom();
			// An unchanged box and cells add no task, so leaving a mesh without editing it leaves
			// no undo step.
			if (!geom.equals(grid.getGeom().getLocalGeom())) {
				PyroMod mod = (PyroMod) grid.getDomain();
				SetGridGeomTask task = new SetGridGeomTask(grid, geom);
				// A mesh outside a model gets its geometry directly, with no undo.
				if (mod != null)
					mod.getTaskManager().exec(task, Intl.intl("Edit Mesh"));
				else
					task.run();
			}
			return grid;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}

		@Override
		public boolean isModified() {
			// Any loaded mesh counts as edited, so switching away from it always runs the checks.
			return d_grid != null;
		}
	}
}
