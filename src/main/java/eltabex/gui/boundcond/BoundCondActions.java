package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.gui.guiAction;

/**
 * The items of the main frame's Model menu that edit the boundary
 * conditions of the open model: its surfaces and its materials.
 */
public final class BoundCondActions {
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
					PyroMod mod = app.getMediator();
					if (!editable(app, mod))
						return;
					SurfaceManagerDlg dlg = new SurfaceManagerDlg(app.getMainFrame());
					dlg.init(mod.getSurfaceMgr(), selected(mod, Surface.class));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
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
					PyroMod mod = app.getMediator();
					if (!editable(app, mod))
						return;
					MaterialManagerDlg dlg = new MaterialManagerDlg(app.getMainFrame(), mod);
					dlg.init(mod.getMaterialMgr(), selected(mod, Material.class));
					dlg.pack();
					dlg.setLocationRelativeTo(app.getMainFrame());
					dlg.doModal();
				}
			};
			s_editMaterials.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the materials layered surfaces are made of"));
		}
		return s_editMaterials;
	}

	/** Whether the model may be edited; the user is told when it is write-protected. */
	private static boolean editable(EltaBex app, PyroMod mod) {
		if (mod == null)
			return false;
		if (mod.isWriteProtected()) {
			JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The model is write-protected."),
					Intl.intl("Write Protected"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	/** The object of the type when it is the one selected in the model; null otherwise. */
	private static <T> T selected(PyroMod mod, Class<T> type) {
		Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
		if (sel.size() != 1)
			return null;
		Object obj = sel.iterator().next();
		return type.isInstance(obj) ? type.cast(obj) : null;
	}
}
