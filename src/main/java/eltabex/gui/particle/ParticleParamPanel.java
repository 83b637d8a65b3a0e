/*
 * Loads one particle into the editing fields, checks them and writes them back into the particle.
 * init fills the fields from a particle, or clears and disables the panel for null, and records
 * the particle's type and model. validateData then checks the class rules against the fields and
 * reports the first failure. preview hands the particle straight to save, while commit runs save
 * inside a one-time task named Edit Particle on the model's task manager. save pauses the model's
 * updates while it writes and resumes them in a finally block. Optional values (color, initial
 * temperature, SIGMA_D, age) are stored as null when their checkbox is cleared.
 */
package eltabex.gui.particle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;

/**
 * Edits a particle (FDS's PART record) in the particle manager: what its
 * particles are made of (the species of liquid droplets, the surface of
 * solid particles), their color, their size distribution, their initial
 * temperature, how they are written to the output and how long they live,
 * and custom parameters. A particle's type is set when it is created.
 * <p>
 * Rules checked before a particle is saved: droplets have a species and
 * solid particles a surface; the median diameter is above 0, as are GAMMA_D
 * and SIGMA_D; the sampling factor is at least 1, the age above 0 and the
 * initial temperature above absolute zero.
 */
public class ParticleParamPanel extends guiPanel implements IEditor<Particle> {

    private static final long serialVersionUID = -6185129452731390117L;

    /**
     * Unit of the median diameter field and of its label; validateData reads the diameter in this
     * unit, so the default 500 means 500 micrometres.
     */
    private static final Unit MICRON = Unit.valueOf("\u00b5m");

    /**
     * Unit of the lifetime field and its label; the default of 100000 is in seconds.
     */
    private static final Unit SECOND = Unit.valueOf("s");

    /**
     * Exclusive lower bound for the initial temperature, compared in degrees Celsius, so exactly
     * -273.15 is rejected.
     */
    private static final double ABSOLUTE_ZERO_C = -273.15;

    /**
     * Parent of the invalid-entry messages shown by validateData.
     */
    private final ParticleManagerDlg d_owner;

    /**
     * Made read-only in the constructor; the particle's name is shown but never edited here.
     */
    private final guiTextField d_name = new guiTextField();
    /**
     * Shows the description of the particle's type from PartDescCombo; the type itself cannot be
     * changed in this panel.
     */
    private final guiLabel d_type = new guiLabel("");
    /**
     * The species row is shown only for liquid particles and the surface row only for solid ones;
     * init toggles both label and combo together.
     */
    private final guiLabel d_specLbl = new guiLabel(Intl.intl("Droplet Species:"));
    private final ExSpecComboBox d_species;
    private final guiLabel d_surfLbl = new guiLabel(Intl.intl("Particle Surface:"));
    private final SurfaceComboBox d_surface;
    /**
     * The checkbox-and-field pairs (color, SIGMA_D, initial temperature, age) are linked in the
     * constructor; a cleared box makes save store null for that value.
     */
    private final guiCheckBox d_colorCB = new guiCheckBox(Intl.intl("Color:"));
    private final ColorButton d_color = new ColorButton();

    /**
     * Pairs each Distribution constant with its shown label; the selected item is the constant
     * itself, which save casts back.
     */
    private final guiComboBox<Particle.Distribution> d_distribution = guiUtil.newCombo(
            Particle.Distribution.ROSIN_RAMMLER_LOGNORMAL, Intl.intl("Rosin-Rammler-Lognormal"),
            Particle.Distribution.ROSIN_RAMMLER, Intl.intl("Rosin-Rammler"),
            Particle.Distribution.LOGNORMAL, Intl.intl("Lognormal"),
            Particle.Distribution.CONST, Intl.intl("Monodisperse (Constant)"));
    /**
     * The default of 500 micrometres is replaced by the particle's diameter in init.
     */
    private final guiConstUnitDoubleField d_diameter = new guiConstUnitDoubleField(MICRON, 500);
    /**
     * GAMMA_D must be above 0 whichever distribution is chosen.
     */
    private final guiDoubleField d_gammaD = new guiDoubleField(2.4);
    private final guiCheckBox d_sigmaDCB = new guiCheckBox(Intl.intl("Lognormal Width (SIGMA_D):"));
    /**
     * 1.15 is also the value init shows when the particle has no SIGMA_D.
     */
    private final guiDoubleField d_sigmaD = new guiDoubleField(1.15);

