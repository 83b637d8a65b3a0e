package eltabex.gui.geom;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;

/**
 * The items of the main frame's Edit menu that act on the geometry of the
 * selected objects: Rotate, Scale and Transform (move or copy them), and
 * Properties (the object properties dialog).
 */
public final class GeomActions {
	/**
	 * Each action is made on its first request and then kept, so menu and toolbar items share its
	 * enabled state.
	 */
	private static guiAction s_rotate, s_scale, s_transform, s_properties;

	private GeomActions() {
	}

	/** Edit > Rotate: turns the selected objects, or copies of them, about an axis. */
	public static guiAction getRotateAction() {
		if (s_rotate == null) {
			s_rotate = new guiAction(Intl.intl("R&otate...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					List<IPyroObject> sel = selectedGeometry();
					// A null selection means the user has already been told why nothing opens.
					if (sel != null)
						new RotateDialog(EltaBex.getApp().getMediator(), sel).doModal();
				}
			};
			s_rotate.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Rotate the selected objects"));
		}
		return s_rotate;
	}

	/** Edit > Scale: scales the selected objects, or copies of them, about a point. */
	public static guiAction getScaleAction() {
		if (s_scale == null) {
			s_scale = new guiAction(Intl.intl("&Scale...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					List<IPyroObject> sel = selectedGeometry();
					if (sel != null)
						new ScaleDialog(EltaBex.getApp().getMediator(), sel).doModal();
				}
			};
			s_scale.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Scale the selected objects"));
		}
		return s_scale;
	}

	/** Edit > Transform: moves the selected objects by an offset, or makes offset copies of them. */
	public static guiAction getTransformAction() {
		if (s_transform == null) {
			s_transform = new guiAction(Intl.intl("&Transform...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					List<IPyroObject> sel = selectedGeometry();
					if (sel != null)
						new TranslateDialog(EltaBex.getApp().getMediator(), sel).doModal();
				}
			};
			s_transform.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Move or copy the selected objects"));
		}
		return s_transform;
	}

	/** Edit > Properties: the object properties dialog of the selected objects. */
	public static guiAction getPropertiesAction() {
		if (s_properties == null) {
			s_properties = new guiAction(Intl.intl("&Properties...")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					List<IPyroObject> sel = selectedGeometry();
					if (sel == null)
						return;
					EltaBex app = EltaBex.getApp();
					ObjectPropsDlg dlg = new ObjectPropsDlg(app.getMainFrame(), app.getMediator(), sel);
					// The objects change only when the dialog is accepted.
					if (dlg.doModal() == guiDialog.OK)
						dlg.saveData();
				}
			};
			s_properties.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the geometry and properties of the selected objects"));
		}
		return s_properties;
	}

	/** Enables the actions when the model can be changed and objects with a geometry are selected. */
	public static void updateActions() {
		EltaBex app = EltaBex.getApp();
		// This may run with no application or model, and then the actions are disabled.
		PyroMod mod = app == null ? null : app.getMediator();
		Collection<IPyroObject> sel = mod == null ? Collections.<IPyroObject> emptyList()
				: mod.getSelectionModel().getSelection();
		boolean enabled = mod != null && !mod.isWriteProtected()
				&& !Hierarchy.flatten(sel, IPyroGeomSrc.class).isEmpty();
		// Calling the getters makes sure each action exists before it is enabled.
		for (guiAction a : new guiAction[] { getRotateAction(), getScaleAction(), getTransformAction(),
				getPropertiesAction() })
			a.setEnabled(enabled);
	}

	/**
	 * The selection, when the model can be changed and it holds objects with
	 * a geometry; else null, the user told why.
	 */
	private static List<IPyroObject> selectedGeometry() {
		EltaBex app = EltaBex.getApp();
		// Unlike updateActions, this expects an application and a model, since it runs only from
		// an action.
		PyroMod mod = app.getMediator();
		String why = null;
		// A copy, so the list handed to a dialog doesn't follow later changes of the selection.
		List<IPyroObject> sel = new ArrayList<IPyroObject>(mod.getSelectionModel().getSelection());
		// Write protection is checked first, so its message wins over an empty selection.
		if (mod.isWriteProtected())
			why = Intl.intl("The model is write-protected.");
		else if (Hierarchy.flatten(sel, IPyroGeomSrc.class).isEmpty())
			why = Intl.intl("Select the objects to edit first.");
		if (why == null)
			return sel;
		JOptionPane.showMessageDialog(app.getMainFrame(), why, Intl.intl("Edit"), JOptionPane.INFORMATION_MESSAGE);
		return null;
	}
}
