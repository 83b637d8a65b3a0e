/*
 * Manager dialog for the reactions in a ReactionList, built on ManagerDlg with New, Library,
 * Rename and Delete actions and a ReactionConfigPanel editor. init must be called with the list
 * first; updateActions then sets which actions are enabled from whether a list is set and a row is
 * selected, and runs again on each selection change. The New action opens NewReactionDlg, builds
 * the reaction from its answers and adds it through the domain's task manager.
 */
package eltabex.gui.reaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class ReactionManagerDlg extends ManagerDlg<Reaction, ReactionList> {

    private static final long serialVersionUID = -1037669556045030814L;

    /**
     * updateActions and init reach these by index, so the order must stay 0 New, 1 Library, 2
     * Rename, 3 Delete.
     */
    private final Action[] d_actions = { new NewAction(),
            new LibraryAction(Reaction.class),
            new RenameAction<Reaction>(this, Intl.intl("reaction")),
            new DeleteAction() };

    private final IEditor<Reaction> d_editor = new ReactionConfigPanel();

    private ReactionList d_mgr;

    /**
     * Create the reaction manager dialog.
     */
    public ReactionManagerDlg(final JFrame parent) {
        super(parent, Intl.intl("Edit Reactions"), true);
    }

    private void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null);
        // Rename and Delete also need a selected row; getSelectedIx is -1 when none is selected.
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        d_actions[3].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        super.valueChanged(e);
        updateActions();
    }

    public void init(final ReactionList mgr, final Reaction item) {
        // The rename action is given the same list before the base dialog is initialised.
        d_mgr = mgr;

        ((RenameAction<Reaction>) d_actions[2]).init(d_mgr);

        super.init(d_mgr, d_editor, d_actions, item);
        updateActions();
    }

    /**
     * new action
     */
    private class NewAction extends guiAction {

        private static final long serialVersionUID = 4782684556427102237L;

        public NewAction() {
            super(Intl.intl("New") + "...");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (!preSave()) {
                return;
            }

            // The selected reaction, if any, is passed to NewReactionDlg as the active reaction
            // for its template combo; with no selection null is passed.
            final int selectedIx = getList().getSelectedIx();

            Reaction activeReac;
            if (selectedIx > -1) {
                activeReac = getList().getItem(selectedIx);
            } else {
                activeReac = null;
            }

            final NewReactionDlg npd = new NewReactionDlg(d_mgr, activeReac);
            if (npd.doModal() != 1) {
                return;
            }

            final String newName = npd.getName();
            final Reaction baseReac = npd.getBaseReac();
            // The default fuel is set only when the new reaction has none, and imprint from the
            // template runs after that, so the template is applied last.
            final Reaction newReac = new Reaction(newName, false);
            if (newReac.getFuel() == null) {
                newReac.setFuel(ExSpecList.getDefaultFuel(true));
            }
            if (baseReac != null) {
                newReac.imprint(baseReac);
            }

            final AddTask atask = new AddTask<Reaction>(d_mgr, newReac);

            // select new reaction
            final PyroMod mod = (PyroMod) d_mgr.getDomain();
            // The add runs as a child of a SelectTask for the new reaction, and all child tasks
            // run through one exec call under the name New Reaction.
            final SelectTask stask = new SelectTask(mod, newReac);

            stask.addTask(atask);

            // set active reaction if this is only reaction
            if (mod.getReactions().flatten().size() == 0) {
                stask.addTask(mod.getReactions()
                        .taskSetActiveReaction(newReac));
            }

            // execute all
            mod.getTaskManager().exec(stask, Intl.intl("New Reaction"));
            
            // The view is rebuilt from the list first, so the new reaction is present when it is
            // selected.
            getList().updateModelView(d_mgr);
            getList().select(newReac);
            updateActions();
        }
    }
}
