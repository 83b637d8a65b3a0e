/*
 * Dialog that asks for a name for a new particle and either a particle type or an existing
 * particle to copy, then builds the Particle. The constructor proposes a generated name and lays
 * out the rows. validateData rejects blank or already registered names. create is read after the
 * dialog is accepted: it looks at the radio choice and returns a Particle that is not yet in the
 * list, leaving the caller to add it.
 */
package eltabex.gui.particle;

import java.awt.Component;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.comboboxes.ParticleComboBox;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;

public class NewParticleDlg extends guiDialog {

    private static final long serialVersionUID = -8132843260894962985L;

    /**
     * Particle list that supplies the domain used for name generation and name checks, and the
     * particles offered as templates.
     */
    private final ParticleList d_partMgr;

    private final guiTextField d_name;

    private final guiRadioButton d_typeCB;
    
    private final PartDescCombo d_typeCombo;

    private final guiRadioButton d_templateCB;
    
    private final ParticleComboBox d_templateCombo;

    /**
     * @wbp.parser.constructor
     */
    public NewParticleDlg(final ParticleList partMgr) {
        super(Application.getApp().getActiveFrame(), Intl.intl("New Particle"),
                9);

        d_partMgr = partMgr;

        // The proposed name comes from the domain's name registry for Particle, so the field
        // starts with a name the user can accept as is.
        d_name = new guiTextField(((PyroMod) d_partMgr.getDomain()).getNames(Particle.class).generateName());
        
        d_typeCB = new guiRadioButton(Intl.intl("Particle Type:"));
        d_typeCombo = new PartDescCombo();
        LinkStatus.link(d_typeCB, new Component[] { d_typeCombo });

        d_templateCB = new guiRadioButton(Intl.intl("Particle Template:"));
        d_templateCombo = new ParticleComboBox(d_partMgr);
        LinkStatus.link(d_templateCB, new Component[] { d_templateCombo });

        guiUtil.group(new AbstractButton[] { d_typeCB, d_templateCB });

        final GridBagHelper gbh = new GridBagHelper(getDialogPane());

        gbh.addRow(Intl.intl("Particle Name:"), d_name, 0, 1.0);

        // With no particles there is nothing to copy, so only the type combo is shown, under a
        // plain label, and neither radio button is placed on the form.
        if (d_partMgr.flatten(Particle.class).isEmpty()) {
            gbh.addRow(Intl.intl("Particle Type:"), d_typeCombo, 0);
        } else {
            gbh.addRow(d_typeCB, d_typeCombo, 1.0);
            gbh.addRow(d_templateCB, d_templateCombo, 1.0);
        }
        gbh.finalizeRows();

        // The type button is selected in both layouts; in the empty case it stays selected while
        // unseen, so create always takes the type branch there.
        d_typeCB.setSelected(true);
    }

    @Override
    public boolean validateData(boolean prompt, boolean clamp) {
        if (!super.validateData(prompt, clamp)) {
            return false;
        }

        // The name is trimmed before the checks, so a name made only of spaces counts as empty.
        final String name = d_name.getText().trim();
        if (name.length() < 1) {
            showMessageBox(Intl.intl("You must name the particle."));
            requestFocusHack();
            return false;
        }

        // The trimmed name is checked against the domain's name registry for Particle, the same
        // registry that proposed the default name.
        if (((PyroMod) d_partMgr.getDomain()).getNames(Particle.class).isRegistered(name)) {
            showMessageBox(Intl.intl("Particle name is already in use.") + "\n"
                    + Intl.intl("Each particle must have a unique name."));
            requestFocusHack();
            return false;
        }

        return true;
    }

    /**
     * Builds the particle from the current choice and returns it without adding it to the particle
     * list; the name comes from the name field's value.
     */
    public Particle create() {        
        if (d_typeCB.isSelected()) {
            final PyroMod mod = (PyroMod) d_partMgr.getDomain();
            
            final String type = (String) d_typeCombo.getSelectedItem();

            // The selected string is compared by reference with the PartDescCombo constants; any
            // item that is neither the tracer nor the liquid constant becomes a solid particle.
            if (type == PartDescCombo.MASSLESS_TRACER) {
                return new Particle(d_name.getValue(), Particle.Type.TRACER, new Output(1), null);

            } else if (type == PartDescCombo.LIQUID) {
                final Particle part = new Particle(d_name.getValue(), Particle.Type.LIQUID, new Output(10), null);
                // Liquid particles get the predefined water vapor species looked up in the
                // domain's species list; with no domain the species is null.
                part.setSpecies((mod != null) ? mod.getExSpecList().find(ExSpecList.Predefined.WATER_VAPOR.getName(), ExSpec.class, true) : null);
                return part;

            } else {
                final Particle part = new Particle(d_name.getValue(), Particle.Type.SOLID, new Output(10), null);
                // Solid particles get the predefined inert surface from the domain's surface
                // manager, or null when there is no domain.
                part.setSurface((mod != null) ? mod.getSurfaceMgr().get(PredefSurf.INERT) : null);
                return part;
            }

        } else {
            // Template branch: the chosen particle is cloned and only the copy is renamed, so the
            // template keeps its own name.
            assert d_templateCB.isSelected();
            final Particle tmpl = (Particle) d_templateCombo.getSelectedItem();
            final Particle part = (Particle) tmpl.clone();
            part.setName(d_name.getValue());
            return part;
        }
    }
}
