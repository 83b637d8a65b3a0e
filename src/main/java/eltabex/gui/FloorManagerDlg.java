package eltabex.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.guiAction;
import thunderheadeng.units.UnitDouble;

/**
 * Model > Floors: the floors of the model, each edited in a
 * {@link FloorEditor} (levels, clip color, background image); New, Rename
 * and Delete act on the list.
 */
public class FloorManagerDlg extends ManagerDlg<Floor, FloorManager> {
	private static final long serialVersionUID = 1L;

	/** The clip colors given to new floors in turn. */
	private static final Color[] s_colors = { new Color(200, 60, 60), new Color(60, 160, 60), new Color(60, 90, 200),
			new Color(200, 160, 40), new Color(150, 60, 180), new Color(40, 170, 170) };

	private final Action[] d_actions;
	private final FloorEditor d_editor;
	private FloorManager d_floorMgr;

	/** New: a floor named by the user, laid on top of the highest floor. */
	private class NewAction extends guiAction {
		private static final long serialVersionUID = 1L;

		NewAction() {
			super(Intl.intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Edits of the selected floor are saved first; when they aren't valid, no floor is
			// made.
			if (!preSave())
				return;
			PyroMod mod = (PyroMod) d_floorMgr.getDomain();
			NewDlg<Floor> dlg = new NewDlg<Floor>(d_floorMgr, Floor.class, Intl.intl("Floor"));
			if (dlg.doModal() != OK)
				return;
			Floor floor = newFloor(dlg.getName().trim());
			// Selecting and adding run as one task under "New Floor", so one undo takes back both.
			SelectTask task = new SelectTask(mod, floor);
			task.addTask(new AddTask<Floor>(d_floorMgr, floor));
			mod.getTaskManager().exec(task, Intl.intl("New Floor"));
			getList().updateModelView(d_floorMgr);
			getList().select(floor);
			// The new floor, just loaded into the editor, starts unedited.
			d_editor.setModified(false);
			updateActions();
		}
	}

	public FloorManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Floors"), true);
		d_editor = new FloorEditor(this);
		d_actions = new Action[] { new NewAction(), new RenameAction<Floor>(this, Intl.intl("floor")),
				new DeleteAction() };
	}

	/**
	 * A new floor (not yet in the model): on top of the highest floor, with
	 * its slab and walls, or at 0 with a 0.2 m slab and 2.8 m walls when there
	 * is none.
	 */
	private Floor newFloor(String name) {
		List<Floor> floors = d_floorMgr.flatten();
		UnitDouble elevation = SIUS.newud(0, 0), slab = SIUS.newud(0.2, 0), wall = SIUS.newud(2.8, 0);
		Floor top = null;
		for (Floor f : floors)
			if (top == null || f.getElevation().get(Geometry.LU) > top.getElevation().get(Geometry.LU))
				top = f;
		if (top != null) {
			slab = top.getSlabThickness();
			wall = top.getWallHeight();
			// The new floor lies on the top one's walls and slab: top at 3.0 m, walls 2.8 m, slab
			// 0.2 m gives 6.0 m.
			elevation = SIUS.newud(top.getElevation().get(Geometry.LU) + wall.get(Geometry.LU) + slab.get(Geometry.LU),
					0);
		}
		// Colors go round by the floor count: with 6 floors already, the new one gets the first
		// color again.
		return new Floor(name, elevation, slab, wall, s_colors[floors.size() % s_colors.length]);
	}

	/** The floors of the model, the given one (may be null) selected. */
	@SuppressWarnings("unchecked")
	public void init(FloorManager mgr, Floor select) {
		d_floorMgr = mgr;
		((RenameAction<Floor>) d_actions[1]).init(mgr);
		super.init(mgr, d_editor, d_actions, select);
		updateActions();
	}

	private void updateActions() {
		boolean selected = getList().getSelectedIx() >= 0;
		// New needs a manager; Rename and Delete need a selected floor.
		d_actions[0].setEnabled(d_floorMgr != null);
		d_actions[1].setEnabled(selected);
		d_actions[2].setEnabled(selected);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		updateActions();
	}

	@Override
	public void dispose() {
		d_editor.disposeEditors();
		super.dispose();
	}
}
