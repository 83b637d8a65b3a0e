package eltabex.gui.grid;

import java.awt.event.ActionEvent;
import java.util.Collection;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.PyroGuiUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.ActionsMesh;

import thunderheadeng.gui.guiAction;

/**
 * The main frame's mesh actions (Model menu): Edit Meshes, and Split, Refine
 * and Merge of the selected meshes ({@link ActionsMesh}), enabled as the
 * selection allows ({@link #updateActions}).
 */
public final class MeshActions {
	private static guiAction s_edit;
	private static guiAction s_split, s_refine, s_merge;

	private MeshActions() {
	}

	/** Model > Edit Meshes: the meshes of the open model, the selected mesh selected. */
	public static guiAction getEditMeshesAction() {
		// Made once and reused, so every menu or button holding it is enabled and disabled
		// together by updateActions.
		if (s_edit == null) {
			s_edit = new guiAction(Intl.intl("Edit &Meshes...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
					// A mesh is selected in the dialog only when it is the one thing selected.
					Object selected = sel.size() == 1 ? sel.iterator().next() : null;
					GridManagerDlg dlg = new GridManagerDlg(app.getMainFrame());
					dlg.init(mod.getGridManager(), selected instanceof Grid ? (Grid) selected : null);
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the meshes of the model"));
		}
		return s_edit;
	}

	/** Model > Split Meshes: splits the selected meshes by a plane. */
	public static guiAction getSplitAction() {
		if (s_split == null)
			s_split = new ActionsMesh.SplitMeshAction();
		return s_split;
	}

	/** Model > Refine Meshes: refines or coarsens the selected meshes. */
	public static guiAction getRefineAction() {
		if (s_refine == null)
			s_refine = new ActionsMesh.RefineMeshAction();
		return s_refine;
	}

	/** Model > Merge Meshes: merges the selected meshes into one. */
	public static guiAction getMergeAction() {
		if (s_merge == null)
			s_merge = new ActionsMesh.MergeMeshAction();
		return s_merge;
	}

	/**
	 * Enables Split and Refine when meshes (or groups of them) are selected
	 * and the model may be edited, Merge when what is selected can be merged.
	 */
	public static void updateActions() {
		// With no application or model, all three actions are disabled.
		PyroMod mod = EltaBex.getApp() == null ? null : EltaBex.getApp().getMediator();
		boolean meshes = mod != null && !mod.isWriteProtected()
				&& !mod.getSelectionModel().getSelected(IPyroObject.class, Grid.class, GridList.class).isEmpty();
		getSplitAction().setEnabled(meshes);
		getRefineAction().setEnabled(meshes);
		// mod is not null here whenever meshes is true, by the short-circuit of &&.
		getMergeAction().setEnabled(meshes && ActionsMesh.MergeMeshAction.isMergeOptionAvailable(mod.getSelectionModel()));
	}
}
