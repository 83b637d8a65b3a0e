/*
 * Loads one reaction into the editing fields, checks them and writes them back. init finds the
 * reaction's model and builds the fuel names from FDS's predefined species and the model's
 * predefined or primitive species. It then selects either the by-name or the by-atoms fuel choice.
 * validateData checks the rules in order and reports the first failure. preview calls save
 * directly, while commit runs save as a one-time task named Edit Reaction on the model's task
 * manager, or directly when there is no model. save pauses the model's updates, resolves the fuel
 * through fuel() and writes every field, applies the active flag last, fires the reaction's change
 * event, and resumes updates in a finally block.
 */
package eltabex.gui.reaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

/**
 * Edits a reaction (FDS's REAC record) in the reaction manager: its fuel (a
 * species of the model or of FDS's database, or a fuel FDS defines from its
 * C, H, O and N atoms), the yields of its byproducts, its heat of combustion,
 * its radiative fraction and extinction parameters, whether it is the
 * reaction FDS simulates, and custom parameters.
 * <p>
 * Rules checked before a reaction is saved: it has a fuel (a species chosen,
 * or a named fuel with carbon or hydrogen atoms); the CO and soot yields and
 * the soot hydrogen fraction lie in [0, 1], and the yields leave some of the
 * fuel's mass for the other products (their sum is at most 1); the
 * radiative fraction lies in [0, 1]; the heat of combustion (or EPUMO2) is
 * above 0 and the temperatures above absolute zero.
 */
public class ReactionConfigPanel extends guiPanel implements IEditor<Reaction> {

    private static final long serialVersionUID = 3287164398214770124L;

    /**
     * Unit of the heat of combustion and EPUMO2 fields and of their labels; the defaults 50000 and
     * 13100 are in this unit.
     */
    private static final Unit KJ_PER_KG = SIUS.unit(48);

    /**
     * Exclusive lower bound for the critical flame and auto-ignition temperatures, compared in
     * Celsius, so exactly -273.15 is rejected.
     */
    private static final double ABSOLUTE_ZERO_C = -273.15;

    /**
     * Made read-only in the constructor; the reaction's name is shown but not edited here.
     */
    private final guiTextField d_name = new guiTextField();
    /**
     * The description, written back with setFYI after the custom parameters.
     */
    private final guiTextField d_fyi = new guiTextField();
    /**
     * When a change of this box is saved, ticking it activates the reaction through the model's
     * reaction list.
     */
    private final guiCheckBox d_active = new guiCheckBox(Intl.intl("Active (the reaction FDS simulates)"));

    /**
     * The fuel is either a species chosen by name (this pair) or a fuel named below with its atom
     * counts; the constructor groups the two radio buttons.
     */
    private final guiRadioButton d_fuelSpecRB = new guiRadioButton(Intl.intl("Fuel Species:"));
    /**
     * Holds species names, not ExSpec objects; fuel() maps the chosen name back to a species.
     */
    private final guiComboBox<String> d_fuelSpec = new guiComboBox<String>();
    private final guiRadioButton d_fuelAtomsRB = new guiRadioButton(Intl.intl("Fuel Defined by Atoms:"));
    private final guiTextField d_fuelName = new guiTextField();
    /**
     * Atom counts of a fuel defined by atoms; save passes them to setFuelComp in the order H, C,
     * O, N.
     */
    private final guiDoubleField d_C = new guiDoubleField(0);
    private final guiDoubleField d_H = new guiDoubleField(0);
    private final guiDoubleField d_O = new guiDoubleField(0);
    private final guiDoubleField d_N = new guiDoubleField(0);

    /**
     * The CO and soot yields and the soot hydrogen fraction must each lie in [0, 1], and the two
     * yields may sum to at most 1.
     */
    private final guiDoubleField d_coYield = new guiDoubleField(0);
    private final guiDoubleField d_sootYield = new guiDoubleField(0);
    private final guiDoubleField d_sootH = new guiDoubleField(0.1);
    private final guiCheckBox d_radFracCB = new guiCheckBox(Intl.intl("Radiative Fraction:"));
    /**
     * 0.35 is shown when the reaction's radiative fraction is not a constant; save stores null
     * when the box is cleared.
     */
    private final guiDoubleField d_radFrac = new guiDoubleField(0.35);

