package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.AUndoableTask;

/**
 * Edit > Properties: the properties of the selected objects that have a
 * geometry, edited together. A tab edits where they are, with the editor of
 * their kind of geometry (a point, box, rectangle or slab; none when they are
 * of several kinds); objects with surfaces have a tab for their texture
 * mapping, and FDS geometry objects one for their evacuation use. The panels
 * are loaded from the objects and, on OK, {@link #saveData()} saves them back
 * as one task that can be undone.
 */
public class ObjectPropsDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final PyroMod d_mod;
	private final List<IPyroGeomSrc> d_objs;
	private final IGeomEditor<?> d_geomEditor;
	private final TexMapperPnl d_texPnl;
	private final EvacPanel d_evacPnl;
	private final List<ISurfObj> d_surfObjs;
	private final List<FDSObject> d_fdsObjs;

	/** @param selection the objects and groups selected: the objects with a geometry among them and in the groups are edited */
	public ObjectPropsDlg(Window owner, PyroMod mod, Collection<? extends IPyroObject> selection) {
		super(owner, Intl.intl("Object Properties"), OK | CANCEL);
		d_mod = mod;
		d_objs = new ArrayList<IPyroGeomSrc>();
		// Composites are skipped and each object is kept once, even if it is selected and also
		// inside a selected group, so it is loaded, saved and snapshotted only once.
		for (IPyroGeomSrc obj : Hierarchy.flatten(selection, IPyroGeomSrc.class))
			if (!(obj instanceof Composite) && !d_objs.contains(obj))
				d_objs.add(obj);
		// allOf gives null unless every object is of the type, so the Texture and Evacuation tabs
		// appear only when all the objects can use them.
		d_surfObjs = allOf(d_objs, ISurfObj.class);
		d_fdsObjs = allOf(d_objs, FDSObject.class);

		JTabbedPane tabs = new JTabbedPane();
		d_geomEditor = editorFor(d_objs);
		if (d_geomEditor != null) {
			d_geomEditor.load(d_objs);
			tabs.addTab(d_geomEditor.getGeomName(), d_geomEditor.getPanel());
		}
		if (d_surfObjs != null) {
			d_texPnl = new TexMapperPnl();
			d_texPnl.load(d_surfObjs);
			tabs.addTab(Intl.intl("Texture"), d_texPnl);
		} else {
			d_texPnl = null;
		}
		if (d_fdsObjs != null) {
			d_evacPnl = new EvacPanel();
			d_evacPnl.load(mod, d_fdsObjs);
			tabs.addTab(Intl.intl("Evacuation"), d_evacPnl);
		} else {
			d_evacPnl = null;
		}
		// With no tab the dialog would be empty, so a tab says there is nothing to edit.
		if (tabs.getTabCount() == 0) {
			guiPanel none = new guiPanel();
			none.add(new javax.swing.JLabel(Intl.intl("The selected objects have no properties edited here.")));
			tabs.addTab(Intl.intl("Properties"), none);
		}
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(tabs, BorderLayout.CENTER);
		setResizable(true);
		pack();
	}

	/** The objects, all of the type; null when any is not, or there are none. */
	private static <T> List<T> allOf(List<IPyroGeomSrc> objs, Class<T> type) {
		List<T> ret = new ArrayList<T>();
		for (IPyroGeomSrc obj : objs) {
			if (!type.isInstance(obj))
				return null;
			ret.add(type.cast(obj));
		}
		// An empty list also gives null, so no tab is made for it.
		return ret.isEmpty() ? null : ret;
	}

	/** The editor of the geometry all the objects have: point, slab, rectangle or box; null for none or mixed. */
	private static IGeomEditor<?> editorFor(List<IPyroGeomSrc> objs) {
		if (objs.isEmpty())
			return null;
		Class<?> kind = null;
		for (IPyroGeomSrc obj : objs) {
			IGeom geom = obj.getGeom().getLocalGeom();
			Class<?> k = geom instanceof FreePointGeom ? FreePointGeom.class
					: geom instanceof ExtrudedPoly ? ExtrudedPoly.class
							: geom instanceof AARectangle ? AARectangle.class
									: geom instanceof AABoxGeom ? AABoxGeom.class : null;
			// An unknown geometry, or one of a different kind from the objects before, means no
			// single editor fits.
			if (k == null || (kind != null && k != kind))
				return null;
			kind = k;
		}
		if (kind == FreePointGeom.class)
			return new FreePointGeomEditor();
		if (kind == ExtrudedPoly.class)
			return new ExtrudedPolyEditor();
		if (kind == AARectangle.class)
			return new AARectangleEditor(true);
		// Here kind can only be AABoxGeom: the list is not empty and every kind met was one of the
		// four.
		return new AABoxGeomEditor(true, false);
	}

	/** OK checks the geometry entered. */
	@Override
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld) {
		// The user is asked to confirm only when messages are shown, and is told nothing when they
		// are not.
		return d_geomEditor == null || d_geomEditor.validateData(d_objs, showMessage, !showMessage);
	}

	/** Saves the panels into the objects, as one task of the model's task manager. */
	public void saveData() {
		d_mod.getTaskManager().exec(new SaveTask(), Intl.intl("Object Properties"));
	}

	/**
	 * Saves the panels; undoing gives the objects back their geometry,
	 * surfaces, texture origin and evacuation use, and running it again gives
	 * them those the panels saved.
	 */
	private class SaveTask extends AUndoableTask {
		private List<Object[]> d_before, d_after;

		public void run() {
			d_mod.pauseUpdates();
			try {
				// Running again (redo) replays the state saved the first time, not the panels,
				// which may have changed since.
				if (d_after != null) {
					restore(d_after);
					return;
				}
				// The snapshot comes before any panel saves, so undo gives back all of the
				// objects' state.
				d_before = snapshot();
				if (d_geomEditor != null)
					d_geomEditor.save(d_objs);
				if (d_texPnl != null)
					d_texPnl.save(d_mod, d_surfObjs);
				if (d_evacPnl != null)
					d_evacPnl.save(d_mod, d_fdsObjs);
				// The surfaces are fitted before the second snapshot, so redo repeats the fitting
				// too.
				fitSurfaces();
				d_after = snapshot();
			} finally {
				// Resumed in finally so that a failing save does not leave the model's updates
				// paused.
				d_mod.resumeUpdates();
			}
		}

		public void undo() {
			d_mod.pauseUpdates();
			try {
				restore(d_before);
			} finally {
				d_mod.resumeUpdates();
			}
		}

		/** Each object's geometry, surfaces, texture origin and evacuation use. */
		private List<Object[]> snapshot() {
			List<Object[]> ret = new ArrayList<Object[]>();
			for (IPyroGeomSrc obj : d_objs) {
				ISurfObj s = obj instanceof ISurfObj ? (ISurfObj) obj : null;
				ret.add(new Object[] { obj.getGeom(), s == null ? null : s.getSurfaces(),
						s == null ? null : s.getTextureOrigin(),
						obj instanceof FDSObject ? ((FDSObject) obj).getEvac() : null });
			}
			return ret;
		}

		private void restore(List<Object[]> state) {
			// Both snapshots are in the order of d_objs, so entry i belongs to object i.
			for (int i = 0; i < d_objs.size(); i++) {
				IPyroGeomSrc obj = d_objs.get(i);
				Object[] s = state.get(i);
				obj.setGeom((IGeomNode) s[0]);
				if (obj instanceof ISurfObj) {
					if (s[1] != null)
						((ISurfObj) obj).setSurfaces((Surface[]) s[1]);
					((ISurfObj) obj).setTextureOrigin((TexOrigin) s[2]);
				}
				if (obj instanceof FDSObject)
					((FDSObject) obj).setEvac((EvacProps) s[3]);
			}
		}

		/** An object whose number of faces changed keeps one surface: that of its first face. */
		private void fitSurfaces() {
			for (IPyroGeomSrc obj : d_objs) {
				if (!(obj instanceof ISurfObj))
					continue;
				ISurfObj s = (ISurfObj) obj;
				Surface[] surfs = s.getSurfaces();
				// A single surface is kept as it is; only a list whose length differs from
				// getNumPrims(1) is cut down to its first entry.
				if (surfs != null && surfs.length > 1 && surfs.length != obj.getGeom().getNumPrims(1))
					s.setSurfaces(new Surface[] { surfs[0] });
			}
		}
	}
}
