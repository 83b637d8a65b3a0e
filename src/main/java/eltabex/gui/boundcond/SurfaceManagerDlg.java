/*
 * Lets the user browse, create, rename and delete the model's surfaces, using the list-plus-editor
 * layout of ManagerDlg with a SurfacePanel as the editor. init must be called with a surface
 * manager before use. Until then the manager is null, and updateActions disables every action.
 * Each selection change reruns updateActions, which keeps rename and delete off for predefined
 * surfaces and when nothing is selected. New surfaces copy a base surface's properties. They are
 * added and selected through the model's task manager in a single exec call.
 */
package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * Surface manager dialog.
 */

public class SurfaceManagerDlg extends ManagerDlg {

    private static final long serialVersionUID = -4241798481548645763L;
    /**
     * The order of this array is fixed. updateActions enables entries by index (0 New, 1 Library,
     * 2 Rename, 3 Delete), and init casts index 2 to RenameAction.
     */
    private final Action[] d_actions;
    private final IEditor d_editor;
    private SurfaceManager d_surfMgr;
    private JFrame d_owner;

    public SurfaceManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Surfaces"), true);

        d_owner = owner;

        d_actions = new Action[] { new NewAction(), new LibraryAction(Surface.class),
            new RenameAction<Surface>(this, Intl.intl("surface")),
            new DeleteAction() };

        d_editor = new SurfacePanel(this);
    }

    private void updateActions() {
        int sel = getList().getSelectedIx();
        // With no selection, sel is -1 and isPredef is false. Rename and delete are still kept off
        // because they also require sel > -1.
        boolean isPredef = sel > -1 ? ((Surface) getList().getItem(sel)).isPredefined() : false;

        d_actions[0].setEnabled(d_surfMgr != null);
        d_actions[1].setEnabled(d_surfMgr != null);
        d_actions[2].setEnabled(d_surfMgr != null && sel > -1 && !isPredef);
        d_actions[3].setEnabled(d_surfMgr != null && sel > -1 && !isPredef);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        updateActions();
    }

    /**
     * The manager is stored before super.init and updateActions run, because the rename action and
     * the enabled state of all four actions depend on it.
     */
    public void init(SurfaceManager surfMgr, Surface s) {
        d_surfMgr = surfMgr;
        ((RenameAction) d_actions[2]).init(d_surfMgr);
        super.init(d_surfMgr, d_editor, d_actions, s);
        updateActions();
    }

    private class NewAction extends guiAction {

        private static final long serialVersionUID = -4464281587526765803L;

        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // If preSave returns false, the action stops before the new-surface dialog opens, so
            // nothing changes.
            if (!preSave()) {
                return;
            }

            int ix = getList().getSelectedIx();
            Surface s = ix >= 0 ? (Surface) getList().getItem(ix) : null;
            NewSurfaceDlg newSurfDlg = new NewSurfaceDlg(SurfaceManagerDlg.this, d_surfMgr, s);
                
            // Get the model for use by the task manager.
            PyroMod surfMod = (PyroMod) d_surfMgr.getDomain();

            // A surface is created only when doModal returns 1. Any other result leaves the
            // manager and the list untouched.
            if (newSurfDlg.doModal() == 1) {
                // base surface as specified in Dialog, or inert surface.
                Surface baseSurf = newSurfDlg.getBaseMat();
                if (baseSurf == null)
                    baseSurf = d_surfMgr.get(PredefSurf.INERT);

                // Create surface with the name from newSurfDlg,
                // copying the rest of its properties from the base surface.
                Surface surf = new Surface(newSurfDlg.getName(), baseSurf.getColor(),
                        baseSurf.getAppearance(), baseSurf.getSurfDesc());
                surf.setCustomFDSProps(baseSurf.getCustomFDSProps());

                // Add surface to surface manager
                AddTask<Surface> at = new AddTask<Surface>(d_surfMgr, surf);
                // Mark surface as being selected in Surface Model
                SelectTask st = new SelectTask(surfMod, surf);
                // The AddTask is nested inside the SelectTask, so a single exec call with one
                // label both adds and selects the surface.
                st.addTask(at);
                surfMod.getTaskManager().exec(st, Intl.intl("New Surface"));

                // The list is rebuilt from the manager before selecting the new surface, since it
                // is not in the list until then. The editor is then marked unmodified for the
                // surface it now shows.
                getList().updateModelView(d_surfMgr);
                getList().select(surf);
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
}
