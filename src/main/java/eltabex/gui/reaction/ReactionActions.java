package eltabex.gui.reaction;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.PyroGuiUtil;
import eltabex.domain.reaction.Reaction;

import thunderheadeng.gui.guiAction;

/**
 * The item of the main frame's Model menu that edits the reactions of the open
 * model (ReactionManagerDlg).
 */
public final class ReactionActions {
    /**
     * Made once on first use; every caller shares this one action.
     */
    private static guiAction s_edit;

    private ReactionActions() {
    }

    /** Model > Edit Reactions: the reactions of the open model, the selected reaction selected. */
    public static guiAction getEditReactionsAction() {
        if (s_edit == null) {
            s_edit = new guiAction(Intl.intl("Edit &Reactions...")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    final EltaBex app = EltaBex.getApp();
                    final PyroMod mod = PyroGuiUtil.editableModel();
                    // No model can be edited, so no dialog is opened.
                    if (mod == null) {
                        return;
                    }
                    final ReactionManagerDlg dlg = new ReactionManagerDlg(app.getMainFrame());
                    // Loaded before pack so the dialog is sized to the reactions it shows.
                    dlg.init(mod.getReactions(), PyroGuiUtil.selected(mod, Reaction.class));
                    dlg.pack();
                    dlg.setLocationRelativeTo(app.getMainFrame());
                    // Blocks until the dialog is closed.
                    dlg.doModal();
                }
            };
            s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the reactions of the model"));
        }
        return s_edit;
    }
}
