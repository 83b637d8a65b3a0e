package eltabex.mv;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.view.View;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.gui.EditSnapToGridDlg;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMenu;

/**
 * The View menu of the main frame, for the model view shown: how it looks at
 * the model (2D or 3D, reset), its tools, what it shows (View > Show, View >
 * Floor), its snap grid (View > Snap to Grid...) and the model's saved views
 * (View > Views: save the camera as a view, restore a view). It is made
 * again each time it opens.
 */
public final class ModelViewMenu {
	private ModelViewMenu() {
	}

	/** The View menu. */
	public static guiMenu create() {
		final guiMenu menu = new guiMenu(Intl.intl("&View"));
		fill(menu);
		// The menu is filled again each time it opens, so its items always match the model view
		// shown and the state of its mode, filter, floors and saved views at that moment.
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				fill(menu);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/** An item that runs the action. */
	private static JMenuItem item(String name, final Runnable action) {
		return new JMenuItem(new guiAction(name) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}

	/** Fills the menu for the model view shown (disabled items when there is none). */
	static void fill(JMenu menu) {
		// Clears the items of the last filling so that refilling never adds them twice.
		menu.removeAll();
		EltaBex app = EltaBex.getApp();
		// With no app or no model view shown, the menu holds just one disabled item.
		final ModelView mv = app != null ? app.getModelView() : null;
		if (mv == null) {
			JMenuItem none = new JMenuItem(Intl.intl("No Model Shown"));
			none.setEnabled(false);
			menu.add(none);
			return;
		}

		// The group makes the two mode items exclusive. The item checked is the mode the view
		// holds now, compared by identity.
		ButtonGroup modes = new ButtonGroup();
		for (final ModelView.IViewMode mode : new ModelView.IViewMode[] { ModelView.MODE_2D, ModelView.MODE_3D }) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(mode.getName(), mv.getViewMode() == mode);
			item.addActionListener(e -> mv.setViewMode(mode));
			modes.add(item);
			menu.add(item);
		}
		menu.add(item(Intl.intl("Reset View"), mv::resetView));
		menu.addSeparator();
		menu.add(mv.getToolManager().getMenuItem(mv.getNavigateTool()));
		menu.add(mv.getToolManager().getMenuItem(mv.getMeasureTool()));
		menu.addSeparator();
		menu.add(showMenu(mv.getDisplayFilter()));
		menu.add(floorMenu(mv));
		menu.addSeparator();
		menu.add(item(Intl.intl("Snap to Grid..."), () -> editSnapGrid(mv)));
		menu.add(viewsMenu(mv));
	}

	/** View > Show: the kinds of object shown, and labels. */
	private static JMenu showMenu(final DisplayFilter filter) {
		JMenu show = new JMenu(Intl.intl("Show"));
		for (final DisplayFilter.Category c : DisplayFilter.Category.values()) {
			// Each check state is read from the filter when the menu fills, and each click writes
			// it straight back.
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(c.getName(), filter.isShown(c));
			item.addActionListener(e -> filter.setShown(c, item.isSelected()));
			show.add(item);
		}
		show.addSeparator();
		final JCheckBoxMenuItem labels = new JCheckBoxMenuItem(Intl.intl("Labels"), filter.areLabelsShown());
		labels.addActionListener(e -> filter.setLabelsShown(labels.isSelected()));
		show.add(labels);
		return show;
	}

	/** View > Floor: all floors, or only the objects of one. */
	private static JMenu floorMenu(ModelView mv) {
		final DisplayFilter filter = mv.getDisplayFilter();
		JMenu floors = new JMenu(Intl.intl("Floor"));
		ButtonGroup group = new ButtonGroup();
		// A filter with no floor (null) means all floors are shown.
		JRadioButtonMenuItem all = new JRadioButtonMenuItem(Intl.intl("All Floors"), filter.getFloor() == null);
		all.addActionListener(e -> filter.setFloor(null));
		group.add(all);
		floors.add(all);
		for (final Floor floor : mv.getDomain().getFloorManager().flatten()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(floor.getName(), filter.getFloor() == floor);
			item.addActionListener(e -> filter.setFloor(floor));
			group.add(item);
			floors.add(item);
		}
		// The menu is enabled only when the model has at least one floor besides "All Floors".
		floors.setEnabled(floors.getItemCount() > 1);
		return floors;
	}

	/** View > Views: saves the camera as a view; each saved view restores it. */
	private static JMenu viewsMenu(final ModelView mv) {
		JMenu views = new JMenu(Intl.intl("Views"));
		views.add(item(Intl.intl("Save Current View..."), () -> {
			String name = (String) JOptionPane.showInputDialog(EltaBex.getApp().getMainFrame(),
					Intl.intl("Name of the view:"), Intl.intl("Save View"), JOptionPane.QUESTION_MESSAGE, null, null,
					mv.getDomain().getNames(View.class).generateName());
			// A cancelled dialog gives null and a blank name is ignored. Otherwise the trimmed
			// name is made valid among the names of views before saving.
			if (name != null && !name.trim().isEmpty())
				mv.saveView(mv.getDomain().getNames(View.class).generateValidName(name.trim()));
		}));
		// The separator goes only before the first saved view, so a model without views shows just
		// the save item.
		boolean first = true;
		for (final View view : mv.getDomain().getViews().flatten()) {
			if (first)
				views.addSeparator();
			first = false;
			JMenuItem restore = new JMenuItem(view.getName());
			restore.addActionListener(e -> mv.applyView(view));
			views.add(restore);
		}
		return views;
	}

	/** View > Snap to Grid...: asks for the spacing of the snap grid. */
	public static void editSnapGrid(ModelView mv) {
		EditSnapToGridDlg dlg = new EditSnapToGridDlg(EltaBex.getApp().getMainFrame(), mv.getSnapSpacing());
		// The spacing changes only when the dialog ends with OK.
		if (dlg.doModal() == guiDialog.OK)
			mv.setSnapSpacing(dlg.getSpacing());
	}
}
