package eltabex.gui.particle;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.particle.Particle;

import thunderheadeng.gui.guiAction;

/**
 * The item of the main frame's Model menu that edits the particles of the open
 * model (ParticleManagerDlg).
 */
public final class ParticleActions {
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
                    final PyroMod mod = app.getMediator();
                    if (mod == null) {
                        return;
                    }
                    if (mod.isWriteProtected()) {
                        JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("The model is write-protected."),
                                Intl.intl("Write Protected"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    final ParticleManagerDlg dlg = new ParticleManagerDlg(app.getMainFrame());
                    dlg.init(mod.getPartList(), selected(mod, Particle.class));
                    dlg.pack();
                    dlg.setLocationRelativeTo(app.getMainFrame());
                    dlg.doModal();
                }
            };
            s_edit.putValue(guiAction.SHORT_DESCRIPTION, Intl.intl("Edit the particles of the model"));
        }
        return s_edit;
    }

    /** The object of the type when it is the one selected in the model; null otherwise. */
    private static <T> T selected(final PyroMod mod, final Class<T> type) {
        final Collection<IPyroObject> sel = mod.getSelectionModel().getSelection();
        if (sel.size() != 1) {
            return null;
        }
        final Object obj = sel.iterator().next();
        return type.isInstance(obj) ? type.cast(obj) : null;
    }
}