    /**
     * Chooses whether energy release is given as a heat of combustion or as energy per unit mass
     * of oxygen; the constructor groups this button with the EPUMO2 one.
     */
    private final guiRadioButton d_hocRB = new guiRadioButton(Intl.intl("Heat of Combustion:"));
    private final guiConstUnitDoubleField d_hoc = new guiConstUnitDoubleField(KJ_PER_KG, 50000);
    private final guiRadioButton d_epumo2RB = new guiRadioButton(Intl.intl("Energy per Unit Mass O2:"));
    private final guiConstUnitDoubleField d_epumo2 = new guiConstUnitDoubleField(KJ_PER_KG, 13100);
    private final guiCheckBox d_ideal = new guiCheckBox(Intl.intl("Ideal Heat of Combustion"));

    private final guiCheckBox d_suppression = new guiCheckBox(Intl.intl("Allow Extinction (Suppression)"));
    /**
     * The default 1427 °C is replaced by the reaction's value in init.
     */
    private final guiConstUnitDoubleField d_critTemp = new guiConstUnitDoubleField(SI.CELSIUS, 1427);
    private final guiCheckBox d_autoIgnCB = new guiCheckBox(Intl.intl("Auto-Ignition Temperature:"));
    /**
     * 0 °C is only the shown default; an unticked box makes save store null.
     */
    private final guiConstUnitDoubleField d_autoIgn = new guiConstUnitDoubleField(SI.CELSIUS, 0);