    private final guiCheckBox d_initTempCB = new guiCheckBox(Intl.intl("Initial Temperature:"));
    /**
     * 20 °C is also what init shows when the particle has no initial temperature.
     */
    private final guiConstUnitDoubleField d_initTemp = new guiConstUnitDoubleField(SI.CELSIUS, 20);

    /**
     * The sampling factor must be at least 1.
     */
    private final guiIntField d_sampling = new guiIntField(1);
    private final guiCheckBox d_ageCB = new guiCheckBox(Intl.intl("Lifetime (Age):"));
    /**
     * 100000 s is also what init shows when the particle's output has no age.
     */
    private final guiConstUnitDoubleField d_age = new guiConstUnitDoubleField(SECOND, 100000);

    /**
     * The Advanced tab, holding the custom parameters and the force-write flag.
     */
    private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);

    /**
     * Model whose task manager and update pausing commit and save use; it starts as the
     * application's mediator and is replaced in init when the particle's domain is a PyroMod.
     */
    private PyroMod d_mod;

    /** The type of the particle loaded. */
    private Particle.Type d_loadedType;

    /**
     * Builds the Properties and Advanced tabs, then calls init(null) so the panel starts empty and
     * disabled. The species and surface combos list the mediator's species and surfaces as taken
     * here; init never rebuilds those lists.
     */
    public ParticleParamPanel(final ParticleManagerDlg owner) {
        super(new BorderLayout());
        d_owner = owner;
        final PyroMod mod = EltaBex.getApp().getMediator();
        d_mod = mod;
        d_species = new ExSpecComboBox(mod.getExSpecList(), null, null);
        d_surface = new SurfaceComboBox(mod.getSurfaceMgr(), null);
        d_name.setEditable(false);
        LinkStatus.link(d_colorCB, d_color);
        LinkStatus.link(d_sigmaDCB, d_sigmaD);
        LinkStatus.link(d_initTempCB, d_initTemp);
        LinkStatus.link(d_ageCB, d_age);

        final guiPanel props = new guiPanel();
        GridBagHelper gbh = new GridBagHelper(props, true);
        gbh.addRow(Intl.intl("Particle ID:"), d_name, 0, 1.0);
        gbh.addRow(Intl.intl("Particle Type:"), d_type, 0);
        gbh.addRow(d_specLbl, d_species, 0, 1.0);
        gbh.addRow(d_surfLbl, d_surface, 0, 1.0);
        gbh.addRow(d_colorCB, d_color, 0);
        gbh.addRow(d_initTempCB, d_initTemp, new guiLabel(SI.CELSIUS.toString()));
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Size Distribution")));
        gbh.addIdentRow(Intl.intl("Distribution:"), d_distribution, 0, 1.0);
        gbh.addIdentRow(Intl.intl("Median Diameter:"), d_diameter, new guiLabel(MICRON.toString()));
        gbh.addIdentRow(Intl.intl("Rosin-Rammler Width (GAMMA_D):"), d_gammaD, 0);
        gbh.addIdentRow(d_sigmaDCB, d_sigmaD, 0);
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Output")));
        gbh.addIdentRow(Intl.intl("Sampling Factor:"), d_sampling, 0);
        gbh.addIdentRow(d_ageCB, d_age, new guiLabel(SECOND.toString()));
        gbh.finalizeRows();

        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Intl.intl("Properties"), props);
        tabs.addTab(Intl.intl("Advanced"), d_customPnl);
        add(tabs, BorderLayout.CENTER);

        init(null);
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public void init(final Particle part) {
        // A null particle disables the panel and clears the name, type and custom fields; the
        // other fields keep their last values.
        setEnabled(part != null);
        if (part == null) {
            d_name.setText("");
            d_type.setText("");
            d_loadedType = null;
            d_customPnl.clear();
            setModified(false);
            return;
        }
        // When the particle's domain is not a PyroMod, the previous model is kept.
        if (part.getDomain() instanceof PyroMod) {
            d_mod = (PyroMod) part.getDomain();
        }
        // Recorded so that validateData applies the species or surface rule of the loaded type,
        // whatever the hidden combo holds.
        d_loadedType = part.getType();
        d_name.setText(part.getName());
        // Any type other than TRACER or LIQUID is shown as a solid particle.
        switch (part.getType()) {
        case TRACER:
            d_type.setText(PartDescCombo.MASSLESS_TRACER);
            break;
        case LIQUID:
            d_type.setText(PartDescCombo.LIQUID);
            break;
        default:
            d_type.setText(PartDescCombo.SOLID);
            break;
        }
        final boolean liquid = part.getType() == Particle.Type.LIQUID;
        final boolean solid = part.getType() == Particle.Type.SOLID;
        d_specLbl.setVisible(liquid);
        d_species.setVisible(liquid);
        d_surfLbl.setVisible(solid);
        d_surface.setVisible(solid);
        // Both combos are set even when hidden; save writes only the one that matches the
        // particle's type.
        d_species.setSelectedItem(part.getSpecies());
        d_surface.setSelectedItem(part.getSurface());

        d_colorCB.setSelected(part.getColor() != null);
        // A particle without a color shows black with the box cleared, so ticking the box starts
        // from black.
        d_color.setColor(part.getColor() != null ? part.getColor() : Color.BLACK);
        d_initTempCB.setSelected(part.getInitialTemp() != null);
        d_initTemp.setValue(part.getInitialTemp() != null ? part.getInitialTemp() : new UnitDouble(20, SI.CELSIUS));

        d_distribution.setSelectedItem(part.getDistribution());
        d_diameter.setValue(part.getDiameter());
        d_gammaD.setValue(part.getGammaD());
        d_sigmaDCB.setSelected(part.getSigmaD() != null);
        d_sigmaD.setValue(part.getSigmaD() != null ? part.getSigmaD() : 1.15);

        // A null age clears the lifetime box and shows 100000 s.
        d_sampling.setValue(part.getOutput().d_samplingFactor);
        d_ageCB.setSelected(part.getOutput().d_age != null);
        d_age.setValue(part.getOutput().d_age != null ? part.getOutput().d_age : new UnitDouble(100000, SECOND));

        // The custom panel gets the particle and, as an extra property, its force-write flag.
        d_customPnl.load(Collections.singletonList(part),
                new CustomFDSPanel.AdvPropWrapper<Boolean>(Boolean.valueOf(part.isForceWrite()),
                        CustomFDSPanel.FORCE_WRITE));
        // Done last, so the loading above does not leave the panel marked as modified.
        setModified(false);
    }

    /**
     * Checks the fields, then the rules of a particle (see the class
     * comment); a problem is shown when showMessage is set.
     */
    @Override
    public boolean validateData(final boolean showMessage, final boolean store) {
        // The base panel's field checks run first; the rules then run in order, and the first
        // failure is reported and stops the check.
        if (!super.validateData(showMessage, store)) {
            return false;
        }
        if (d_loadedType == Particle.Type.LIQUID && d_species.getSelectedItem() == null) {
            return invalid(showMessage, d_species, Intl.intl("Choose the species of the droplets."));
        }
        if (d_loadedType == Particle.Type.SOLID && d_surface.getSelectedItem() == null) {
            return invalid(showMessage, d_surface, Intl.intl("Choose the surface of the particles."));
        }
        // The negated comparison also rejects NaN, since any comparison with NaN is false: a
        // diameter of 0 or NaN fails, while 0.1 micrometre passes.
        if (!(d_diameter.getValue().getValue(MICRON) > 0)) {
            return invalid(showMessage, d_diameter, Intl.intl("The median diameter must be above 0."));
        }
        // SIGMA_D is checked only when its box is ticked, and both failures focus GAMMA_D; e.g.
        // GAMMA_D 2.4 with SIGMA_D ticked at 0 fails.
        if (!(d_gammaD.getValue() > 0) || d_sigmaDCB.isSelected() && !(d_sigmaD.getValue() > 0)) {
            return invalid(showMessage, d_gammaD, Intl.intl("The widths of the distribution must be above 0."));
        }
        // Read in Celsius whatever unit the value holds: -273.15 °C fails and -273 °C passes.
        if (d_initTempCB.isSelected() && !(d_initTemp.getValue().getValue(SI.CELSIUS) > ABSOLUTE_ZERO_C)) {
            return invalid(showMessage, d_initTemp, Intl.intl("The initial temperature must lie above absolute zero."));
        }
        if (d_sampling.getValue() < 1) {
            return invalid(showMessage, d_sampling, Intl.intl("The sampling factor must be at least 1."));
        }
        // An unticked age is not checked, since save then stores no age.
        if (d_ageCB.isSelected() && !(d_age.getValue().getValue(SECOND) > 0)) {
            return invalid(showMessage, d_age, Intl.intl("The lifetime of the particles must be above 0."));
        }
        return true;
    }

    /**
     * Always returns false, so each rule can report and reject in a single return statement.
     */
    private boolean invalid(final boolean showMessage, final JComponent field, final String message) {
        if (showMessage) {
            guiDialog.showInvalidEntryMessage(d_owner, message);
            field.requestFocusInWindow();
        }
        return false;
    }

    /**
     * Writes straight into the particle, without a task or the Edit Particle name.
     */
    @Override
    public Particle preview(final Particle part) {
        save(part);
        return part;
    }

    /** Saves the edits into the particle through the model's task manager. */
    @Override
    public Particle commit(final Particle part) {
        final AOneTimeTask task = new AOneTimeTask() {
            @Override
            public void run() {
                save(part);
            }
        };
        // Without a model, the save runs directly.
        if (d_mod != null) {
            d_mod.getTaskManager().exec(task, Intl.intl("Edit Particle"));
        } else {
            task.run();
        }
        // The edits now live in the particle, so the panel is marked unmodified.
        setModified(false);
        return part;
    }

    private void save(final Particle part) {
        if (d_mod != null) {
            d_mod.pauseUpdates();
        }
        try {
            // Only a liquid particle's species and only a solid particle's surface are written; a
            // tracer gets neither.
            if (part.getType() == Particle.Type.LIQUID) {
                part.setSpecies((ExSpec) d_species.getSelectedItem());
            } else if (part.getType() == Particle.Type.SOLID) {
                part.setSurface((Surface) d_surface.getSelectedItem());
            }
            part.setColor(d_colorCB.isSelected() ? d_color.getColor() : null);
            part.setInitialTemp(d_initTempCB.isSelected() ? d_initTemp.getValue() : null);
            // the diameter as it was unless edited (it is shown in micrometres)
            final UnitDouble diameter = d_diameter.isModified() ? d_diameter.getValue() : part.getDiameter();
            // The distribution, diameter, GAMMA_D and SIGMA_D are set in one call; SIGMA_D is null
            // when its box is cleared.
            part.setDistribution((Particle.Distribution) d_distribution.getSelectedItem(), diameter,
                    d_gammaD.getValue(), d_sigmaDCB.isSelected() ? d_sigmaD.getValue() : null);
            // A new Output replaces the old one, holding the sampling factor and either the age or
            // null.
            part.setOutput(new Output(d_sampling.getValue(), d_ageCB.isSelected() ? d_age.getValue() : null));
            d_customPnl.save(Collections.singletonList(part));
        } finally {
            if (d_mod != null) {
                d_mod.resumeUpdates();
            }
        }
    }
}
