package eltabex.gui.particle;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.PyroGuiUtil;
import eltabex.domain.particle.Particle;

import thunderheadeng.gui.guiAction;

/**
 * The item of the main frame's Model menu that edits the particles of the open
 * model (ParticleManagerDlg).
 */
public final class ParticleActions {
    /**
     * Made once on first use; every caller shares this one action.
     */
    private static guiAction s_edit;

    private ParticleActions() {
    }

    /** Model > Edit Particles: the particles of the open model, the selected particle selected. */
    public static guiAction getEditParticlesAction() {
        if (s_edit == null) {
            s_edit = new guiAction(Intl.intl("Edit &Particles...")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(final ActionEvent e) {
                    final EltaBex app = EltaBex.getApp();
                    final PyroMod mod = PyroGuiUtil.editableModel();
                    // No model can be edited, so no dialog is opened.
                    if (mod == null) {
                        return;
                    }
                    final ParticleManagerDlg dlg = new ParticleManagerDlg(app.getMainFrame());
                    // Loaded before pack so the dialog is sized to the particles it shows.
                    dlg.init(mod.getPartList(), PyroGuiUtil.selected(mod, Particle.class));
                    dlg.pack();
                    dlg.setLocationRelativeTo(app.getMainFrame());
                    // Blocks until the dialog is closed.
                    dlg.doModal();
                }
            };
            s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the particles of the model"));
        }
        return s_edit;
    }
}
