/*
 * Manager dialog for browsing and editing the particles in a ParticleList, built on ManagerDlg
 * with New, Library, Rename and Delete actions and a ParticleParamPanel editor. init must be
 * called with the list before use; it hands the list to the rename action and the base dialog.
 * updateActions then sets which actions are enabled from whether a list is set and a row is
 * selected, and runs again on every selection change.
 */
package eltabex.gui.particle;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

/**
 * dialog to browse and edit particles
 */
public class ParticleManagerDlg extends ManagerDlg<Particle, ParticleList> {

    private static final long serialVersionUID = 792164701221612400L;

    /**
     * updateActions and init reach these by index, so the order must stay 0 New, 1 Library, 2
     * Rename, 3 Delete.
     */
    private final Action[] d_actions = { new NewAction(),
            new LibraryAction(Particle.class),
            new RenameAction<Particle>(this, Intl.intl("particle")),
            new DeleteAction(), };

    private final IEditor<Particle> d_editor = new ParticleParamPanel(this);

    private ParticleList d_mgr;

    /**
     * Create the particle manager dialog.
     */
    public ParticleManagerDlg(final JFrame parent) {
        super(parent, Intl.intl("Edit Particles"), true);
    }

    private void updateActions() {
        final int ix = getList().getSelectedIx();
        // Rename and Delete also need a selected row, since getSelectedIx is -1 when none is
        // selected; the Library action is not changed here.
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[2].setEnabled(d_mgr != null && ix > -1);
        d_actions[3].setEnabled(d_mgr != null && ix > -1);
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        super.valueChanged(e);
        updateActions();
    }

    public void init(final ParticleList mgr, final Particle item) {
        // The rename action is given the same list before the base dialog is initialised.
        d_mgr = mgr;

        ((RenameAction<Particle>) d_actions[2]).init(d_mgr);

        super.init(d_mgr, d_editor, d_actions, item);
        updateActions();
    }

    /**
     * new action
     */
    private class NewAction extends guiAction {

        private static final long serialVersionUID = -8644231644720328377L;

        public NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // A false result from preSave ends the action before the new particle dialog opens.
            if (!preSave()) {
                return;
            }

            final NewParticleDlg npd = new NewParticleDlg(d_mgr);
            // Any result other than 1 from doModal is treated as cancel and nothing is created.
            if (npd.doModal() != 1) {
                return;
            }

            final Particle p = npd.create();
            // The particle is added by running an AddTask through the domain's task manager under
            // the name New Particle, not by changing the list directly.
            final AddTask atask = new AddTask<Particle>(d_mgr, p);

            ((PyroMod) d_mgr.getDomain()).getTaskManager().exec(atask, Intl.intl("New Particle"));
            // The view is rebuilt from the list before selecting, so the new particle is present
            // in it when it is selected.
            getList().updateModelView(d_mgr);
            getList().select(p);

            updateActions();
        }
    }
}
