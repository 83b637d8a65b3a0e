/*
 * Dialog that collects a name for a new reaction and, when reactions already exist, a template
 * reaction to base it on. The constructor fills the name field with a generated name and builds
 * the template combo, which also gets an extra Default entry. validateData rejects names already
 * registered or empty. After the dialog is accepted, the caller reads getName and getBaseReac.
 */
package eltabex.gui.reaction;

import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.gui.comboboxes.ReactionComboBox;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewReactionDlg extends guiDialog {

    private static final long serialVersionUID = -2361461368515213155L;

    /** reactions */
    private ReactionList d_reacList = null;

    /** reaction name */
    private guiTextField d_name = null;

    /** base reaction */
    private guiComboBox<Reaction> d_baseReac = null;

    /**
     * create a new reaction dialog
     */
    public NewReactionDlg(final ReactionList reacMgr, final Reaction activeReac) {
        super(Application.getApp().getActiveFrame(), Intl.intl("New Reaction"),
                9);

        d_reacList = reacMgr;

        // template combo box and field for reaction name
        d_baseReac = getReacCombo(d_reacList, activeReac);
        d_name = new guiTextField(generateUniqueName());

        final guiPanel dpane = getDialogPane();

        dpane.setLayout(new GridBagLayout());

        GridBagUtil.add(dpane, new guiLabel(Intl.intl("Reaction Name") + ":"),
                0, 0, 1, 1, 0, 0, 6, 12, 0,
                0.0, 0.0, 17);
        GridBagUtil.add(dpane, d_name, 1, 0, 1, 1, 0, 0, 6,
                0);

        // The template row and the Default entry appear only when the list already holds
        // reactions; getBaseReac applies the same test, so it returns null whenever this row is
        // absent.
        if (!d_reacList.flatten().isEmpty()) {
            // FDS's defaults, burning the default fuel
            final Reaction defaults = new Reaction(Intl.intl("Default"), false);
            defaults.setFuel(ExSpecList.getDefaultFuel(true));
            // The Default reaction is only an entry in the combo; it is not added to the reaction
            // list.
            d_baseReac.addItem(defaults);
            GridBagUtil.add(dpane, new guiLabel(Intl.intl("Template Reaction")
                    + ":"), 0, 1, 1, 1, 0, 0, 0,
                    12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dpane, d_baseReac, 1, 1, 1, 1, 0, 0,
                    0, 0);
        }
    }

    @Override
    public boolean validateData(boolean prompt, boolean clamp) {
        if (!super.validateData(prompt, clamp)) {
            return false;
        }

        // check if reaction name is unique
        if (nameInUse(d_name.getText())) {
            showMessageBox(Intl
                    .intl("Reaction name already in use.\nEach reaction must have a unique name."));
            requestFocusHack();
            return false;
        }

        // check if the reaction name has at least one character
        if (d_name.getText().length() < 1) {
            showMessageBox(Intl.intl("You must name the reaction."));
            requestFocusHack();
            return false;
        }

        return true;
    }

    private guiComboBox<Reaction> getReacCombo(final ReactionList reacList,
            final Reaction active) {
        // create reaction list combo box
        final guiComboBox<Reaction> comboBox = new ReactionComboBox(reacList,
                active);
        return comboBox;
    }

    @Override
    public int doModal() {
        return super.doModal();
    }

    /**
     * Overrides Component.getName, so calling getName on this dialog returns the reaction name
     * field's value instead of the component's own name.
     */
    @Override
    public String getName() {
        return d_name.getValue();
    }

    /**
     * Returns the chosen template, which may be the Default entry, or null when there were no
     * reactions to choose from.
     */
    public Reaction getBaseReac() {
        if (d_reacList.flatten().isEmpty()) {
            return null;
        }

        return (Reaction) d_baseReac.getSelectedItem();
    }
    
    /**
     * Both helpers use the domain's name registry for Reaction: this one proposes a new name, and
     * nameInUse checks whether a name is already taken.
     */
    private String generateUniqueName() {
        return ((PyroMod) d_reacList.getDomain()).getNames(Reaction.class).generateName();
    }
    
    private boolean nameInUse(final String name) {
        return ((PyroMod) d_reacList.getDomain()).getNames(Reaction.class).isRegistered(name);
    }
}
