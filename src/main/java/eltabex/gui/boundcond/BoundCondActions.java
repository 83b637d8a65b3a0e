package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.PyroGuiUtil;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.gui.guiAction;

/**
 * The items of the main frame's Model menu that edit the boundary
 * conditions of the open model: its surfaces and its materials.
 */
public final class BoundCondActions {
	/**
	 * Each action is made on first use and then shared.
	 */
	private static guiAction s_editSurfaces, s_editMaterials;

	private BoundCondActions() {
	}

	/** Model > Edit Surfaces: the surfaces of the open model, the selected surface selected. */
	public static guiAction getEditSurfacesAction() {
		if (s_editSurfaces == null) {
			s_editSurfaces = new guiAction(Intl.intl("Edit &Surfaces...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					// When editableModel gives null, no dialog is shown.
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					SurfaceManagerDlg dlg = new SurfaceManagerDlg(app.getMainFrame());
					// init comes before pack so the dialog is sized to what it shows.
					dlg.init(mod.getSurfaceMgr(), PyroGuiUtil.selected(mod, Surface.class));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					// Returns only when the dialog is closed.
					dlg.doModal();
				}
			};
			s_editSurfaces.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the surfaces of the model"));
		}
		return s_editSurfaces;
	}

	/** Model > Edit Materials: the materials of the open model, the selected material selected. */
	public static guiAction getEditMaterialsAction() {
		if (s_editMaterials == null) {
			s_editMaterials = new guiAction(Intl.intl("Edit &Materials...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					EltaBex app = EltaBex.getApp();
					PyroMod mod = PyroGuiUtil.editableModel();
					if (mod == null)
						return;
					// This dialog also takes the model, which its MaterialPanel is built from.
					MaterialManagerDlg dlg = new MaterialManagerDlg(app.getMainFrame(), mod);
					dlg.init(mod.getMaterialMgr(), PyroGuiUtil.selected(mod, Material.class));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_editMaterials.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the materials layered surfaces are made of"));
		}
		return s_editMaterials;
	}

}