    /**
     * The Advanced tab, holding the custom parameters and the force-write flag.
     */
    private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);

    /** The model of the reaction loaded (its species are the fuels offered). */
    private PyroMod d_mod;

    /**
     * Groups the radio buttons, links each choice to its fields, and lays out the Fuel,
     * Byproducts, Energy and Extinction, and Advanced tabs; it then calls init(null) so the panel
     * starts empty and disabled.
     */
    public ReactionConfigPanel() {
        super(new BorderLayout());
        d_name.setEditable(false);
        guiUtil.group(new AbstractButton[] { d_fuelSpecRB, d_fuelAtomsRB });
        guiUtil.group(new AbstractButton[] { d_hocRB, d_epumo2RB });
        LinkStatus.link(d_fuelSpecRB, d_fuelSpec);
        // The atom choice drives the fuel name and all four atom fields together.
        LinkStatus.link(d_fuelAtomsRB, d_fuelName, d_C, d_H, d_O, d_N);
        LinkStatus.link(d_radFracCB, d_radFrac);
        LinkStatus.link(d_hocRB, d_hoc);
        LinkStatus.link(d_epumo2RB, d_epumo2);
        LinkStatus.link(d_autoIgnCB, d_autoIgn);

        final guiPanel fuel = new guiPanel();
        GridBagHelper gbh = new GridBagHelper(fuel, true);
        gbh.addRow(Intl.intl("Reaction ID:"), d_name, 0, 1.0);
        gbh.addRow(Intl.intl("Description:"), d_fyi, 0, 1.0);
        gbh.addRow(d_active, 0);
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Fuel")));
        gbh.addIdentRow(d_fuelSpecRB, d_fuelSpec, 0, 1.0);
        gbh.addIdentRow(d_fuelAtomsRB, d_fuelName, 0, 1.0);
        gbh.indent();
        gbh.indent();
        gbh.addRow(Intl.intl("Carbon Atoms (C):"), d_C, 0, 1.0);
        gbh.addRow(Intl.intl("Hydrogen Atoms (H):"), d_H, 0, 1.0);
        gbh.addRow(Intl.intl("Oxygen Atoms (O):"), d_O, 0, 1.0);
        gbh.addRow(Intl.intl("Nitrogen Atoms (N):"), d_N, 0, 1.0);
        gbh.finalizeRows();

        final guiPanel products = new guiPanel();
        gbh = new GridBagHelper(products, true);
        gbh.addRow(Intl.intl("CO Yield:"), d_coYield, 0, 1.0);
        gbh.addRow(Intl.intl("Soot Yield:"), d_sootYield, 0, 1.0);
        gbh.addRow(Intl.intl("Hydrogen Fraction in Soot:"), d_sootH, 0, 1.0);
        gbh.addRow(d_radFracCB, d_radFrac, 0, 1.0);
        gbh.finalizeRows();

        final guiPanel energy = new guiPanel();
        gbh = new GridBagHelper(energy, true);
        gbh.addRow(d_hocRB, d_hoc, unitLabel(KJ_PER_KG));
        gbh.addRow(d_epumo2RB, d_epumo2, unitLabel(KJ_PER_KG));
        gbh.addRow(d_ideal, 0);
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Extinction")));
        gbh.addIdentRow(d_suppression, 0);
        gbh.addIdentRow(Intl.intl("Critical Flame Temperature:"), d_critTemp, unitLabel(SI.CELSIUS));
        gbh.addIdentRow(d_autoIgnCB, d_autoIgn, unitLabel(SI.CELSIUS));
        gbh.finalizeRows();

        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Intl.intl("Fuel"), fuel);
        tabs.addTab(Intl.intl("Byproducts"), products);
        tabs.addTab(Intl.intl("Energy and Extinction"), energy);
        tabs.addTab(Intl.intl("Advanced"), d_customPnl);
        add(tabs, BorderLayout.CENTER);

        init(null);
    }

    /**
     * Builds a label showing a unit's text beside its field.
     */
    private static Component unitLabel(final Unit unit) {
        return new guiLabel(unit.toString());
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public void init(final Reaction reac) {
        // A null reaction disables the panel and clears only the name and the custom fields; d_mod
        // and the other fields keep their last values.
        setEnabled(reac != null);
        if (reac == null) {
            d_name.setText("");
            d_customPnl.clear();
            setModified(false);
            return;
        }
        // The reaction's own PyroMod domain comes first, then the application's mediator, then no
        // model when there is no application.
        d_mod = reac.getDomain() instanceof PyroMod ? (PyroMod) reac.getDomain()
                : EltaBex.getApp() == null ? null : EltaBex.getApp().getMediator();

        d_name.setText(reac.getName());
        d_fyi.setText(reac.getFYI());
        d_active.setSelected(reac.isActive());

        // the fuels offered: the model's species and FDS's, by name
        final ExSpec fuel = reac.getFuel();
        // A TreeSet sorts the names and drops duplicates, so a model species sharing a predefined
        // name is listed once.
        final TreeSet<String> names = new TreeSet<String>(ExSpecList.PREDEFINED.keySet());
        if (d_mod != null) {
            for (final ExSpec x : d_mod.getExSpecList().flatten()) {
                if (isFuelSpecies(x)) {
                    names.add(x.getName());
                }
            }
        }
        // The current fuel is added even when it is not in the model's list, so it can be shown
        // selected.
        if (fuel != null && isFuelSpecies(fuel)) {
            names.add(fuel.getName());
        }
        d_fuelSpec.setItems(names.toArray(new String[names.size()]));
        // An implicit fuel selects the atom choice, and any other fuel, or none, selects the name
        // choice. E.g. an implicit fuel named MYFUEL ticks the atom button and puts MYFUEL in the
        // name field.
        final boolean byAtoms = fuel != null && fuel.getType() == ExSpec.TYPE_IMPLICIT;
        d_fuelSpecRB.setSelected(!byAtoms);
        d_fuelAtomsRB.setSelected(byAtoms);
        if (fuel != null && !byAtoms) {
            d_fuelSpec.setSelectedItem(fuel.getName());
        } else {
            // With no fuel, or a fuel defined by atoms, the name combo is left without a
            // selection.
            d_fuelSpec.setSelectedIndex(-1);
        }
        // byAtoms is true only when fuel is non-null, so getName is never called on null here.
        d_fuelName.setText(byAtoms ? fuel.getName() : "");
        d_C.setValue(reac.getC());
        d_H.setValue(reac.getH());
        d_O.setValue(reac.getO());
        d_N.setValue(reac.getN());

        d_coYield.setValue(reac.getCOYield());
        d_sootYield.setValue(reac.getSootYield());
        d_sootH.setValue(reac.getSootHFraction());
        // A non-constant radiative fraction clears the box and shows 0.35, while a constant one is
        // read as a plain number (Unit.ONE).
        final boolean radFrac = reac.getRadiativeFraction().isConstant();
        d_radFracCB.setSelected(radFrac);
        d_radFrac.setValue(radFrac ? ((UnitDouble) reac.getRadiativeFraction().val).getValue(Unit.ONE) : 0.35);

        // Any energy type other than HEAT_OF_COMBUSTION selects the EPUMO2 button.
        final boolean hoc = reac.getEnergyType() == Reaction.EnergyRelease.HEAT_OF_COMBUSTION;
        d_hocRB.setSelected(hoc);
        d_epumo2RB.setSelected(!hoc);
        // A heat of combustion that is not a constant shows 50000 in the field's unit.
        d_hoc.setValue(reac.getHeatOfCombustion().isConstant() ? (UnitDouble) reac.getHeatOfCombustion().val
                : new UnitDouble(50000, KJ_PER_KG));
        d_epumo2.setValue(reac.getEpumo2());
        d_ideal.setSelected(reac.isIdeal());

        d_suppression.setSelected(reac.allowSuppression());
        d_critTemp.setValue(reac.getCritFlameTemp());
        // A non-constant auto-ignition temperature likewise clears its box and shows 0 °C.
        final boolean autoIgn = reac.getAutoIgnitionTemp().isConstant();
        d_autoIgnCB.setSelected(autoIgn);
        d_autoIgn.setValue(autoIgn ? (UnitDouble) reac.getAutoIgnitionTemp().val : new UnitDouble(0, SI.CELSIUS));

        d_customPnl.load(Collections.singletonList(reac),
                new CustomFDSPanel.AdvPropWrapper<Boolean>(Boolean.valueOf(reac.isForceWrite()),
                        CustomFDSPanel.FORCE_WRITE));
        // Done last, so the loading above does not leave the panel marked as modified.
        setModified(false);
    }

    /** Whether a species may be a fuel chosen by name: not a lumped species, nor one FDS defines itself. */
    private static boolean isFuelSpecies(final ExSpec x) {
        // An implicit species fails this test, so it is offered only through the atom fields.
        return x.getType() == ExSpec.TYPE_PREDEFINED || x.getType() == ExSpec.TYPE_PRIMITIVE;
    }

    /**
     * Checks the fields, then the rules of a reaction (see the class
     * comment); a problem is shown when showMessage is set.
     */
    @Override
    public boolean validateData(final boolean showMessage, final boolean store) {
        // The base panel's field checks run first; the rules then run in order, and the first
        // failure is reported and stops the check.
        if (!super.validateData(showMessage, store)) {
            return false;
        }

        if (d_fuelSpecRB.isSelected()) {
            if (d_fuelSpec.getSelectedItem() == null) {
                return invalid(showMessage, d_fuelSpec, Intl.intl("Choose the fuel of the reaction."));
            }
        } else if (d_fuelAtomsRB.isSelected()) {
            // Trimmed, so a name made only of spaces counts as empty and is rejected.
            final String name = d_fuelName.getText().trim();
            if (name.isEmpty()) {
                return invalid(showMessage, d_fuelName, Intl.intl("Name the fuel of the reaction."));
            }
            // The name may not match a predefined species or a model species that is not implicit;
            // a match with an implicit model species passes.
            final ExSpec other = d_mod == null ? null : d_mod.getExSpecList().find(name, ExSpec.class, true);
            if (ExSpecList.isPredefinedSpecies(name) || other != null && other.getType() != ExSpec.TYPE_IMPLICIT) {
                return invalid(showMessage, d_fuelName, String.format(Intl.intl(
                        "A species named %s is already defined.\nChoose it as the fuel species, or name the fuel otherwise."),
                        name));
            }
            // Each atom count must be 0 or more.
            for (final guiDoubleField f : new guiDoubleField[] { d_C, d_H, d_O, d_N }) {
                if (f.getValue() < 0) {
                    return invalid(showMessage, f, Intl.intl("The numbers of atoms of the fuel cannot be negative."));
                }
            }
            // C and H together must be above 0: C 0 with H 0 fails, while C 0 with H 2 passes.
            if (d_C.getValue() + d_H.getValue() <= 0) {
                return invalid(showMessage, d_C, Intl.intl("The fuel must hold carbon or hydrogen atoms."));
            }
        } else {
            // Neither radio button is selected, so this is reported as no fuel chosen.
            return invalid(showMessage, d_fuelSpecRB, Intl.intl("Choose the fuel of the reaction."));
        }

        // Through isFraction, a null value is rejected along with anything outside [0, 1].
        for (final guiDoubleField f : new guiDoubleField[] { d_coYield, d_sootYield, d_sootH }) {
            if (!isFraction(f.getValue())) {
                return invalid(showMessage, f, Intl.intl("Yields and fractions must lie between 0 and 1."));
            }
        }
        // E.g. CO 0.6 and soot 0.5 each pass alone but sum to 1.1 and fail, while 0.6 and 0.4 sum
        // to exactly 1 and pass.
        if (d_coYield.getValue() + d_sootYield.getValue() > 1) {
            return invalid(showMessage, d_coYield,
                    Intl.intl("The CO and soot yields together cannot exceed 1 (the mass of fuel burnt)."));
        }
        // Checked only when the box is ticked, since save otherwise stores null.
        if (d_radFracCB.isSelected() && !isFraction(d_radFrac.getValue())) {
            return invalid(showMessage, d_radFrac, Intl.intl("The radiative fraction must lie between 0 and 1."));
        }

        // Only the selected energy field is checked; NaN fails the negated comparison.
        if (d_hocRB.isSelected() && !(d_hoc.getValue().getValue(KJ_PER_KG) > 0)) {
            return invalid(showMessage, d_hoc, Intl.intl("The heat of combustion must be above 0."));
        }
        if (d_epumo2RB.isSelected() && !(d_epumo2.getValue().getValue(KJ_PER_KG) > 0)) {
            return invalid(showMessage, d_epumo2, Intl.intl("The energy released per unit mass of oxygen must be above 0."));
        }
        // The critical flame temperature is always checked, the auto-ignition one only when
        // ticked; both failures focus the critical flame field.
        if (!(d_critTemp.getValue().getValue(SI.CELSIUS) > ABSOLUTE_ZERO_C)
                || d_autoIgnCB.isSelected() && !(d_autoIgn.getValue().getValue(SI.CELSIUS) > ABSOLUTE_ZERO_C)) {
            return invalid(showMessage, d_critTemp, Intl.intl("Temperatures must lie above absolute zero."));
        }
        return true;
    }

    /**
     * A closed range, so 0 and 1 both pass.
     */
    private static boolean isFraction(final Double v) {
        return v != null && v >= 0 && v <= 1;
    }

    /**
     * Messages are parented to this panel; it always returns false, so each rule can reject in one
     * return statement.
     */
    private boolean invalid(final boolean showMessage, final JComponent field, final String message) {
        if (showMessage) {
            guiDialog.showInvalidEntryMessage(this, message);
            field.requestFocusInWindow();
        }
        return false;
    }

    @Override
    public Reaction preview(final Reaction reac) {
        // Writes straight into the reaction, without a task or the Edit Reaction name.
        save(reac);
        return reac;
    }

    /** Saves the edits into the reaction through the model's task manager. */
    @Override
    public Reaction commit(final Reaction reac) {
        final AOneTimeTask task = new AOneTimeTask() {
            @Override
            public void run() {
                save(reac);
            }
        };
        // Without a model, the save runs directly.
        if (d_mod != null) {
            d_mod.getTaskManager().exec(task, Intl.intl("Edit Reaction"));
        } else {
            task.run();
        }
        // The edits now live in the reaction, so the panel is marked unmodified.
        setModified(false);
        return reac;
    }

    private void save(final Reaction reac) {
        if (d_mod != null) {
            d_mod.pauseUpdates();
        }
        try {
            // The fuel is resolved before its composition is set; setFuelComp takes H, C, O, N in
            // that order.
            reac.setFuel(fuel(reac));
            if (d_fuelAtomsRB.isSelected()) {
                reac.setFuelComp(d_H.getValue(), d_C.getValue(), d_O.getValue(), d_N.getValue());
            } else {
                // FDS knows the species' atoms
                reac.setFuelComp(0, 0, 0, 0);
            }
            reac.setYields(d_coYield.getValue(), d_sootYield.getValue());
            reac.setSootHFraction(d_sootH.getValue());
            // null means the reaction keeps no constant radiative fraction.
            reac.setRadiativeFraction(d_radFracCB.isSelected() ? new UnitDouble(d_radFrac.getValue(), Unit.ONE) : null);

            reac.setEnergyType(d_hocRB.isSelected() ? Reaction.EnergyRelease.HEAT_OF_COMBUSTION
                    : Reaction.EnergyRelease.EPUMO2);
            // The heat of combustion is written only when selected, so choosing EPUMO2 keeps the
            // reaction's old heat of combustion; EPUMO2 itself is written either way.
            if (d_hocRB.isSelected()) {
                reac.setHeatOfCombustion(d_hoc.getValue());
            }
            reac.setEpumo2(d_epumo2.getValue());
            reac.setIdeal(d_ideal.isSelected());

            reac.setSuppression(d_suppression.isSelected());
            reac.setCritFlameTemp(d_critTemp.getValue());
            // none: FDS's
            reac.setAutoIgnitionTemp(d_autoIgnCB.isSelected() ? d_autoIgn.getValue() : null);

            // The custom parameters are saved before the description and the active flag.
            d_customPnl.save(Collections.singletonList(reac));
            reac.setFYI(d_fyi.getText());

            // Only a change of the flag is applied. Activating with a model runs the reaction
            // list's task at once, inside this save; deactivating, or activating without a model,
            // just sets the flag.
            if (d_active.isSelected() != reac.isActive()) {
                if (d_active.isSelected() && d_mod != null) {
                    d_mod.getReactions().taskSetActiveReaction(reac).run();
                } else {
                    reac.setActive(d_active.isSelected());
                }
            }
            // Fired once, after all the setters above.
            reac.changedEvt();
        } finally {
            if (d_mod != null) {
                d_mod.resumeUpdates();
            }
        }
    }

    /**
     * The fuel chosen: the reaction's own when it is the one chosen, else the
     * model's species of the name, else a copy of FDS's; a fuel defined by
     * atoms is a species FDS defines itself.
     */
    private ExSpec fuel(final Reaction reac) {
        // E.g. when the name combo holds a name that neither the old fuel nor the model's species
        // list has, a new ExSpec is built from FDS's predefined entry of that name.
        final ExSpec old = reac.getFuel();
        if (d_fuelAtomsRB.isSelected()) {
            final String name = d_fuelName.getText().trim();
            // An implicit old fuel is reused only under the same trimmed name; any other name
            // gives a new implicit species.
            if (old != null && old.getType() == ExSpec.TYPE_IMPLICIT && old.getName().equals(name)) {
                return old;
            }
            return new ExSpec(name, ExSpec.TYPE_IMPLICIT);
        }
        final String name = d_fuelSpec.getSelectedItem();
        // An old fuel chosen by name is reused only when it is still predefined or primitive and
        // its name is the one selected.
        if (old != null && isFuelSpecies(old) && old.getName().equals(name)) {
            return old;
        }
        final ExSpec x = d_mod == null ? null : d_mod.getExSpecList().find(name, ExSpec.class, true);
        if (x != null) {
            return x;
        }
        return new ExSpec(ExSpecList.getPredefinedSpecies(name));
    }
}
