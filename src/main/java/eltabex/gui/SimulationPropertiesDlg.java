/*
 * Builds a dialog that edits one SimParams: a title field plus tabs for time, output, environment,
 * particles, simulator, radiation, angled geometry and misc settings. Each tab is an inner helper
 * with a load method and a save method; the constructor loads every tab from the mediator's
 * current parameters, and saveData(SimParams) writes every tab back into whatever target it is
 * given. Most optional settings sit behind a checkbox: ticked stores the typed value, unticked
 * stores the value a freshly built SimParams holds. Wind is edited in a separate dialog on a
 * working copy kept by the environment tab. When the record-preview preference is set, a clone of
 * the parameters is rewritten from the tabs and re-rendered after each change to the dialog pane.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.variant.Variant;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.geom.RastOptionsPnl;
import eltabex.io.fds.FDS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Dialog for editing the simulation parameters.
 */
public class SimulationPropertiesDlg extends guiDialog {

	private static final long serialVersionUID = 888724414754473579L;

	/**
	 * Mediator taken from the running application; every tab reads the current parameters through
	 * it, and saveData() writes back into its own SimParams and rasterization options.
	 */
	private final PyroMod d_mediator;

	// The main panel, where the other panels are added
	private final guiPanel d_dlgPanel;

	/**
	 * This and the following tab fields up to d_miscPanel are helpers whose getPanel() gives the
	 * component placed in the tab pane; each pairs loadData() with saveData().
	 */
	private final TimePanel d_timePanel;

	private final EnvironmentPanel d_envPanel;

	private final ParticlePanel d_particlePanel;

	private final SimulatorPanel d_simPanel;

	private final RadPanel d_radPanel;

	private final OutputPanel d_outputPanel;

	private final MiscPanel d_miscPanel;

	/**
	 * Job title text; on save it is trimmed, and blank text becomes a null title.
	 */
	private final guiTextField d_tfSimTitle;

	/**
	 * Edits rasterization options, which live on the mediator rather than in SimParams, so
	 * saveData() stores them in a separate call.
	 */
	private final AngledGeomPanel d_angledGeomPnl;

	/**
	 * Null unless the record-preview preference was on when the dialog was built; every use below
	 * checks for null first.
	 */
	private final FDSRecordPreviewPanel d_preview;
	
	/**
	 * True only while the constructor runs the initial loads; the preview observer returns at once
	 * while it is set.
	 */
	private boolean d_previewLock;
	
	/**
	 * Clone of the model's SimParams used only by the preview; it is attached to the mediator as
	 * its domain only for the length of one render and detached right after.
	 */
	private SimParams d_tempParams;

	// Class Constructor
	public SimulationPropertiesDlg(final JFrame f) {
		super(f, Intl.intl("Simulation Parameters"), 9);

		// The cast assumes the running Application is an EltaBex; the mediator found here is
		// passed to every tab.
		d_mediator = ((EltaBex) Application.getApp()).getMediator();

		// Title row, tab pane and optional preview are all laid out with a grid bag in guiDialog's
		// content pane.
		d_dlgPanel = super.getDialogPane();
		d_dlgPanel.setLayout(new GridBagLayout());

		// The tab helpers are only built here; their values are filled in by the loadData calls
		// further down, once the layout is complete.
		d_timePanel = new TimePanel(d_mediator);

		d_envPanel = new EnvironmentPanel(d_mediator);

		d_particlePanel = new ParticlePanel(d_mediator);

		d_simPanel = new SimulatorPanel(d_mediator);

		d_radPanel = new RadPanel(d_mediator);

		d_outputPanel = new OutputPanel(d_mediator);

		d_miscPanel = new MiscPanel(d_mediator);

		d_tfSimTitle = new guiTextField();
		
		d_angledGeomPnl = new AngledGeomPanel();
		
		// The preference is read once, here; an open dialog keeps or lacks its preview panel
		// whatever the preference becomes later.
		if (PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW)) {
			// The renderer is built from the application's mediator and render properties; the
			// panel then shows the record for whatever parameters setRecord receives.
			d_preview = new FDSRecordPreviewPanel(FDS.newRenderer(EltaBex.getApp().getMediator(), EltaBex.getApp().getFDSRenderProps()));
		} else {
			d_preview = null;
		}
		
		// The order of addTab calls is the order of the tabs on screen; every tab comes from a
		// helper's getPanel() except the angled geometry panel, which is a component itself.
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(Intl.intl("Time"), d_timePanel.getPanel());
		tabbedPane.addTab(Intl.intl("Output"), d_outputPanel.getPanel());
		tabbedPane.addTab(Intl.intl("Environment"), d_envPanel.getPanel());
		tabbedPane.addTab(Intl.intl("Particles"), d_particlePanel.getPanel());
		tabbedPane.addTab(Intl.intl("Simulator"), d_simPanel.getPanel());
		tabbedPane.addTab(Intl.intl("Radiation"), d_radPanel.getPanel());
		tabbedPane.addTab(Intl.intl("Angled Geometry"), d_angledGeomPnl);
		tabbedPane.addTab(Intl.intl("Misc."), d_miscPanel.getPanel());

		// Keeps the field's natural height but sets a 280-pixel preferred width; the horizontal
		// fill and weight 1 in the next add call let it grow wider with the dialog.
		final Dimension tfDim = d_tfSimTitle.getPreferredSize();
		d_tfSimTitle.setPreferredSize(new Dimension(280, (int) tfDim.getHeight()));
		final guiLabel titleLabel = new guiLabel(Intl.intl("Simulation Title") + ":");
		// Row 0 holds the title label and field, row 1 the tab pane spanning both columns, and row
		// 2 the preview when there is one.
		GridBagUtil.add(d_dlgPanel, titleLabel, 0, 0, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(d_dlgPanel, d_tfSimTitle, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(d_dlgPanel, tabbedPane, 0, 1, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
		if (d_preview != null) {
			GridBagUtil.add(d_dlgPanel, d_preview, 0, 2, 2, 1, 12, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		}		
		
		// Loading must finish before the preview is first rendered; the lock is cleared again
		// right after the loads.
		d_previewLock = true;
		
		// Every tab reads the mediator's current SimParams; the title is filled last by the outer
		// loadData().
		d_timePanel.loadData();
		d_envPanel.loadData();
		d_particlePanel.loadData();
		d_simPanel.loadData();
		d_radPanel.loadData();
		d_outputPanel.loadData();
		d_miscPanel.loadData();
		// Rasterization options come from the mediator, not from SimParams.
		d_angledGeomPnl.load(d_mediator.getRastOptions());

		loadData();
		
		d_previewLock = false;
		
		// The first render works on a clone, so dialog edits shown in the preview do not reach the
		// model's own parameters until saveData() is called.
		if(d_preview != null) {
			d_tempParams = (SimParams) d_mediator.getSimParams().clone();
			// Model updates stay paused while the clone is attached as the mediator's domain, and
			// are resumed once it is detached below.
			d_mediator.pauseUpdates(false);
			d_tempParams.setDomain(d_mediator, d_mediator);
			// A failing first render is only printed to standard error so the dialog still opens;
			// the clone is detached and updates resumed in either case.
			try {
				d_preview.setRecord(d_tempParams, false);
			} catch(Throwable t) {
				System.err.println("[0x923843] FDS Preview Failed: " + t.getMessage());
				t.printStackTrace();
			}
			d_tempParams.setDomain(null, null);
			d_mediator.resumeUpdates();
			
			// Update the preview if the pane is modified:
			d_dlgPanel.addObserver(new Observer() {

				// Called on each change to the dialog pane, including the modified flag set after
				// the wind dialog closes with 1.
				@Override
				public void update(Observable o, Object arg) {
					if(d_previewLock) return;
					
					// Deferred to the event thread with invokeLater, so the preview is rebuilt
					// after the current edit event has been handled.
					SwingUtilities.invokeLater(() -> {
						try {
							
							// Validation shows no messages and moves no focus, so an invalid entry
							// simply leaves the previous preview on screen.
							if(validateData(false, false)) {
								// All tabs are written into the clone, never into the model's
								// parameters.
								saveData(d_tempParams);

								// Attach the temporary params to the model while rendering:
								d_mediator.pauseUpdates(false);
								d_tempParams.setDomain(d_mediator, d_mediator);

								try {
									d_preview.setRecord(d_tempParams, true);
								} finally {
									// Detach the temporary params again:
									d_tempParams.setDomain(null, null);
									d_mediator.resumeUpdates();
								}
							}
						} catch(Throwable t) {
							// Any error in saving or rendering is printed and dropped, so a bad
							// edit cannot break the dialog's event handling.
							t.printStackTrace();
						}
					});
				}
			});
		}
	}

	/**
	 * Commits the dialog to the model: writes every tab into the mediator's own SimParams, fires
	 * its change event, then stores the rasterization options, with model updates paused across
	 * all of it. No validation happens here; validateData is the separate check.
	 */
	public void saveData() {
		d_mediator.pauseUpdates();
		SimParams params = d_mediator.getSimParams();
		saveData(params);
		// the parts don't tell of their changes: the record view and the
		// model's observers learn of them here
		params.changedEvt();
		// Rasterization options are stored after the params' change event, still inside the paused
		// section.
		d_mediator.setRastProps(d_angledGeomPnl.save());
		d_mediator.resumeUpdates();
	}

	/**
	 * Writes the title and each tab into p; used both for the commit (the model's parameters) and
	 * for the preview (the clone).
	 */
	public void saveData(SimParams p) {
		// Whitespace is trimmed: "  Room fire " is stored as "Room fire", while "   " or an empty
		// field gives a null title.
		String title = d_tfSimTitle.getText();
		if (title != null) {
			title = title.trim();
			if (!title.equals("")) {
				p.setJobTitle(title);
			} else {
				p.setJobTitle(null);
			}
		} else {
			p.setJobTitle(null);
		}

		// The time tab receives the OpenMp part as well as Time.
		d_timePanel.saveData(p.getTime(), p.getOpenMp());

		// Environment and wind are saved together because the wind working copy is held by the
		// environment tab.
		d_envPanel.saveData(p.getEnvironment(), p.getWind());

		d_particlePanel.saveData(p.getParticles());

		d_simPanel.saveData(p.getCalculations());

		d_radPanel.saveData(p.getRadiTransport());

		d_outputPanel.saveData(p.getFileOutput());

		// Misc gets the whole SimParams too, for its custom-record panel, besides the Misc part.
		d_miscPanel.saveData(p, p.getMisc());

	}

	/**
	 * Only the title is loaded here; a null title leaves the text field as it was.
	 */
	private void loadData() {
		String title = d_mediator.getSimParams().getJobTitle();
		if (title != null) {
			d_tfSimTitle.setText(title);
		}

	}

	/**
	 * Runs the base dialog checks, then the time, simulator and environment tabs in that order; &&
	 * short-circuits, so the first tab that fails ends the check and the later ones are not run.
	 * The environment check may open a confirm dialog, which only happens once the earlier tabs
	 * pass.
	 */
	@Override
	public boolean validateData(boolean displayMsg, boolean fixIt) {
		if (!super.validateData(displayMsg, fixIt)) {
			return false;
		}
		return (d_timePanel.validateData(displayMsg, fixIt) && d_simPanel.validateData(displayMsg, fixIt)
				&& d_envPanel.validateData(displayMsg, fixIt));
	}

	private void addDefault() {
	}

	/**
	 * Adds a VariantEditor as one row of a GridBagHelper layout, using the same fill choices
	 * (NONE, BOTH, NONE) for every wind editor that goes through it.
	 */
	private static void addVariantToPanel(final GridBagHelper h, final VariantEditor e) {
		e.addToPanel(h, GridBagHelper.Fill.NONE, GridBagHelper.Fill.BOTH, GridBagHelper.Fill.NONE);
	}

	/**
	 * Rejects a variant only when it is a ramp with no entries; every other value passes. The
	 * invalid-entry message naming desc appears only when fixIt is true, but false is returned
	 * whether or not it appears.
	 */
	public static boolean validateVariant(final Component p, final VariantEditor e, final boolean fixIt, final String desc) {
		// The cast to Ramp is reached only after isRamp() holds, so val is a Ramp here.
		if (e.getValue().isRamp() && ((Ramp) e.getValue().val).isEmpty()) {
			if (fixIt) {
				guiDialog.showInvalidEntryMessage(p, String.format(Intl.intl("Ramp, %s, is empty."), desc));
			}
			return false;
		}
		return true;
	}

	/**
	 * Content of the wind dialog, with three tabs: a selectable vertical wind profile, change of
	 * speed over time, and natural-wind forcing. load() fills every control from a Wind; save()
	 * builds a fresh Wind from the controls and copies it into the destination, so any key the
	 * chosen options do not set takes a new Wind's default.
	 */
	private static class WindPanel extends guiPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Both profile forms exist at once; the combo box decides which one is shown and which one
		 * save() uses.
		 */
		private final CustomWindProfile d_customProfile;

		private final SimilarityWindProfile d_simProfile;

		/**
		 * Items are the two profile forms themselves, each labelled by its getName() text.
		 */
		private final guiComboBox<IWindProfile> d_windProfile;

		/**
		 * Pick between speed and direction ramps or U/V component ramps for change over time; only
		 * the chosen pair is saved, and the other pair is reset to its defaults.
		 */
		private final guiRadioButton d_speedDirTRB;

		private final guiRadioButton d_speedCompsTRB;

		private final VariantEditor d_speedRamp;

		private final VariantEditor d_dirRamp;

		private final VariantEditor d_u0t;

		private final VariantEditor d_v0t;

		private final VariantEditor d_w0t;

		private final VariantEditor d_forceX;

		private final VariantEditor d_forceY;

		private final VariantEditor d_forceZ;

		private final JTabbedPane d_tabPane;

		public WindPanel() {

			d_tabPane = new JTabbedPane();

			final guiPanel WindProfile = new guiPanel();
			d_tabPane.addTab(Intl.intl("Wind Profile"), WindProfile);

			final guiPanel offsetPanel = new guiPanel();
			d_tabPane.addTab(Intl.intl("Speed Change over Time"), offsetPanel);

			final guiPanel nwPanel = new guiPanel();
			d_tabPane.addTab(Intl.intl("Natural Wind"), nwPanel);

			d_customProfile = new CustomWindProfile();
			d_simProfile = new SimilarityWindProfile();

			// Each combo item shows the profile's name and carries no tooltip.
			d_windProfile = guiUtil.newCombo((IWindProfile p) -> new Pair<>(p.getName(), null), d_customProfile,
					d_simProfile);

			// Cards are added under getName(), the same string the item listener looks up, so the
			// two keys always match.
			final CardLayout layout = new CardLayout();
			final guiPanel profileCards = new guiPanel(layout);
			profileCards.add(d_customProfile, d_customProfile.getName());
			profileCards.add(d_simProfile, d_simProfile.getName());
			// Only the SELECTED half of a selection change switches the card; the DESELECTED event
			// for the old item is ignored.
			d_windProfile.addItemListener((ItemEvent e) -> {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				layout.show(profileCards, ((IWindProfile) d_windProfile.getSelectedItem()).getName());
			});

			d_speedDirTRB = new guiRadioButton(Intl.intl("Horizontal Speed"));
			d_speedCompsTRB = new guiRadioButton(Intl.intl("UV Components"));
			// Speed and direction is the starting choice; load() later picks one of the two
			// buttons from the stored values.
			guiUtil.group(d_speedDirTRB, d_speedCompsTRB);
			d_speedDirTRB.setSelected(true);

			final String fractionMeasure = Intl.intl("Speed Fraction");
			// Direction has its own ramp profile, while speed and the three velocity components
			// share the speed-over-time profile.
			d_dirRamp = new VariantEditor(Intl.intl("Direction"), Intl.intl("Direction"),
					SimParams.Wind.DIRECTION_RAMP_PROFILE);
			d_speedRamp = new VariantEditor(Intl.intl("Speed"), fractionMeasure,
					SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
			d_u0t = new VariantEditor(Intl.intl("X Velocity"), fractionMeasure,
					SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
			d_v0t = new VariantEditor(Intl.intl("Y Velocity"), fractionMeasure,
					SimParams.Wind.SPEED_TIME_RAMP_PROFILE);
			d_w0t = new VariantEditor(Intl.intl("Z Velocity"), fractionMeasure,
					SimParams.Wind.SPEED_TIME_RAMP_PROFILE);

			final String X_FORCE = Intl.intl("X Force");
			final String Y_FORCE = Intl.intl("Y Force");
			final String Z_FORCE = Intl.intl("Z Force");
			// The three force editors share one profile and differ only in their label.
			d_forceX = new VariantEditor(X_FORCE, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
			d_forceY = new VariantEditor(Y_FORCE, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);
			d_forceZ = new VariantEditor(Z_FORCE, Intl.intl("Force Fraction"), SimParams.Wind.FORCE_PROFILE);

			// Wind Profile tab: the combo row, then the card panel filling the remaining space.
			GridBagHelper helper = new GridBagHelper(WindProfile, true);
			helper.addRow(Intl.intl("Wind Profile:"), d_windProfile);
			helper.addFilledRow(profileCards);
			helper.finalizeRows();

			// Speed tab: each radio button heads an indented pair of editors; the Z velocity
			// editor sits outside both pairs and is saved in either mode.
			helper = new GridBagHelper(offsetPanel, true);
			helper.addRow(d_speedDirTRB, 0);
			helper.indent();
			addVariantToPanel(helper, d_speedRamp);
			addVariantToPanel(helper, d_dirRamp);
			helper.unindent();
			helper.addRow(d_speedCompsTRB, 0);
			helper.indent();
			addVariantToPanel(helper, d_u0t);
			addVariantToPanel(helper, d_v0t);
			helper.unindent();
			addVariantToPanel(helper, d_w0t);
			helper.finalizeRows();

			// Natural Wind tab: one row per force axis.
			helper = new GridBagHelper(nwPanel, true);
			addVariantToPanel(helper, d_forceX);
			addVariantToPanel(helper, d_forceY);
			addVariantToPanel(helper, d_forceZ);
			helper.finalizeRows();

			// The WindPanel itself holds only the tab pane.
			helper = new GridBagHelper(this);
			helper.addFilledRow(d_tabPane);
			helper.finalizeRows();

			// Ties each pair of editors to the radio button heading it; the Z velocity editor is
			// tied to neither.
			guiUtil.link(d_speedDirTRB, d_speedRamp.getComponents());
			guiUtil.link(d_speedDirTRB, d_dirRamp.getComponents());
			guiUtil.link(d_speedCompsTRB, d_u0t.getComponents());
			guiUtil.link(d_speedCompsTRB, d_v0t.getComponents());

			// Loads a default Wind so every control holds a value before the caller loads the real
			// one.
			load(new SimParams.Wind());
		}

		/**
		 * Shows the similarity form when L differs from 0 m by more than 1e-10, otherwise the
		 * custom form; both forms are loaded from w whatever the choice. For example L = -350 m
		 * shows similarity, and L = 0 m, which CustomWindProfile.save() writes, shows custom.
		 */
		public void load(SimParams.Wind w) {
			final boolean similarity = !w.get(SimParams.Wind.L).epsilonEquals(new UnitDouble(0, SI.METER), 1e-10);

			if (similarity)
				d_windProfile.setSelectedItem(d_simProfile);
			else
				d_windProfile.setSelectedItem(d_customProfile);

			d_simProfile.load(w);
			d_customProfile.load(w);

			d_speedRamp.init(w.get(SimParams.Wind.SPEED_RAMP));
			d_dirRamp.init(w.get(SimParams.Wind.DIRECTION_RAMP));

			// Component mode is picked when U0T or V0T differs from its default; with both at
			// default, speed and direction mode is picked. The editors of both modes are filled
			// either way.
			Variant u0t = w.get(SimParams.Wind.U0T);
			Variant v0t = w.get(SimParams.Wind.V0T);
			if (u0t.equals(SimParams.Wind.U0T.defVal) && v0t.equals(SimParams.Wind.V0T.defVal)) {
				d_speedDirTRB.setSelected(true);
			} else {
				d_speedCompsTRB.setSelected(true);
			}

			d_u0t.init(u0t);
			d_v0t.init(v0t);
			d_w0t.init(w.get(SimParams.Wind.W0T));

			d_forceX.init(w.get(SimParams.Wind.FORCEX));
			d_forceY.init(w.get(SimParams.Wind.FORCEY));
			d_forceZ.init(w.get(SimParams.Wind.FORCEZ));
		}

		/**
		 * Builds the result in a new Wind, so keys not set below keep a new Wind's defaults, then
		 * copies it into dest in one step.
		 */
		public void save(SimParams.Wind dest) {
			final SimParams.Wind w = new SimParams.Wind();

			final IWindProfile profile = (IWindProfile) d_windProfile.getSelectedItem();
			// Only the profile selected in the combo writes its keys.
			profile.save(w);

			// The mode not chosen is reset to defaults, so load() picks speed mode after a
			// speed-mode save; after a component-mode save it picks component mode unless both
			// components were left at their defaults, in which case it picks speed mode.
			if (d_speedDirTRB.isSelected()) {
				w.set(SimParams.Wind.SPEED_RAMP, d_speedRamp.getValue());
				w.set(SimParams.Wind.DIRECTION_RAMP, d_dirRamp.getValue());
				w.set(SimParams.Wind.U0T, SimParams.Wind.U0T.defVal);
				w.set(SimParams.Wind.V0T, SimParams.Wind.V0T.defVal);
			} else {
				w.set(SimParams.Wind.SPEED_RAMP, SimParams.Wind.SPEED_RAMP.defVal);
				w.set(SimParams.Wind.DIRECTION_RAMP, SimParams.Wind.DIRECTION_RAMP.defVal);
				w.set(SimParams.Wind.U0T, d_u0t.getValue());
				w.set(SimParams.Wind.V0T, d_v0t.getValue());
			}

			// Z velocity and the three forces are saved in both modes.
			w.set(SimParams.Wind.W0T, d_w0t.getValue());
			w.set(SimParams.Wind.FORCEX, d_forceX.getValue());
			w.set(SimParams.Wind.FORCEY, d_forceY.getValue());
			w.set(SimParams.Wind.FORCEZ, d_forceZ.getValue());

			dest.copyVals(w);
		}
	}

	/**
	 * Named thermal stability classes, each with a range of Obukhov lengths and a representative
	 * length in metres that is copied into L when the class is chosen. CUSTOM has no range or
	 * value and means L is typed by hand; loading maps a stored L to a class only by matching the
	 * value.
	 */
	private enum Stability {
		VERY_UNSTABLE(Intl.intl("Very Unstable"), DoubleVR.between(-200, 0, true, false), -100),

		UNSTABLE(Intl.intl("Unstable"), DoubleVR.between(-500, -200, true, false), -350),

		/**
		 * Neutral has the representative length 1,000,000 m, far above the 500 m lower end of its
		 * range.
		 */
		NEUTRAL(Intl.intl("Neutral"), DoubleVR.above(500, false), 1000000),
		
		STABLE(Intl.intl("Stable"), DoubleVR.between(200, 500, false, true), 350),

		VERY_STABLE(Intl.intl("Very Stable"), DoubleVR.between(0, 200, false, true), 100),

		/**
		 * CUSTOM goes to the UnitDoubleVR constructor, since null cannot be passed as a double.
		 */
		CUSTOM(Intl.intl("<custom>"), null, null);

		public final String desc;

		public final UnitDoubleVR range;

		public final UnitDouble value;

		/**
		 * Turns plain doubles into a range and a value in metres.
		 */
		Stability(String desc, DoubleVR range, double value) {
			this(desc, UnitDoubleVR.from(range, SI.METER), new UnitDouble(value, SI.METER));
		}

		/**
		 * Takes ready-made unit values; nulls are kept as they are, as CUSTOM uses.
		 */
		Stability(String desc, UnitDoubleVR range, UnitDouble value) {
			this.desc = desc;
			this.range = range;
			this.value = value;
		}

		/**
		 * No class has a tooltip, so combo items show the description alone.
		 */
		public String getTooltip() {
			return null;
		}
	}

	/**
	 * Terrain classes, each with an aerodynamic roughness length z0 in metres, a short class name
	 * and a landscape description shown with it in the combo box. CUSTOM has no value and means z0
	 * is typed by hand.
	 */
	private enum LandscapeClass {

		SEA(0.0002, Intl.intl("Sea"), Intl.intl("Sea, paved areas, snow-covered flat plain, tidal flats, smooth desert")),

		SMOOTH(0.005, Intl.intl("Smooth"), Intl.intl("Beaches, pack ice, snow-covered fields")),

		OPEN(0.03, Intl.intl("Open"), Intl.intl("Grass prairie, farm fields, tundra, airports, heather")),

		ROUGHLY_OPEN(0.1, Intl.intl("Roughly Open"), Intl.intl("Low crops and occasional obstacles (single bushes)")),

		ROUGH(0.25, Intl.intl("Rough"),
				Intl.intl("High crops, scattered obstacles such as trees or hedgerows, vineyards")),

		VERY_ROUGH(0.5, Intl.intl("Very Rough"),
				Intl.intl("Mixed farm fields and forest clumps, orchards, scattered buildings")),

		CLOSED(1, Intl.intl("Closed"), Intl.intl("Suburbs, villages, forests")),

		CHAOTIC(2, Intl.intl("Chaotic"), Intl.intl("Large towns and cities, irregular forests")),

		/**
		 * CUSTOM resolves to the UnitDouble constructor, since null cannot be a double.
		 */
		CUSTOM(null, Intl.intl("<custom>"), null);

		public final String classDesc;

		public final String landscape;

		public final UnitDouble value;

		/**
		 * Wraps the plain value in metres.
		 */
		private LandscapeClass(double value, String desc, String landscape) {
			this(new UnitDouble(value, SI.METER), desc, landscape);
		}

		private LandscapeClass(UnitDouble value, String classDesc, String landscape) {
			this.value = value;
			this.classDesc = classDesc;
			this.landscape = landscape;
		}
	}

	/**
	 * Form for the Monin-Obukhov similarity profile: stability class with L, landscape class with
	 * z0, reference height, optional scaling potential temperature, an initial horizontal velocity
	 * given as speed or as friction velocity, direction, vertical velocity and a temperature
	 * profile. Choosing a named stability or landscape class writes its value into L or z0 and
	 * disables that field; CUSTOM enables it for typing.
	 */
	private static class SimilarityWindProfile extends guiPanel implements IWindProfile {

		private static final long serialVersionUID = 1L;

		private final guiComboBox<Stability> d_stability;

		private final guiComboBox<LandscapeClass> d_landscape;

		private final ValueField<UnitDouble> d_l;

		private final ValueField<UnitDouble> d_z0;

		private final ValueField<UnitDouble> d_zref;

		private final ValueField<UnitDouble> d_uStar;

		private final guiCheckBox d_thetaStarCB;

		private final ValueField<UnitDouble> d_thetaStar;

		private final ValueField<UnitDouble> d_groundLevel;

		private final ValueField<UnitDouble> d_lapseRate;

		private final guiRadioButton d_uStarRB;

		private final guiRadioButton d_speedRB;

		private final ValueField<UnitDouble> d_speed;

		private final ValueField<UnitDouble> d_direction;

		private final ValueField<UnitDouble> d_w0;

		private final VariantEditor d_w0z;

		public SimilarityWindProfile() {

			// Stability items show their description; getTooltip() gives null for every class.
			d_stability = guiUtil.newCombo(
					(Stability stability) -> new Pair<>(stability.desc, stability.getTooltip()), Stability.values());
			d_landscape = guiUtil.newCombo((LandscapeClass lc) -> new Pair<>(lc.classDesc, lc.landscape),
					LandscapeClass.values());
			// L starts at 0 but NotZero rejects 0 m, the value WindPanel.load() reads as meaning
			// the custom profile.
			d_l = ValueFields.udFld(new UnitDouble(0, SI.METER), new NotZero("L", SI.METER),
					UnitSystem.getSource(0));
			// Roughness length z0 is bounded below by 0 m.
			d_z0 = ValueFields.udFld(DoubleVR.above(0, false), SI.METER, UnitSystem.getSource(0));

			d_thetaStarCB = new guiCheckBox("<html>" + Intl.intl("Scaling Potential Temperature (&Theta;*):"));
			// Theta* must also differ from zero; its value is only saved while its checkbox is
			// ticked.
			d_thetaStar = ValueFields.udFld(new UnitDouble(0, SI.KELVIN), new NotZero("&Theta;*", SI.KELVIN),
					UnitSystem.getSource(93));

			// The theta* field follows the state of its checkbox.
			LinkStatus.link(d_thetaStarCB, d_thetaStar);

			d_uStarRB = new guiRadioButton("<html>" + Intl.intl("Friction Velocity (u*):"));
			// Friction velocity and speed both use the unit system's unit 8 and source 8, as in
			// the custom form.
			d_uStar = ValueFields.udFld(DoubleVR.above(0, true), SIUS.unit(8),
					UnitSystem.getSource(8));
			d_speedRB = new guiRadioButton(Intl.intl("Speed:"));
			d_speed = ValueFields.udFld(DoubleVR.above(0, false), SIUS.unit(8),
					UnitSystem.getSource(8));
			d_direction = ValueFields.udFld(0, NonSI.DEGREE_ANGLE, UnitSystem.getSource(29));
			d_groundLevel = ValueFields.udFld(UnitSystem.getSource(0));
			d_lapseRate = ValueFields.udFld(UnitSystem.getSource(5));
			d_w0 = ValueFields.udFld(0, SIUS.unit(8));
			d_w0z = new VariantEditor(Intl.intl("Z Speed Change with Elevation"), Intl.intl("Speed Fraction"),
					SimParams.Wind.SPEED_Z_RAMP_PROFILE);
			d_zref = ValueFields.udFld(DoubleVR.above(0, false), SI.METER, UnitSystem.getSource(0));

			final guiLabel dirLabel = new guiLabel(Intl.intl("Direction:"));
			dirLabel.setToolTipText("<html>" + Intl.intl(
					"Specifies the speed direction.<br>0&deg; indicates a northerly wind (blows toward the south)<br>90&deg; indicates an easterly wind (blows toward the west)"));

			// Small factory for a label with a tooltip, used for the L and z0 labels.
			final BiFunction<String, String, guiLabel> fn = (String label,
					String tooltip) -> {
						guiLabel los = new guiLabel(label);
						los.setToolTipText(tooltip);
						return los;
					};
			final guiLabel lLabel = fn.apply(Intl.intl("L =") , Intl.intl("Obukhov Length"));
			final guiLabel z0Label = fn.apply("<html>" + Intl.intl("z<sub>0</sub> ="), Intl.intl("Aerodynamic Roughness Length"));

			GridBagHelper helper = new GridBagHelper(this);

			helper.addSeparator();
			
			// L and z0 each share a row with the combo box that sets them.
			helper.addRow(Intl.intl("Thermal Stability:"), d_stability, lLabel, d_l, 1.0);
			helper.addRow(Intl.intl("Landscape"), d_landscape, z0Label, d_z0, 1.0);

			helper.addRow("<html>" + Intl.intl("Reference Height (z<sub>ref</sub>):"), d_zref, 1.0);

			helper.addRow(d_thetaStarCB, d_thetaStar, 1.0);

			helper.addTitle(Intl.intl("Initial Horizontal Velocity"));
			helper.indent();

			helper.addRow(d_speedRB, d_speed, 1.0);
			
			helper.addRow(d_uStarRB, d_uStar, 1.0);

			helper.addRow(dirLabel, d_direction, 1.0);
			helper.unindent();

			helper.addRow(Intl.intl("Initial Z Velocity:"), d_w0, 1.0);

			addVariantToPanel(helper, d_w0z);

			helper.addTitle(Intl.intl("Temperature Profile"));
			helper.indent();
			helper.addRow(Intl.intl("Ground Level:"), d_groundLevel, 1.0);
			helper.addRow(Intl.intl("Lapse Rate:"), d_lapseRate, 1.0);
			helper.unindent();

			helper.finalizeRows();

			// Enables L and z0 only while their combo box is on CUSTOM.
			final Runnable updater = () -> {
				d_l.setEnabled(d_stability.getSelectedItem() == Stability.CUSTOM);
				d_z0.setEnabled(d_landscape.getSelectedItem() == LandscapeClass.CUSTOM);
			};

			// Choosing a named stability writes its value into L before the enabled state is
			// updated; choosing CUSTOM keeps whatever L already holds.
			d_stability.addItemListener((ItemEvent e) -> {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				if (d_stability.getSelectedItem() != Stability.CUSTOM)
					d_l.setValue(((Stability) d_stability.getSelectedItem()).value);
				updater.run();
			});
			d_landscape.addItemListener((ItemEvent e) -> {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				if (d_landscape.getSelectedItem() != LandscapeClass.CUSTOM)
					d_z0.setValue(((LandscapeClass) d_landscape.getSelectedItem()).value);
				updater.run();
			});

			// u* and speed form one group of options for the initial horizontal velocity.
			guiUtil.group(d_uStarRB, d_speedRB);

			guiUtil.link(d_uStarRB, d_uStar);
			guiUtil.link(d_speedRB, d_speed);

			// Loads a default Wind so every field holds a value before the real load.
			load(new SimParams.Wind());
		}

		@Override
		public String getName() {
			return Intl.intl("Monin-Obukhov Similarity");
		}

		@Override
		public guiPanel getPanel() {
			return this;
		}

		/**
		 * Fills the form from w. An L within 1e-10 of 0 m, as a custom-profile Wind carries, is
		 * replaced by the Stable class value of 350 m, so the form opens on a length that NotZero
		 * accepts.
		 */
		@Override
		public void load(SimParams.Wind w) {
			UnitDouble l = w.get(SimParams.Wind.L);
			if (l.epsilonEquals(new UnitDouble(0, SI.METER), 1e-10))
				l = Stability.STABLE.value;

			// Takes the first named class whose value is within 1e-6 of L: L = -350 m selects
			// Unstable, while L = -300 m matches no class and selects CUSTOM.
			Stability s = Stability.CUSTOM;
			for (Stability e : Stability.values()) {
				if (e == Stability.CUSTOM)
					continue;
				if (e.value.epsilonEquals(l, 1e-6)) {
					s = e;
					break;
				}
			}
			// L is set after the class is selected, so the field ends up holding the loaded length
			// whatever the selection listener wrote.
			d_stability.setSelectedItem(s);
			d_l.setValue(l);

			// Same matching for z0 with a 1e-9 tolerance: 0.03 m selects Open, 0.04 m selects
			// CUSTOM.
			LandscapeClass lc = LandscapeClass.CUSTOM;
			for (LandscapeClass c : LandscapeClass.values()) {
				if (c == LandscapeClass.CUSTOM)
					continue;
				if (c.value.epsilonEquals(w.get(SimParams.Wind.Z0), 1e-9)) {
					lc = c;
					break;
				}
			}
			d_landscape.setSelectedItem(lc);
			d_z0.setValue(w.get(SimParams.Wind.Z0));

			// A non-null u* selects the friction-velocity option; a null u* leaves speed as the
			// choice, as the two setSelected calls further down also set.
			final UnitDouble uStar = w.get(SimParams.Wind.USTAR);
			d_uStarRB.setSelected(uStar != null);

			if (uStar != null)
				d_uStar.setValue(uStar);

			// A null theta* leaves the box unticked and the field at its previous value.
			final UnitDouble thetaStar = w.get(SimParams.Wind.THETASTAR);
			d_thetaStarCB.setSelected(thetaStar != null);

			if (thetaStar != null)
				d_thetaStar.setValue(thetaStar);

			d_uStarRB.setSelected(w.get(SimParams.Wind.USTAR) != null);
			d_speedRB.setSelected(w.get(SimParams.Wind.USTAR) == null);
			d_groundLevel.setValue(w.get(SimParams.Wind.GROUND_LEVEL));
			d_lapseRate.setValue(w.get(SimParams.Wind.LAPSE_RATE));
			// Speed is filled even when u* is the chosen option, so switching back shows the
			// stored speed.
			d_speed.setValue(w.get(SimParams.Wind.SPEED));
			d_direction.setValue(w.get(SimParams.Wind.DIRECTION));
			d_w0.setValue(w.get(SimParams.Wind.W0));
			d_w0z.init(w.get(SimParams.Wind.W0Z));
			d_zref.setValue(w.get(SimParams.Wind.ZREF));
		}

		/**
		 * Writes L, z0, u* (null unless its option is chosen), theta* (null unless ticked),
		 * temperature profile, direction, vertical velocity, its ramp and the reference height.
		 * Speed is written only when the speed option is chosen; otherwise SPEED stays as w
		 * already had it.
		 */
		@Override
		public void save(SimParams.Wind w) {
			w.set(SimParams.Wind.L, d_l.getValue());
			w.set(SimParams.Wind.Z0, d_z0.getValue());

			w.set(SimParams.Wind.USTAR, d_uStarRB.isSelected() ? d_uStar.getValue() : null);
			w.set(SimParams.Wind.THETASTAR, d_thetaStarCB.isSelected() ? d_thetaStar.getValue() : null);

			w.set(SimParams.Wind.GROUND_LEVEL, d_groundLevel.getValue());
			w.set(SimParams.Wind.LAPSE_RATE, d_lapseRate.getValue());
			if (d_speedRB.isSelected())
				w.set(SimParams.Wind.SPEED, d_speed.getValue());

			w.set(SimParams.Wind.DIRECTION, d_direction.getValue());
			w.set(SimParams.Wind.W0, d_w0.getValue());
			w.set(SimParams.Wind.W0Z, d_w0z.getValue());
			w.set(SimParams.Wind.ZREF, d_zref.getValue());
		}

		/**
		 * Validator for a unit value that must differ from zero, measured in zeroUnit, by more
		 * than 1e-10; toString builds the message text naming x.
		 */
		private static class NotZero implements Predicate<UnitDouble> {

			public final String x;

			public final Unit zeroUnit;

			public NotZero(String x, Unit zeroUnit) {
				this.x = x;
				this.zeroUnit = zeroUnit;
			}

			@Override
			public boolean test(UnitDouble ud) {
				// Compares with a new zero in zeroUnit: L = 1e-12 m counts as zero and fails, L =
				// -0.5 m passes.
				return !ud.epsilonEquals(new UnitDouble(0, zeroUnit), 1e-10);
			}

			@Override
			public String toString() {
				return "<html>" + String.format(Intl.intl("%s must not be 0."), x);
			}
		}

	}

	/**
	 * Common face of the two profile forms, so WindPanel can show, load and save whichever is
	 * selected; getName() serves both as the combo label and as the card key.
	 */
	private interface IWindProfile {
		public String getName();

		public guiPanel getPanel();

		public void load(SimParams.Wind w);

		public void save(SimParams.Wind w);
	}

	/**
	 * Form for the custom profile: the initial wind is given by constant speed with direction, by
	 * friction velocity with direction, landscape z0 and reference height, or by U/V components;
	 * then vertical velocity, height ramps for each component and a temperature profile. save()
	 * writes L = 0 m, which WindPanel.load() reads as choosing this form.
	 */
	private static class CustomWindProfile extends guiPanel implements IWindProfile {

		private static final long serialVersionUID = 1L;

		private final guiComboBox<LandscapeClass> d_landscape;

		private final ValueField<UnitDouble> d_z0;

		private final ValueField<UnitDouble> d_zref;

		private final ValueField<UnitDouble> d_groundLevel;

		private final ValueField<UnitDouble> d_lapseRate;

		private final VariantEditor d_tmp0zRamp;

		private final guiRadioButton d_initSpeedUStar;

		private final guiRadioButton d_initSpeedConstant;

		private final guiRadioButton d_initSpeedComps;

		private final ValueField<UnitDouble> d_uStar;

		private final ValueField<UnitDouble> d_directionUStar;

		private final ValueField<UnitDouble> d_speed;

		private final ValueField<UnitDouble> d_directionSpeed;

		private final ValueField<UnitDouble> d_u0;

		private final ValueField<UnitDouble> d_v0;

		private final ValueField<UnitDouble> d_w0;

		private final VariantEditor d_u0z;

		private final VariantEditor d_v0z;

		private final VariantEditor d_w0z;

		public CustomWindProfile() {

			d_initSpeedUStar = new guiRadioButton("<html>" + Intl.intl("Friction Velocity (u*):"));
			d_initSpeedConstant = new guiRadioButton(Intl.intl("Speed:"));
			d_initSpeedComps = new guiRadioButton(Intl.intl("UV Components"));
			// The three options form one group; constant speed is the starting choice until load()
			// picks from the stored values.
			guiUtil.group(d_initSpeedUStar, d_initSpeedConstant, d_initSpeedComps);
			d_initSpeedConstant.setSelected(true);

			d_groundLevel = ValueFields.udFld(UnitSystem.getSource(0));
			d_lapseRate = ValueFields.udFld(UnitSystem.getSource(5));

			d_tmp0zRamp = new VariantEditor(Intl.intl("Z Temperature Profile"),
					Intl.intl("Ratio of Ambient Temperature"), SimParams.Wind.TMP0_Z_RAMP_PROFILE);

			d_landscape = guiUtil.newCombo((LandscapeClass lc) -> new Pair<>(lc.classDesc, lc.landscape),
					LandscapeClass.values());
			d_z0 = ValueFields.udFld(DoubleVR.above(0, false), SI.METER, UnitSystem.getSource(0));
			d_uStar = ValueFields.udFld(DoubleVR.above(0, true), SIUS.unit(8),
					UnitSystem.getSource(8));
			final String fractionMeasure = Intl.intl("Speed Fraction");
			d_speed = ValueFields.udFld(0, SIUS.getInstance().getVelocityUnit());
			d_directionSpeed = ValueFields.udFld(0, NonSI.DEGREE_ANGLE, UnitSystem.getSource(29));
			// One direction field per option, both loaded from the same DIRECTION key; save()
			// takes the one that belongs to the chosen option.
			d_directionUStar = ValueFields.udFld(0, NonSI.DEGREE_ANGLE, UnitSystem.getSource(29));
			d_u0 = ValueFields.udFld(0, SIUS.unit(8));
			d_v0 = ValueFields.udFld(0, SIUS.unit(8));
			d_w0 = ValueFields.udFld(0, SIUS.unit(8));
			final guiLabel w0Label = new guiLabel(Intl.intl("Z Velocity:"));
			d_u0z = new VariantEditor(Intl.intl("X Velocity"), fractionMeasure, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
			d_v0z = new VariantEditor(Intl.intl("Y Velocity"), fractionMeasure, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
			d_w0z = new VariantEditor(Intl.intl("Z Velocity"), fractionMeasure, SimParams.Wind.SPEED_Z_RAMP_PROFILE);
			d_zref = ValueFields.udFld(DoubleVR.above(0, false), SI.METER, UnitSystem.getSource(0));

			// A Supplier, because each option's row needs its own label: a Swing component can
			// only be in one container at a time.
			final Supplier<guiLabel> dirLabel = () -> {
				final guiLabel d = new guiLabel(Intl.intl("Direction:"));
				d.setToolTipText("<html>" + Intl.intl(
						"Specifies the speed direction.<br>0&deg; indicates a northerly wind (blows toward the south)<br>90&deg; indicates an easterly wind (blows toward the west)"));
				return d;
			};

			final guiLabel z0Label = ((BiFunction<String, String, guiLabel>) (String label, String tooltip) -> {
				guiLabel los = new guiLabel(label);
				los.setToolTipText(tooltip);
				return los;
			}).apply("<html>" + Intl.intl("z<sub>0</sub> ="), Intl.intl("Aerodynamic Roughness Length"));

			final GridBagHelper helper = new GridBagHelper(this);

			helper.addTitle(Intl.intl("Initial Wind Velocity"));
			helper.indent();

				helper.addRow(d_initSpeedConstant, d_speed, 1.0);
				helper.indent();
					// Group names only have to match the getGroup() calls below, which enable or
					// link a whole group of rows at once.
					final String SPEED_GROUP = "SPEED_GROUP";
					helper.beginGroup(SPEED_GROUP);

					helper.addRow(dirLabel.get(), d_directionSpeed, 1.0);

					helper.endGroup();
				helper.unindent();

				helper.addRow(d_initSpeedUStar, d_uStar, 1.0);

				helper.indent();

					final String USTAR_GROUP = "USTAR_GROUP";
					helper.beginGroup(USTAR_GROUP);

					helper.addRow(dirLabel.get(), d_directionUStar, 1.0);

					helper.addRow(Intl.intl("Landscape:"), d_landscape, z0Label, d_z0, 1.0);
					helper.addRow("<html>" + Intl.intl("Reference Height (z<sub>ref</sub>):"), d_zref, 1.0);

					helper.endGroup();

				helper.unindent();

				helper.addRow(d_initSpeedComps, 0);
				helper.indent();

					final String VCOMPS = "VCOMPS";
					helper.beginGroup(VCOMPS);

					helper.addRow(Intl.intl("X Velocity:"), d_u0, 1.0);
					helper.addRow(Intl.intl("Y Velocity:"), d_v0, 1.0);

					helper.endGroup();

				helper.unindent();

				helper.addRow(w0Label, d_w0, 1.0);

			helper.unindent();

			helper.addTitle(Intl.intl("Speed Profile"));
			helper.indent();
			addVariantToPanel(helper, d_u0z);
			addVariantToPanel(helper, d_v0z);
			addVariantToPanel(helper, d_w0z);
			helper.unindent();

			helper.addTitle(Intl.intl("Temperature Profile"));
			helper.indent();

				helper.addRow(Intl.intl("Ground Level:"), d_groundLevel, 1.0);
				helper.addRow(Intl.intl("Lapse Rate:"), d_lapseRate, 1.0);
				addVariantToPanel(helper, d_tmp0zRamp);

			helper.unindent();

			helper.finalizeRows();

			// The u* field and its group follow the u* option; z0 is enabled only with that option
			// and a CUSTOM landscape.
			final Runnable updateState = () -> {
				d_uStar.setEnabled(d_initSpeedUStar.isSelected());
				getGroup(USTAR_GROUP).setEnabled(d_initSpeedUStar.isSelected());
				d_z0.setEnabled(
						d_initSpeedUStar.isSelected() && d_landscape.getSelectedItem() == LandscapeClass.CUSTOM);
			};

			// Choosing a named landscape writes its z0 before the enabled states are updated;
			// CUSTOM keeps the typed z0.
			d_landscape.addItemListener((ItemEvent e) -> {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				if (d_landscape.getSelectedItem() != LandscapeClass.CUSTOM)
					d_z0.setValue(((LandscapeClass) d_landscape.getSelectedItem()).value);
				updateState.run();
			});

			guiUtil.link(d_initSpeedConstant, d_speed);
			guiUtil.link(d_initSpeedComps, getGroup(VCOMPS));
			guiUtil.link(d_initSpeedConstant, getGroup(SPEED_GROUP));

			// Fires on both select and deselect of the u* button, so choosing another option also
			// refreshes the enabled states.
			d_initSpeedUStar.addItemListener((ItemEvent e) -> {
				updateState.run();
			});

			// Loads a default Wind so every field holds a value before the real load.
			load(new SimParams.Wind());
		}

		@Override
		public guiPanel getPanel() {
			return this;
		}

		@Override
		public String getName() {
			return Intl.intl("Custom");
		}

		/**
		 * Picks the initial-speed option first: a non-null u* selects friction velocity, otherwise
		 * INITSPEEDOPT selects speed or components, and any other option leaves the current
		 * selection. Every field of every option is then filled from w.
		 */
		@Override
		public void load(final SimParams.Wind w) {

			if (w.get(SimParams.Wind.USTAR) != null) {
				d_initSpeedUStar.setSelected(true);
			} else {
				switch (w.get(SimParams.Wind.INITSPEEDOPT)) {
				case SPEED:
					d_initSpeedConstant.setSelected(true);
					break;
				case UV:
					d_initSpeedComps.setSelected(true);
					break;
				default:
					break;
				}
			}

			// Same z0 matching as the similarity form, with a 1e-9 tolerance.
			LandscapeClass lc = LandscapeClass.CUSTOM;
			for (LandscapeClass c : LandscapeClass.values()) {
				if (c == LandscapeClass.CUSTOM)
					continue;
				if (c.value.epsilonEquals(w.get(SimParams.Wind.Z0), 1e-9)) {
					lc = c;
					break;
				}
			}
			d_landscape.setSelectedItem(lc);
			d_z0.setValue(w.get(SimParams.Wind.Z0));

			final UnitDouble uStar = w.get(SimParams.Wind.USTAR);
			d_initSpeedUStar.setSelected(uStar != null);
			if (uStar != null)
				d_uStar.setValue(uStar);

			// Both direction fields get the same stored direction.
			d_directionSpeed.setValue(w.get(SimParams.Wind.DIRECTION));
			d_directionUStar.setValue(w.get(SimParams.Wind.DIRECTION));

			d_groundLevel.setValue(w.get(SimParams.Wind.GROUND_LEVEL));
			d_lapseRate.setValue(w.get(SimParams.Wind.LAPSE_RATE));
			d_tmp0zRamp.init(w.get(SimParams.Wind.TMP0Z_RAMP));

			d_speed.setValue(w.get(SimParams.Wind.SPEED));
			d_u0.setValue(w.get(SimParams.Wind.U0));
			d_v0.setValue(w.get(SimParams.Wind.V0));
			d_w0.setValue(w.get(SimParams.Wind.W0));
			d_u0z.init(w.get(SimParams.Wind.U0Z));
			d_v0z.init(w.get(SimParams.Wind.V0Z));
			d_w0z.init(w.get(SimParams.Wind.W0Z));

			d_zref.setValue(w.get(SimParams.Wind.ZREF));
		}

		/**
		 * Writes L = 0 m to mark the custom profile, the temperature settings, then only the keys
		 * of the chosen initial-speed option, followed by vertical velocity and the three height
		 * ramps. The u* option writes u*, z0, direction and reference height and leaves
		 * INITSPEEDOPT as w had it; the other two options set INITSPEEDOPT and leave u* as w had
		 * it.
		 */
		@Override
		public void save(final SimParams.Wind w) {
			w.set(SimParams.Wind.L, new UnitDouble(0, SI.METER));

			w.set(SimParams.Wind.GROUND_LEVEL, d_groundLevel.getValue());
			w.set(SimParams.Wind.LAPSE_RATE, d_lapseRate.getValue());

			w.set(SimParams.Wind.TMP0Z_RAMP, d_tmp0zRamp.getValue());

			if (d_initSpeedConstant.isSelected()) {
				w.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.SPEED);
				w.set(SimParams.Wind.SPEED, d_speed.getValue());
				w.set(SimParams.Wind.DIRECTION, d_directionSpeed.getValue());
			} else if (d_initSpeedUStar.isSelected()) {
				w.set(SimParams.Wind.USTAR, d_uStar.getValue());
				w.set(SimParams.Wind.Z0, d_z0.getValue());
				w.set(SimParams.Wind.DIRECTION, d_directionUStar.getValue());
				w.set(SimParams.Wind.ZREF, d_zref.getValue());
			} else if (d_initSpeedComps.isSelected()) {
				w.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.UV);
				w.set(SimParams.Wind.U0, d_u0.getValue());
				w.set(SimParams.Wind.V0, d_v0.getValue());
			}
			w.set(SimParams.Wind.W0, d_w0.getValue());

			w.set(SimParams.Wind.U0Z, d_u0z.getValue());
			w.set(SimParams.Wind.V0Z, d_v0z.getValue());
			w.set(SimParams.Wind.W0Z, d_w0z.getValue());
		}

	}

	/**
	 * Particles tab: droplet flags for the floor and the underside of surfaces plus an optional
	 * maximum particle count per mesh. The count is written only when its box is ticked, otherwise
	 * a new SimParams' default is written; on load the box is ticked only when the stored count
	 * differs from that default.
	 */
	private class ParticlePanel extends guiPanel {

		private static final long serialVersionUID = -3492088206321508526L;

		private final guiCheckBox d_cbPorousFloor;

		private final guiCheckBox d_cbMaxPartPerMesh;
		
		private final guiCheckBox d_cbAllowUndersideDroplets;

		private final ValueField<Integer> d_ifMaxPartPerMesh;

		private final PyroMod d_pyroMod;

		private final guiPanel d_partPanel;

		public ParticlePanel(PyroMod data) {
			d_pyroMod = data;
			d_partPanel = new guiPanel();

			d_cbMaxPartPerMesh = new guiCheckBox(Intl.intl("Max Particles per Mesh") + ":");
			d_cbPorousFloor = new guiCheckBox(Intl.intl("Droplets Disappear at Floor"));
			
			d_cbAllowUndersideDroplets = new guiCheckBox(Intl.intl("Allow Underside Droplets"));

			// A throwaway SimParams built from the surface manager supplies the default count that
			// the field starts with.
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			int maxParticles = dummy.getParticles().getMaxParticlesPerMesh();
			d_ifMaxPartPerMesh = ValueFields.intFld(maxParticles, SimParams.Particles.MAX_PARTICLES_PER_MESH);

			// Clicking the box moves keyboard focus to the count field.
			d_cbMaxPartPerMesh.addActionListener(new CheckedListener<Integer>(d_ifMaxPartPerMesh));

			buildParticlePanel();
		}

		/**
		 * Two flag rows, then the count checkbox and field on one row; LinkStatus ties the field
		 * to its box.
		 */
		private void buildParticlePanel() {
			d_partPanel.setLayout(new GridBagLayout());

			int x = 0;
			int y = 0;

			GridBagUtil.add(d_partPanel, d_cbPorousFloor, x, y++, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_partPanel, d_cbAllowUndersideDroplets, x, y++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_partPanel, d_cbMaxPartPerMesh, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);

			GridBagUtil.add(d_partPanel, d_ifMaxPartPerMesh, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.NORTHWEST);
			GridBagUtil.addGlue(d_partPanel);

			LinkStatus.link(d_cbMaxPartPerMesh, d_ifMaxPartPerMesh);
		}

		public guiPanel getPanel() {
			return d_partPanel;
		}

		public void saveData(SimParams.Particles p) {

			p.setPourousFloor(d_cbPorousFloor.isSelected());
			
			p.setAllowUndersideDroplets(d_cbAllowUndersideDroplets.isSelected());

			if (d_cbMaxPartPerMesh.isSelected()) {
				// Unboxes the Integer field value.
				p.setMaxParticlesPerMesh((int) d_ifMaxPartPerMesh.getValue());
			} else {
				SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
				p.setMaxParticlesPerMesh(dummy.getParticles().getMaxParticlesPerMesh());
			}

		}

		/**
		 * A stored count equal to the default leaves the box unticked and the field at the value
		 * it already held.
		 */
		public void loadData() {
			SimParams params = d_pyroMod.getSimParams();
			SimParams.Particles particles = params.getParticles();

			d_cbPorousFloor.setSelected(particles.isPourousFloor());
			d_cbAllowUndersideDroplets.setSelected(particles.getAllowUndersideDroplets());

			int particlePerMesh = particles.getMaxParticlesPerMesh();
			SimParams defParams = new SimParams(d_pyroMod.getSurfaceMgr());
			if (particlePerMesh != defParams.getParticles().getMaxParticlesPerMesh()) {
				d_cbMaxPartPerMesh.setSelected(true);
				d_ifMaxPartPerMesh.setValue(particlePerMesh);
			} else
				d_cbMaxPartPerMesh.setSelected(false);
		}
	}

	/**
	 * Environment tab: ambient temperature, pressure, oxygen and carbon dioxide mass fractions,
	 * humidity, ground level, visibility settings, gravity and wind, each behind a checkbox.
	 * saveData writes the typed value for ticked boxes and a new SimParams' default otherwise;
	 * loadData ticks a box when the stored value differs from that default. Wind is edited in its
	 * own dialog on d_tempWind, copied in on load and out on save.
	 */
	private class EnvironmentPanel extends guiPanel {

		private static final long serialVersionUID = -6127356283272895039L;
		// environment panel
		private final guiCheckBox d_cbSpecTMPA;

		private final guiCheckBox d_cbSpecPRESSAMB;
		
		private final guiCheckBox d_cbAmbMFO2;

		private final guiCheckBox d_cbAmbMFCO2;
		
		private final guiCheckBox d_cbRelHum;

		private final guiCheckBox d_cbGroundLevel;
		
		private final guiCheckBox d_cbMaxVis;

		private final guiCheckBox d_cbVisFactor;

		private final guiCheckBox d_cbSpecGravity;
		
		private final guiCheckBox d_cbWind;

		private final ValueField<UnitDouble> d_vfTMPA;

		private final ValueField<UnitDouble> d_vfPRESSAMB;
		
		private final ValueField<UnitDouble> d_vfAmbMFO2;

		private final ValueField<UnitDouble> d_vfAmbMFCO2;

		private final ValueField<UnitDouble> d_vfRelHum;

		private final ValueField<UnitDouble> d_vfGroundLevel;
		
		private final ValueField<UnitDouble> d_vfMaxVis;

		private final ValueField<Double> d_dfVisFactor;

		private final UnitSystem d_system;

		private final PyroMod d_pyroMod;

		private final guiPanel d_envPanel;

		private final guiPanel d_gravpan;

		private final String d_gravString = Intl.intl("Gravity");

		private final VariantEditor d_veX;

		private final VariantEditor d_veY;

		private final VariantEditor d_veZ;
				
		private final JButton d_editWindBtn;

		/**
		 * Working copy of the wind settings; the wind dialog edits it, and saveData copies it into
		 * the params only while Configure Wind is ticked.
		 */
		private SimParams.Wind d_tempWind;

		public EnvironmentPanel(PyroMod data) {
			d_pyroMod = data;
			// The cast assumes the running application is an EltaBex.
			d_system = ((EltaBex) EltaBex.getApp()).getUnitSystem();

			d_gravpan = new guiPanel(new GridBagLayout());

			d_envPanel = new guiPanel();

			d_cbSpecTMPA = new guiCheckBox(Intl.intl("Ambient Temperature:"));

			d_cbSpecPRESSAMB = new guiCheckBox(Intl.intl("Ambient Pressure:"));

			d_cbAmbMFO2 = new guiCheckBox(Intl.intl("Ambient Oxygen Mass Fraction:"));

			d_cbAmbMFCO2 = new guiCheckBox(Intl.intl("Ambient Carbon Dioxide Mass Fraction:"));
			
			d_cbRelHum = new guiCheckBox(Intl.intl("Relative Humidity:"));

			d_cbGroundLevel = new guiCheckBox(Intl.intl("Ground Level:"));

			d_cbMaxVis = new guiCheckBox(Intl.intl("Maximum Visibility:"));
			
			d_cbVisFactor = new guiCheckBox(Intl.intl("Visibility Factor:"));

			d_cbSpecGravity = new guiCheckBox(Intl.intl("Specify Gravity"));
			
			d_cbWind = new guiCheckBox(Intl.intl("Configure Wind"));

			// The value fields start at the model's current environment values; loadData later
			// overwrites the ones it marks as specified.
			SimParams.Environment envParams = d_pyroMod.getSimParams().getEnvironment();
			d_vfTMPA = ValueFields.udFld(envParams.getAmbTemp(), SimParams.Environment.TEMPERATURE_RANGE,
					UnitSystem.getSource(1));
			d_vfPRESSAMB = ValueFields.udFld(envParams.getAmbPressure(), SimParams.Environment.AMBIENT_PRESSURE_RANGE,
					UnitSystem.getSource(39));
			
			d_vfAmbMFO2 = ValueFields.udFld(envParams.getAmbMFO2(), UnitSystem.getSource(18));
			d_vfAmbMFCO2 = ValueFields.udFld(envParams.getAmbMFCO2(), UnitSystem.getSource(18));

			d_vfRelHum = ValueFields.udFld(envParams.getRelHumidity(), SimParams.Environment.RELATIVE_HUMIDITY_RANGE,
					UnitSystem.getSource(64));
			d_vfGroundLevel = ValueFields.udFld(envParams.getGroundLevel(),
					UnitSystem.getSource(0));
			
			d_vfMaxVis = ValueFields.udFld(envParams.getMaxVisibility(), UnitSystem.getSource(0));

			d_dfVisFactor = ValueFields.doubleFld(envParams.getVisibilityFactor());
			
			d_editWindBtn = new JButton(Intl.intl("Edit..."));
			d_tempWind = new SimParams.Wind();

			// Clicking these three boxes moves keyboard focus into their fields.
			d_cbSpecTMPA.addActionListener(new CheckedListener<UnitDouble>(d_vfTMPA));
			d_cbSpecPRESSAMB.addActionListener(new CheckedListener<UnitDouble>(d_vfPRESSAMB));
			d_cbRelHum.addActionListener(new CheckedListener<UnitDouble>(d_vfRelHum));

			// One gravity editor per axis, each with its own ramp profile.
			d_veX = new VariantEditor(Intl.intl("X"), Intl.intl("Gravity[X]"), SimParams.Environment.GRAVX_PROFILE);
			d_veY = new VariantEditor(Intl.intl("Y"), Intl.intl("Gravity[Y]"), SimParams.Environment.GRAVY_PROFILE);
			d_veZ = new VariantEditor(Intl.intl("Z"), Intl.intl("Gravity[Z]"), SimParams.Environment.GRAVZ_PROFILE);
			
			// Opens the wind dialog on a new WindPanel loaded from the working copy; only when
			// doModal() returns 1 is the result saved back and the main pane marked modified,
			// which the preview observer reacts to.
			d_editWindBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The outer dialog is the owner; 9 is the same value the outer dialog passes
					// to guiDialog.
					guiDialog d = new guiDialog(SimulationPropertiesDlg.this, Intl.intl("Wind Parameters"), 9);
					
					WindPanel p = new WindPanel();
					d.getDialogPane().add(p);
					p.load(d_tempWind);
					
					if(d.doModal() == 1) {
						p.save(d_tempWind);
						SimulationPropertiesDlg.this.d_dlgPanel.setModified(true);
					}
				}
			});
			
			buildEnvironmentPanel();
		}
		
		/**
		 * Checks the X, Y and Z gravity variants in that order and stops at the first empty ramp,
		 * naming its axis in the message.
		 */
		public boolean validateGravity(final VariantEditor x, final VariantEditor y, final VariantEditor z,
				final boolean fixIt) {
			return validateVariant(getParent(), x, fixIt, Intl.intl("Specify Gravity (X)")) && validateVariant(getParent(), y,
					fixIt, Intl.intl("Specify Gravity (Y)")) && validateVariant(getParent(), z, fixIt, Intl.intl("Specify Gravity (Z)"));
		}

		/**
		 * Base checks first, then the gravity ramps while gravity is specified, then a warning for
		 * each blower or inflow surface with an atmospheric velocity profile whose origin lies
		 * below the typed ground level. The warning appears only when showMessage is true and
		 * ground level is ticked; Cancel fails validation, OK goes on to the next surface. For
		 * example an origin of 0 m with ground level 2 m raises the warning.
		 */
		@Override
		public boolean validateData(boolean showMessage, boolean setFocus) {
			if (!super.validateData(showMessage, setFocus))
				return false;
			if (d_cbSpecGravity.isSelected() && !validateGravity(d_veX, d_veY, d_veZ, showMessage))
				return false;
			// flatten() gives the surfaces to scan; only blower and inflow descriptions carry an
			// air flow here.
			for(Surface s : d_pyroMod.getSurfaceMgr().flatten()) {
				final ISurfDesc desc = s.getSurfDesc();
				
				AirFlow af = null;
				if(desc instanceof BlowerSurfDesc) {
					af = ((BlowerSurfDesc) desc).d_airFlow;
				} else if(desc instanceof InFlowSurfDesc) {
					af = ((InFlowSurfDesc) desc).d_airFlow;
				}
				
				if(af != null && af.d_profile instanceof AirFlow.AtmosphericProf) {
					final UnitDouble origin = ((AirFlow.AtmosphericProf) af.d_profile).d_origin;
					// lt with a 1e-6 tolerance: an origin equal to the ground level raises no
					// warning.
					if(showMessage && d_cbGroundLevel.isSelected() && origin.lt(d_vfGroundLevel.getValue(), 1e-6)) {
						if(JOptionPane.showConfirmDialog(this, String.format(Intl.intl("Warning: Ground Level above lowest atmospheric\nvelocity profile (%1$s, %2$s)."), s.getName(), origin.toString()), Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * One row per setting, checkbox in column 0 and control in column 1; the gravity editors
		 * sit in a subpanel placed beside the gravity checkbox.
		 */
		private void buildEnvironmentPanel() {
			d_envPanel.setLayout(new GridBagLayout());
			int x, y;
			x = y = 0;

			GridBagUtil.add(d_envPanel, d_cbSpecTMPA, x, y, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfTMPA, 1, y++, 1, 1, 12, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_envPanel, d_cbSpecPRESSAMB, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfPRESSAMB, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_envPanel, d_cbAmbMFO2, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfAmbMFO2, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_envPanel, d_cbAmbMFCO2, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfAmbMFCO2, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_envPanel, d_cbWind, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_editWindBtn, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.HORIZONTAL, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_envPanel, d_cbRelHum, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfRelHum, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_envPanel, d_cbGroundLevel, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfGroundLevel, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
						
			GridBagUtil.add(d_envPanel, d_cbMaxVis, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_vfMaxVis, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_envPanel, d_cbVisFactor, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_dfVisFactor, 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_envPanel, d_cbSpecGravity, x, y, 1, 1, 0, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			// Gravity editors fill rows 0 to 2 of their own subpanel.
			d_veX.addToPanel(d_gravpan, 0, 0, 0, 0, 0, 0);
			d_veY.addToPanel(d_gravpan, 0, 1, 0, 0, 0, 0);
			d_veZ.addToPanel(d_gravpan, 0, 2, 0, 0, 0, 0);
			
			GridBagUtil.add(d_envPanel, d_gravpan, 1, y, 2, 3, 0, 5, 12, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.NORTHWEST);

			GridBagUtil.addGlue(d_envPanel);

			// Each field, the gravity subpanel and the wind button follow the state of their
			// checkbox.
			LinkStatus.link(d_cbSpecTMPA, d_vfTMPA);
			LinkStatus.link(d_cbSpecPRESSAMB, d_vfPRESSAMB);
			LinkStatus.link(d_cbAmbMFO2, d_vfAmbMFO2);
			LinkStatus.link(d_cbAmbMFCO2, d_vfAmbMFCO2);
			LinkStatus.link(d_cbRelHum, d_vfRelHum);
			LinkStatus.link(d_cbGroundLevel, d_vfGroundLevel);
			LinkStatus.link(d_cbMaxVis, d_vfMaxVis);
			LinkStatus.link(d_cbVisFactor, d_dfVisFactor);
			LinkStatus.link(d_cbSpecGravity, d_gravpan);
			LinkStatus.link(d_cbWind, d_editWindBtn);
		}

		public void saveData(SimParams.Environment envParams, SimParams.Wind windParams) {

			// Defaults come from a new SimParams built with the current surface manager.
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.Environment dummyEnv = dummy.getEnvironment();

			if (d_cbSpecTMPA.isSelected()) {
				envParams.setAmbTemp(d_vfTMPA.getValue());
			} else {
				envParams.setAmbTemp(dummyEnv.getAmbTemp());
			}

			if (d_cbSpecPRESSAMB.isSelected()) {
				envParams.setAmbPressure(d_vfPRESSAMB.getValue());
			} else {
				envParams.setAmbPressure(dummyEnv.getAmbPressure());
			}
			
			if (d_cbAmbMFO2.isSelected()) {
				envParams.setAmbMFO2(d_vfAmbMFO2.getValue());
			} else {
				envParams.setAmbMFO2(dummyEnv.getAmbMFO2());
			}
			
			if (d_cbAmbMFCO2.isSelected()) {
				envParams.setAmbMFCO2(d_vfAmbMFCO2.getValue());
			} else {
				envParams.setAmbMFCO2(dummyEnv.getAmbMFCO2());
			}

			if (d_cbRelHum.isSelected()) {
				envParams.setRelHumidity(d_vfRelHum.getValue());
			} else {
				envParams.setRelHumidity(dummyEnv.getRelHumidity());
			}

			if (d_cbGroundLevel.isSelected()) {
				envParams.setGroundLevel(d_vfGroundLevel.getValue());
			} else {
				envParams.setGroundLevel(dummyEnv.getGroundLevel());
			}
			
			if (d_cbMaxVis.isSelected()) {
				envParams.setMaxVisibility(d_vfMaxVis.getValue());
			} else {
				envParams.setMaxVisibility(dummyEnv.getMaxVisibility());
			}

			if (d_cbVisFactor.isSelected()) {
				envParams.setVisibilityFactor(d_dfVisFactor.getValue());
			} else {
				envParams.setVisibilityFactor(dummyEnv.getVisibilityFactor());
			}

			if (d_cbSpecGravity.isSelected()) {
				envParams.setGravityAccel(d_veX.getValue(), d_veY.getValue(), d_veZ.getValue());
			} else {
				envParams.setGravityAccel(dummyEnv.getGravityX(), dummyEnv.getGravityY(), dummyEnv.getGravityZ());
			}
						
			// The working copy is written only while Configure Wind is ticked; otherwise a default
			// wind replaces the stored one.
			if(d_cbWind.isSelected()) {
				windParams.copyVals(d_tempWind);
			} else {
				windParams.copyVals(dummy.getWind());
			}
		}

		/**
		 * Ticks each box whose stored value differs from the default and copies that value into
		 * its field; the fields of unticked boxes keep the values they already held.
		 */
		public void loadData() {
			SimParams pSimParams = d_pyroMod.getSimParams();
			SimParams.Environment envParams = pSimParams.getEnvironment();
			SimParams.Wind windParams = pSimParams.getWind();
			
			SimParams params = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.Environment dummyEnv = params.getEnvironment();

			final Variant gravpanX = envParams.getGravityX();
			final Variant gravpanY = envParams.getGravityY();
			final Variant gravpanZ = envParams.getGravityZ();
			
			// Gravity counts as specified when any axis is non-null and differs from its default;
			// the editors are only filled in that case.
			if (gravpanX != null && (!gravpanX.equals(dummyEnv.getGravityX()))
					|| (gravpanY != null && (!gravpanY.equals(dummyEnv.getGravityY())) || (gravpanZ != null && (!gravpanZ.equals(dummyEnv.getGravityZ())))))
			{
				
				d_veX.init(gravpanX);
				d_veY.init(gravpanY);
				d_veZ.init(gravpanZ);
				d_cbSpecGravity.setSelected(true);
			} else {
				d_cbSpecGravity.setSelected(false);
			}

			final UnitDouble ambTemp = envParams.getAmbTemp();
			if (ambTemp != null && !ambTemp.equals(dummyEnv.getAmbTemp())) {
				d_cbSpecTMPA.setSelected(true);
				d_vfTMPA.setValue(ambTemp);
			} else {
				d_cbSpecTMPA.setSelected(false);
			}
			
			final UnitDouble ambPressure = envParams.getAmbPressure();
			if (ambPressure != null && !ambPressure.equals(dummyEnv.getAmbPressure())) {
				d_cbSpecPRESSAMB.setSelected(true);
				d_vfPRESSAMB.setValue(ambPressure);
			} else {
				d_cbSpecPRESSAMB.setSelected(false);
			}

			final UnitDouble ambMFO2 = envParams.getAmbMFO2();
			if (ambMFO2 != null && !ambMFO2.equals(dummyEnv.getAmbMFO2())) {
				d_cbAmbMFO2.setSelected(true);
				d_vfAmbMFO2.setValue(ambMFO2);
			} else {
				d_cbAmbMFO2.setSelected(false);
			}
			
			final UnitDouble ambMFCO2 = envParams.getAmbMFCO2();
			if (ambMFCO2 != null && !ambMFCO2.equals(dummyEnv.getAmbMFCO2())) {
				d_cbAmbMFCO2.setSelected(true);
				d_vfAmbMFCO2.setValue(ambMFCO2);
			}
			
			final UnitDouble relHumidity = envParams.getRelHumidity();
			if (!relHumidity.equals(dummyEnv.getRelHumidity())) {
				d_cbRelHum.setSelected(true);
				d_vfRelHum.setValue(relHumidity);
			} else {
				d_cbRelHum.setSelected(false);
			}
			
			final UnitDouble groundLevel = envParams.getGroundLevel();
			if (!theUtil.equal(groundLevel, dummyEnv.getGroundLevel())) {
				d_cbGroundLevel.setSelected(true);
				d_vfGroundLevel.setValue(groundLevel);
			} else {
				d_cbGroundLevel.setSelected(false);
			}
			
			final UnitDouble maxVisibility = envParams.getMaxVisibility();
			if (maxVisibility != null && !maxVisibility.equals(dummyEnv.getMaxVisibility())) {
				d_cbMaxVis.setSelected(true);
				d_vfMaxVis.setValue(maxVisibility);
			} else {
				d_cbMaxVis.setSelected(false);
			}

			final double dependentVar = envParams.getVisibilityFactor();
			if (dependentVar != dummyEnv.getVisibilityFactor()) {
				d_cbVisFactor.setSelected(true);
				d_dfVisFactor.setValue(dependentVar);
			}
			
			// Configure Wind is ticked for any stored wind that is not the default.
			if(windParams.isDefault()) {
				d_cbWind.setSelected(false);
			} else {
				d_cbWind.setSelected(true);
			}
			// The working copy takes the stored wind whether the box is ticked or not, so the wind
			// dialog opens on it.
			d_tempWind.copyVals(windParams);
		}

		public guiPanel getPanel() {
			return d_envPanel;
		}
	}

	/**
	 * Time tab: start and end time, optional initial time steps for the flow and HVAC solvers, two
	 * time-step lock flags and the wall update increment. Unticked time steps are saved as a new
	 * SimParams' defaults; validateData only checks the order of start and end.
	 */
	private class TimePanel extends guiPanel {

		private static final long serialVersionUID = -6852541345028055481L;
		// time panel

		private final guiCheckBox d_cbSpecTimeStep;

		private final guiCheckBox d_cbHvacTimeStep;

		private final guiCheckBox d_lockTimeStep;

		private final guiCheckBox d_restrictTimeStep;

		private final ValueField<UnitDouble> d_dfStartTime;

		private final ValueField<UnitDouble> d_dfEndTime;

		private final ValueField<UnitDouble> d_dfTimeStep;

		private final ValueField<UnitDouble> d_dfHvacTimeStep;

		private final ValueField<Integer> d_wallIncFld;

		private final UnitSystem d_system;

		private final Unit d_timeUnit;

		private final PyroMod d_pyroMod;

		private final guiPanel d_timePanel;

		public TimePanel(PyroMod data) {
			d_pyroMod = data;

			d_system = ((EltaBex) EltaBex.getApp()).getUnitSystem();
			d_timeUnit = d_system.getTimeUnit();

			// A new Time supplies the start and stop values the fields begin with, before loadData
			// runs.
			SimParams.Time timeParams = new SimParams.Time();

			d_timePanel = new guiPanel();

			d_lockTimeStep = new guiCheckBox(Intl.intl("Do not allow time step changes"));
			d_restrictTimeStep = new guiCheckBox(Intl.intl("Do not allow time step to exceed initial"));
			d_cbSpecTimeStep = new guiCheckBox(Intl.intl("Initial Time Step:"));
			d_cbHvacTimeStep = new guiCheckBox(Intl.intl("HVAC Solver Initial Time Step:"));

			d_dfEndTime = ValueFields.udFld(timeParams.getStopTime(), UnitSystem.getSource(2));
			d_dfStartTime = ValueFields.udFld(timeParams.getStartTime(), UnitSystem.getSource(2));
			d_dfTimeStep = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.Time.TIME_STEP_RANGE);
			d_dfHvacTimeStep = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.Time.TIME_STEP_RANGE);
			// The wall increment field starts at 2 and is limited to WALL_INC_RANGE.
			d_wallIncFld = ValueFields.intFld(2, SimParams.Time.WALL_INC_RANGE);
			d_cbSpecTimeStep.addActionListener(new CheckedListener<UnitDouble>(d_dfTimeStep));

			buildTimePanel();
		}

		private void buildTimePanel() {
			d_timePanel.setLayout(new GridBagLayout());

			final guiLabel startTime = new guiLabel(Intl.intl("Start Time:"));
			final guiLabel endTime = new guiLabel(Intl.intl("End Time:"));

			int x = 0;
			int y = 0;

			GridBagUtil.add(d_timePanel, startTime, x, y, 1, 1, 12, 12, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, d_dfStartTime, 1, y++, 1, 1, 12, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_timePanel, endTime, x, y, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, d_dfEndTime, 1, y++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_timePanel, d_cbSpecTimeStep, x, y, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, d_dfTimeStep, 1, y++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_timePanel, d_cbHvacTimeStep, x, y, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, d_dfHvacTimeStep, 1, y++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_timePanel, d_lockTimeStep, x, y++, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, d_restrictTimeStep, x, y++, 1, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);

			GridBagUtil.add(d_timePanel, new guiLabel(Intl.intl("Wall Update Increment:")), x, y, 1, 1, 0, 12, 6, 6,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, d_wallIncFld, 1, y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_timePanel, new guiLabel(Intl.intl("frames")), 2, y++, 1, 1, 0, 0, 6, 6,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.addGlue(d_timePanel);

			LinkStatus.link(d_cbSpecTimeStep, d_dfTimeStep);
			LinkStatus.link(d_cbHvacTimeStep, d_dfHvacTimeStep);
		}

		public void saveData(SimParams.Time time, SimParams.OpenMp mp) {
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.Time dummyTime = dummy.getTime();

			// The lock flags, start, stop and wall increment are written whatever the checkboxes
			// hold.
			time.setTimeStepLocks(d_lockTimeStep.isSelected(), d_restrictTimeStep.isSelected());
			time.setStartTime(d_dfStartTime.getValue());
			time.setStopTime(d_dfEndTime.getValue());

			if (d_cbSpecTimeStep.isSelected()) {
				time.setInitTimeStep(d_dfTimeStep.getValue());
			} else {
				time.setInitTimeStep(dummyTime.getInitTimeStep());
			}
			if (d_cbHvacTimeStep.isSelected()) {
				time.setHvacTimeStep(d_dfHvacTimeStep.getValue());
			} else {
				time.setHvacTimeStep(dummyTime.getHvacTimeStep());
			}
			time.setWallIncrement(d_wallIncFld.getValue());
		}

		public void loadData() {
			SimParams.Time time = d_pyroMod.getSimParams().getTime();
			SimParams.Time dummyTime = new SimParams(d_pyroMod.getSurfaceMgr()).getTime();

			d_lockTimeStep.setSelected(time.lockTimeSteps());
			d_restrictTimeStep.setSelected(time.restrictTimeSteps());
			d_dfStartTime.setValue(time.getStartTime());
			d_dfEndTime.setValue(time.getStopTime());

			// The field always shows the stored step; the box is ticked only for a non-null step
			// unlike the default.
			final UnitDouble initTimeStep = time.getInitTimeStep();
			d_dfTimeStep.setValue(initTimeStep);
			if (initTimeStep != null && (!initTimeStep.equals(dummyTime.getInitTimeStep()))) {
				d_cbSpecTimeStep.setSelected(true);
			} else {
				d_cbSpecTimeStep.setSelected(false);
			}

			final UnitDouble hvacTimeStep = time.getHvacTimeStep();
			d_dfHvacTimeStep.setValue(hvacTimeStep);
			if (hvacTimeStep != null && (!hvacTimeStep.equals(dummyTime.getHvacTimeStep()))) {
				d_cbHvacTimeStep.setSelected(true);
			} else {
				d_cbHvacTimeStep.setSelected(false);
			}
			d_wallIncFld.setValue(time.getWallIncrement());
		}

		public guiPanel getPanel() {
			return d_timePanel;
		}

		/**
		 * The simulation may not end before it starts (T_END before T_BEGIN);
		 * it may end when it starts: FDS then only sets the model up.
		 */
		@Override
		public boolean validateData(boolean displayMessage, boolean fixIt) {
			final UnitDouble start = d_dfStartTime.getValue();
			final UnitDouble end = d_dfEndTime.getValue();
			// A null on either side skips the check; for example start 10 s with end 5 s fails and
			// flags the end field.
			if (start != null && end != null && end.compareTo(start) < 0) {
				return SimulationPropertiesDlg.this.invalidateFormattedFld(displayMessage, fixIt, d_dfEndTime,
						Intl.intl("The end time must not be before the start time."));
			}
			return true;
		}
	}

	/**
	 * Simulator tab: Smagorinsky constant, CFL and Von Neumann bounds, an LES or DNS choice, and
	 * on the LES card baroclinic torque, Schmidt and Prandtl numbers and the initial unmixed
	 * fraction. The card layout shows the LES card only while LES is chosen; the DNS card holds
	 * nothing.
	 */
	private class SimulatorPanel extends guiPanel {

		private static final long serialVersionUID = -8192826770145073049L;
		// Simulator Panel

		private final guiCheckBox d_cbSmag;

		private final guiCheckBox d_cbCFLStability;
		
		private final guiCheckBox d_cbVNStability;

		private final guiCheckBox d_cbSchmidt;

		private final guiCheckBox d_cbPrandtl;

		private final guiCheckBox d_cbInitUnmixedFraction;

		private final guiCheckBox d_cbUseBaroclinicTorque;

		private final ValueField<Double> d_dfSmag;

		private final ValueField<Double> d_dfCFLMin;

		private final ValueField<Double> d_dfCFLMax;
		
		private final ValueField<Double> d_dfVNMin;
		
		private final ValueField<Double> d_dfVNMax;

		private final ValueField<Double> d_dfSchmidt;

		private final ValueField<Double> d_dfInitUnmixedFraction;

		private final ValueField<Double> d_dfPrandtl;

		private final guiComboBox d_cbSimulations;

		private final PyroMod d_pyroMod;

		private final guiPanel d_simPanel;

		private final guiPanel d_cardPanel;

		private final guiPanel d_card1, d_card2;

		private final JPanel d_cflPanel;
		
		private final JPanel d_vonNeumannPanel;

		private final CardLayout d_cards;

		/**
		 * The localized names are both the combo items and the card keys, and saveData compares
		 * the selection with DNS.
		 */
		private final String LES;

		private final String DNS;

		public SimulatorPanel(PyroMod data) {
			d_pyroMod = data;
			LES = Intl.intl("Large Eddy (LES)");
			DNS = Intl.intl("Direct Numerical (DNS)");

			d_cards = new CardLayout();
			d_card1 = new guiPanel(new GridBagLayout());
			d_card2 = new guiPanel();
			d_simPanel = new guiPanel();
			d_cflPanel = new JPanel(new GridBagLayout());
			d_vonNeumannPanel = new JPanel(new GridBagLayout());
			d_cardPanel = new guiPanel(d_cards);

			d_cbSmag = new guiCheckBox(Intl.intl("Specify Smagorinsky Constant") + ":");
			d_cbCFLStability = new guiCheckBox(Intl.intl("Specify CFL Region"));
			d_cbVNStability = new guiCheckBox(Intl.intl("Specify Von Neumann Region"));
			d_cbSchmidt = new guiCheckBox(Intl.intl("Specify Schmidt Number:"));
			d_cbPrandtl = new guiCheckBox(Intl.intl("Specify Prandtl Number:"));
			d_cbInitUnmixedFraction = new guiCheckBox(Intl.intl("Initial Unmixed Fraction:"));
			d_cbUseBaroclinicTorque = new guiCheckBox(Intl.intl("Include Baroclinic Torque"));

			// Defaults from a new SimParams give the starting values of the number fields.
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.Calculations dummyCalcs = dummy.getCalculations();

			d_dfSmag = ValueFields.doubleFld(dummyCalcs.getCsmag(), SimParams.Calculations.CSMAG_RANGE);
			d_dfCFLMin = ValueFields.doubleFld(dummyCalcs.getCflRange()[0]);
			d_dfCFLMax = ValueFields.doubleFld(dummyCalcs.getCflRange()[1]);
			d_dfVNMin = ValueFields.doubleFld(dummyCalcs.getVnRange()[0]);
			d_dfVNMax = ValueFields.doubleFld(dummyCalcs.getVnRange()[1]);
			d_dfSchmidt = ValueFields.doubleFld(dummyCalcs.getSchmidtNum(), SimParams.Calculations.SC_RANGE);
			d_dfPrandtl = ValueFields.doubleFld(dummyCalcs.getPrandtlNum(), SimParams.Calculations.PR_RANGE);
			// The unmixed fraction is limited to 0 through 1 and starts at 1.0.
			d_dfInitUnmixedFraction = ValueFields.doubleFld(1.0, DoubleVR.between(0, 1, true, true));

			// A six-column text field's preferred size gives the four bound fields a compact
			// width.
			JTextField tf = new JTextField(6);
			d_dfCFLMin.setPreferredSize(tf.getPreferredSize());
			d_dfCFLMax.setPreferredSize(tf.getPreferredSize());
			d_dfVNMin.setPreferredSize(tf.getPreferredSize());
			d_dfVNMax.setPreferredSize(tf.getPreferredSize());

			d_cbSimulations = new guiComboBox();
			d_cbSimulations.addItem(LES);
			d_cbSimulations.addItem(DNS);
			// Fires on both select and deselect; each time it shows the card of the current
			// selection.
			d_cbSimulations.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					d_cards.show(d_cardPanel, (String) d_cbSimulations.getSelectedItem());
				}
			});

			d_cbSmag.addActionListener(new CheckedListener<Double>(d_dfSmag));
			// Clicking the CFL or Von Neumann box moves focus to its minimum field.
			d_cbCFLStability.addActionListener(new CheckedListener<Double>(d_dfCFLMin));
			d_cbVNStability.addActionListener(new CheckedListener<Double>(d_dfVNMin));
			d_cbSchmidt.addActionListener(new CheckedListener<Double>(d_dfSchmidt));
			d_cbPrandtl.addActionListener(new CheckedListener<Double>(d_dfPrandtl));
			d_cbInitUnmixedFraction.addActionListener(new CheckedListener<Double>(d_dfInitUnmixedFraction));

			buildSimPanel();
		}

		private void buildSimPanel() {

			d_simPanel.setLayout(new GridBagLayout());
			int x, y;
			x = y = 0;

			GridBagUtil.add(d_simPanel, d_cbSmag, x, y, 2, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_simPanel, d_dfSmag, x + 2, y++, 1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_simPanel, d_cbCFLStability, x, y, 1, 1, 0, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_cflPanel, new guiLabel(Intl.intl("Min") + ":"), x, y, 1, 1, 3, 6, 3, 6,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.EAST);
			GridBagUtil.add(d_cflPanel, d_dfCFLMin, x + 1, y++, 1, 1, 3, 6, 3, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.CENTER);
			GridBagUtil.add(d_cflPanel, new guiLabel(Intl.intl("Max") + ":"), x, y, 1, 1, 3, 6, 3, 6,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.EAST);
			GridBagUtil.add(d_cflPanel, d_dfCFLMax, x + 1, y++, 1, 1, 3, 6, 3, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.CENTER);

			// The subpanel's rows reuse and advance the main y counter, so y - 2 puts the subpanel
			// back on the checkbox's row spanning two rows, and the next checkbox starts below
			// both.
			GridBagUtil.add(d_simPanel, d_cflPanel, x + 1, y - 2, 2, 2, 0, 3 - 4, 12, 6, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.NORTHWEST);
			
			GridBagUtil.add(d_simPanel, d_cbVNStability, x, y, 1, 1, 0, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_vonNeumannPanel, new guiLabel(Intl.intl("Min") + ":"), x, y, 1, 1, 3, 6, 3, 6,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.EAST);
			GridBagUtil.add(d_vonNeumannPanel, d_dfVNMin, x + 1, y++, 1, 1, 3, 6, 3, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.CENTER);
			GridBagUtil.add(d_vonNeumannPanel, new guiLabel(Intl.intl("Max") + ":"), x, y, 1, 1, 3, 6, 3, 6,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.EAST);
			GridBagUtil.add(d_vonNeumannPanel, d_dfVNMax, x + 1, y++, 1, 1, 3, 6, 3, 6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.CENTER);

			GridBagUtil.add(d_simPanel, d_vonNeumannPanel, x + 1, y - 2, 2, 2, 0, 3 - 4, 12, 6, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.NORTHWEST);
			
			GridBagUtil.add(d_simPanel, new guiLabel(Intl.intl("Simulation Type") + ":"), x, y, 1, 1, 6, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_simPanel, d_cbSimulations, x + 1, y++, 2, 1, 6, 0, 6, 12, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.EAST);
			GridBagUtil.add(d_simPanel, new JSeparator(SwingConstants.HORIZONTAL), x, y++, 3, 1, 0, 12, 6, 12,
					GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.CENTER);

			// These rows go on the LES card; their y values only order them within that card.
			GridBagUtil.add(d_card1, d_cbUseBaroclinicTorque, x, y++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_card1, d_cbSchmidt, x, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_card1, d_dfSchmidt, x + 2, y++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.EAST);
			GridBagUtil.add(d_card1, d_cbPrandtl, x, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_card1, d_dfPrandtl, x + 2, y++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.EAST);

			GridBagUtil.add(d_card1, d_cbInitUnmixedFraction, x, y, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_card1, d_dfInitUnmixedFraction, x + 2, y++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.EAST);

			// Card names match the combo items, which the item listener passes to show().
			d_cardPanel.add(d_card1, LES);
			d_cardPanel.add(d_card2, DNS);

			GridBagUtil.add(d_simPanel, d_cardPanel, x, y, 3, 3, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.NORTHWEST);
			GridBagUtil.addGlue(d_simPanel);

			LinkStatus.link(d_cbSmag, d_dfSmag);
			LinkStatus.link(d_cbSchmidt, d_dfSchmidt);
			LinkStatus.link(d_cbPrandtl, d_dfPrandtl);
			LinkStatus.link(d_cbInitUnmixedFraction, d_dfInitUnmixedFraction);
			LinkStatus.link(d_cbCFLStability, d_cflPanel);
			LinkStatus.link(d_cbVNStability, d_vonNeumannPanel);
		}

		/**
		 * Each optional number is written from its field when its box is ticked, and as the
		 * default otherwise; Schmidt, Prandtl and unmixed fraction also require the checkbox's
		 * visible flag. The LES or DNS choice and baroclinic torque are always written.
		 */
		public void saveData(SimParams.Calculations p) {

			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.Calculations dummyCalcs = dummy.getCalculations();

			if (d_cbSmag.isSelected()) {
				p.setCsmag(d_dfSmag.getValue());
			} else {
				p.setCsmag(dummyCalcs.getCsmag());
			}

			if (d_cbCFLStability.isSelected()) {
				p.setCflRange(d_dfCFLMin.getValue(), d_dfCFLMax.getValue());
			} else {
				p.setCflRange(dummyCalcs.getCflRange()[0], dummyCalcs.getCflRange()[1]);
			}

			if (d_cbVNStability.isSelected()) {
				p.setVnRange(d_dfVNMin.getValue(), d_dfVNMax.getValue());
			} else {
				p.setVnRange(dummyCalcs.getVnRange()[0], dummyCalcs.getVnRange()[1]);
			}

			if (d_cbSchmidt.isVisible() && d_cbSchmidt.isSelected()) {
				p.setSchmidtNum(d_dfSchmidt.getValue());
			} else {
				p.setSchmidtNum(dummyCalcs.getSchmidtNum());
			}

			if (d_cbPrandtl.isVisible() && d_cbPrandtl.isSelected()) {
				p.setPrandtlNum(d_dfPrandtl.getValue());
			} else {
				p.setPrandtlNum(dummyCalcs.getPrandtlNum());
			}

			if (d_cbInitUnmixedFraction.isVisible() && d_cbInitUnmixedFraction.isSelected()) {
				p.setInitUnmixedFraction(d_dfInitUnmixedFraction.getValue());
			} else {
				p.setInitUnmixedFraction(dummyCalcs.getInitUnmixedFraction());
			}

			// DNS only when the selected text equals DNS; any other item means LES.
			p.setCalcDNS(d_cbSimulations.getSelectedItem().equals(DNS));

			p.setCorrectBaroclinicTorque(d_cbUseBaroclinicTorque.isSelected());

		}

		/**
		 * Selects DNS or LES first, which switches the card; each number is then compared with the
		 * default and ticked only when different.
		 */
		public void loadData() {
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.Calculations dummyCalcs = dummy.getCalculations();

			SimParams.Calculations calcs = d_pyroMod.getSimParams().getCalculations();

			if (calcs.calcDNS()) {
				d_cbSimulations.setSelectedItem(DNS);
			} else {
				d_cbSimulations.setSelectedItem(LES);
			}

			// Exact double comparison: a stored value equal to the default counts as not
			// specified.
			final double csmag = calcs.getCsmag();
			if (csmag != dummyCalcs.getCsmag()) {
				d_cbSmag.setSelected(true);
				d_dfSmag.setValue(csmag);
			} else {
				d_cbSmag.setSelected(false);
			}

			final double[] cflRange = calcs.getCflRange();
			if (cflRange[0] != dummyCalcs.getCflRange()[0] || cflRange[1] != dummyCalcs.getCflRange()[1]) {
				d_cbCFLStability.setSelected(true);
				d_dfCFLMin.setValue(cflRange[0]);
				d_dfCFLMax.setValue(cflRange[1]);
			} else {
				d_cbCFLStability.setSelected(false);
			}

			final double[] vnRange = calcs.getVnRange();
			if (vnRange[0] != dummyCalcs.getVnRange()[0] || vnRange[1] != dummyCalcs.getVnRange()[1]) {
				d_cbVNStability.setSelected(true);
				d_dfVNMin.setValue(vnRange[0]);
				d_dfVNMax.setValue(vnRange[1]);
			} else {
				d_cbVNStability.setSelected(false);
			}

			d_cbUseBaroclinicTorque.setSelected(calcs.isCorrectBaroclinicTorque());

			final double dependentVar = calcs.getPrandtlNum();
			if (dependentVar != dummyCalcs.getPrandtlNum()) {
				d_cbPrandtl.setSelected(true);
				d_dfPrandtl.setValue(dependentVar);
			} else {
				d_cbPrandtl.setSelected(false);
			}
			
			double initUnmixedFraction = calcs.getInitUnmixedFraction();
			if(initUnmixedFraction != dummyCalcs.getInitUnmixedFraction()) {
				d_cbInitUnmixedFraction.setSelected(true);
				d_dfInitUnmixedFraction.setValue(initUnmixedFraction);
			} else {
				d_cbInitUnmixedFraction.setSelected(false);
			}			

			final double dependentVar2 = calcs.getSchmidtNum();
			if (dependentVar2 != dummyCalcs.getSchmidtNum()) {
				d_cbSchmidt.setSelected(true);
				d_dfSchmidt.setValue(dependentVar2);
			} else {
				d_cbSchmidt.setSelected(false);
			}
		}

		public guiPanel getPanel() {
			return d_simPanel;
		}

		/**
		 * Each min/max pair is checked only when both fields are non-empty, whether or not its box
		 * is ticked; CFL min 1.0 with max 0.8 fails and flags the min field, while equal bounds
		 * pass.
		 */
		@Override
		public boolean validateData(boolean displayMessage, boolean fixIt) {
			
			if (!d_dfCFLMax.isEmpty() && !d_dfCFLMin.isEmpty()) 
				if(d_dfCFLMin.getValue() > d_dfCFLMax.getValue()) {
					return SimulationPropertiesDlg.this.invalidateFormattedFld(displayMessage, fixIt, d_dfCFLMin, Intl.intl("Min must be less than or equal to Max") + ".");
				}
			
			if (!d_dfVNMax.isEmpty() && !d_dfVNMin.isEmpty()) 
				if(d_dfVNMin.getValue() > d_dfVNMax.getValue()) {
					return SimulationPropertiesDlg.this.invalidateFormattedFld(displayMessage, fixIt, d_dfVNMin, Intl.intl("Min must be less than or equal to Max") + ".");
				}
			
			return true;
		}
	}

	/**
	 * Radiation tab, built as a holder of a panel rather than a component itself. The enable
	 * checkbox governs every other control and label; temperature and absorption coefficient are
	 * edited as plain doubles in the unit system's units and wrapped back into unit values on
	 * save.
	 */
	private class RadPanel {
		private final PyroMod d_pyroMod;

		private final UnitSystem d_uSys;

		private final guiPanel d_panel;

		private final guiCheckBox d_radi;
		
		private final guiCheckBox d_wideBand;

		private final ValueField<Integer> d_radSolidAngs;

		private final ValueField<Integer> d_radPolarAngs;

		private final ValueField<Integer> d_tsInc;

		private final ValueField<Integer> d_angInc;

		private final ValueField<Double> d_srcTemp;

		private final ValueField<Double> d_absorbC;

		private final ValueField<UnitDouble> d_dfPathLen;

		public RadPanel(PyroMod data) {
			d_pyroMod = data;

			d_uSys = EltaBex.getApp().getUnitSystem();

			d_radi = new guiCheckBox(Intl.intl("Enable Radiation Transport Solver"));
			d_wideBand = new guiCheckBox(Intl.intl("Use Wide Band Model (slower)"));

			// A new SimParams supplies the starting value of each field.
			SimParams params = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.RadiationTransport rPart = params.getRadiTransport();

			d_tsInc = ValueFields.intFld(rPart.getTimeStepInc(), SimParams.RadiationTransport.TIME_STEP_RANGE);
			d_radSolidAngs = ValueFields.intFld(rPart.getNumSolidAngles(),
					SimParams.RadiationTransport.ANGLE_NUM_RANGE);
			d_radPolarAngs = ValueFields.intFld(rPart.getNumPolarAngles(),
					SimParams.RadiationTransport.ANGLE_NUM_RANGE);
			d_angInc = ValueFields.intFld(rPart.getAngleIncrement(), SimParams.RadiationTransport.ANGLE_INCREMENT_RANGE);
			d_srcTemp = ValueFields.doubleFld(rPart.getAssumedRadSourceTemp().getValue(d_uSys.getTempUnit()),
					SimParams.RadiationTransport.TEMPERATURE_RANGE.getDoubleRange(d_uSys.getTempUnit()));
			d_absorbC = ValueFields.doubleFld(
					rPart.getConstAbsorptionCoef().getValue(d_uSys.getAbsorptionCoefficientUnit()));
			d_dfPathLen = ValueFields.udFld(UnitSystem.getSource(0));

			// Path length may be left empty, which gives null.
			d_dfPathLen.setNullAllowed(true);

			final guiLabel tsLabel = new guiLabel(Intl.intl("Time Step Increment") + ":");
			final guiLabel angLabel = new guiLabel(Intl.intl("Angle Increment") + ":");
			final guiLabel saLabel = new guiLabel(Intl.intl("Number of Solid Angles") + ":");
			final guiLabel paLabel = new guiLabel(Intl.intl("Number of Polar Angles") + ":");
			final guiLabel radLabel = new guiLabel(Intl.intl("Assumed Radiative Source Temp.") + ":");
			final guiLabel acLabel = new guiLabel(Intl.intl("Constant Absorption Coefficient") + ":");
			final guiLabel pathLabel = new guiLabel(Intl.intl("Path Length") + ":");

			// Every control and label is tied to the enable checkbox in a single call.
			LinkStatus.link(d_radi, d_wideBand, d_tsInc, d_angInc, d_radSolidAngs, d_radPolarAngs, d_srcTemp, d_absorbC, d_dfPathLen, tsLabel, angLabel, saLabel, paLabel, radLabel, acLabel, pathLabel);

			int x = 0;
			int y = 0;
			d_panel = new guiPanel(new GridBagLayout());
			GridBagUtil.add(d_panel, d_radi, x, y++, 2, 1, 12, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_wideBand, x, y++, 2, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, tsLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_tsInc, x + 1, y++, 1, 1, 0, 0, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(d_panel, angLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_angInc, x + 1, y++, 1, 1, 0, 0, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(d_panel, saLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_radSolidAngs, x + 1, y++, 1, 1, 0, 0, 6,
					12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_panel, paLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_radPolarAngs, x + 1, y++, 1, 1, 0, 0, 6,
					12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_panel, radLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_srcTemp, x + 1, y++, 1, 1, 0, 0, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(d_panel, acLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_absorbC, x + 1, y++, 1, 1, 0, 0, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(d_panel, pathLabel, x, y, 1, 1, 0, 12, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_panel, d_dfPathLen, x + 1, y++, 1, 1, 0, 0, 6, 12,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.addGlue(d_panel);
		}

		public guiPanel getPanel() {
			return d_panel;
		}

		/**
		 * Every value is written whether or not radiation is enabled, so the settings survive
		 * turning it off and on.
		 */
		public void saveData(SimParams.RadiationTransport p) {
			Unit uTemp = d_uSys.getTempUnit();
			Unit uKappa0 = d_uSys.getKappa0Unit();

			p.setRadiationOn(d_radi.isSelected());
			p.setNonGrayGasAssumption(d_wideBand.isSelected());
			p.setNumSolidAngles(d_radSolidAngs.getValue());
			p.setTimeStepInc(d_tsInc.getValue());
			p.setAngleIncrement(d_angInc.getValue());
			p.setAssumedRadSourceTemp(ud(d_srcTemp, uTemp));
			p.setNumPolarAngles(d_radPolarAngs.getValue());
			p.setConstAbsorptionCoef(ud(d_absorbC, uKappa0));
			p.setRadCalcPathLen(d_dfPathLen.getValue());
		}

		/**
		 * Wraps a field's double in unit u with no conversion: a field showing 20.0 becomes 20.0
		 * of that unit.
		 */
		private UnitDouble ud(ValueField<Double> f, Unit u) {
			return new UnitDouble(f.getValue(), u);
		}

		/**
		 * Doubles are read out in the same units save() wraps them in.
		 */
		public void loadData() {
			Unit uTemp = d_uSys.getTempUnit();
			Unit uKappa0 = d_uSys.getKappa0Unit();

			SimParams.RadiationTransport p = d_pyroMod.getSimParams()
					.getRadiTransport();
			d_radi.setSelected(p.isRadiationOn());
			d_wideBand.setSelected(p.isNonGrayGasAssumption());
			d_radSolidAngs.setValue(p.getNumSolidAngles());
			d_tsInc.setValue(p.getTimeStepInc());
			d_angInc.setValue(p.getAngleIncrement());
			d_srcTemp.setValue(p.getAssumedRadSourceTemp().getValue(uTemp));
			d_radPolarAngs.setValue(p.getNumPolarAngles());
			d_absorbC.setValue(p.getConstAbsorptionCoef().getValue(uKappa0));
			d_dfPathLen.setValue(p.getRadCalcPathLen());
		}
	}

	/**
	 * Output tab: 3D smoke and its quantity, diagnostics and CSV column flags, number of output
	 * frames, an optional species mass file and write intervals for each kind of output file.
	 * Ticked boxes write their field and unticked ones a new SimParams' default, except restart,
	 * which is written as null when unticked.
	 */
	private class OutputPanel extends guiPanel {

		private static final long serialVersionUID = 3432198331510818638L;
		// the output panel

		private final guiCheckBox d_cbBoundaryFile;

		private final guiCheckBox d_cbDeviceFiles;

		private final guiCheckBox d_cbHeatReleaseRateFiles;

		private final guiCheckBox d_cbIsofFiles;

		private final guiCheckBox d_cbParticleFiles;

		private final guiCheckBox d_cbProfileDumpInterval;

		private final guiCheckBox d_cbRestartFile;

		private final guiCheckBox d_cbSliceFiles;

		private final guiCheckBox d_cbSlice3dFiles;

		private final guiCheckBox d_cbMassFiles;

		private final guiCheckBox d_cbSmokeView;

		private final guiCheckBox d_cbSpeciesMassFile;

		private final guiCheckBox d_cbColDumpLimit;
		
		private final guiCheckBox d_cbSuppressDiagnostics;

		private final guiCheckBox d_cbNumFrames;

		private final ValueField<UnitDouble> d_dfBoundaryFile;

		private final ValueField<UnitDouble> d_dfDeviceFiles;

		private final ValueField<UnitDouble> d_dfHeatReleaseRateFiles;

		private final ValueField<UnitDouble> d_dfIsofFiles;

		private final ValueField<UnitDouble> d_dfParticleFiles;

		private final ValueField<UnitDouble> d_dfProfileDumpInterval;

		private final ValueField<UnitDouble> d_dfRestartFile;

		private final ValueField<UnitDouble> d_dfSliceFiles;

		private final ValueField<UnitDouble> d_dfSlice3dFiles;

		private final ValueField<UnitDouble> d_dfMassFiles;

		private final ValueField<Integer> d_ifNumFrames;

		private final guiLabel d_timeLabel1;

		private final guiLabel d_timeLabel2;

		private final TitleSeparator d_fileWriteInterval;

		private final UnitSystem d_system;

		private final Unit d_timeUnit;

		private final PyroMod d_pyroMod;

		private final guiPanel d_outputPanel;

		private final guiPanel d_massPanel;

		private final guiPanel d_plotPanel;
		
		private final QuantityComboBox d_smokeQuantity;

		public OutputPanel(PyroMod data) {
			d_pyroMod = data;

			d_system = ((EltaBex) EltaBex.getApp()).getUnitSystem();

			d_outputPanel = new guiPanel();
			d_massPanel = new guiPanel();
			d_plotPanel = new guiPanel();

			d_timeUnit = d_system.getTimeUnit();
			d_timeLabel1 = new guiLabel(d_timeUnit + "");
			d_timeLabel2 = new guiLabel(d_timeUnit + "");

			d_cbSmokeView = new guiCheckBox(Intl.intl("Enable 3D Smoke Visualization"));
			d_cbColDumpLimit = new guiCheckBox(Intl.intl("Limit Text Output to 255 Columns"));
			d_cbSuppressDiagnostics = new guiCheckBox(Intl.intl("Suppress Diagnostics"));
			d_cbNumFrames = new guiCheckBox(Intl.intl("Number of Output Data Frames") + ":");
			d_cbSpeciesMassFile = new guiCheckBox(Intl.intl("Write Gas Species Mass File"));

			d_fileWriteInterval = new TitleSeparator(Intl.intl("Output File Write Intervals"));
			d_cbBoundaryFile = new guiCheckBox(Intl.intl("Boundary") + ":");
			d_cbDeviceFiles = new guiCheckBox(Intl.intl("Device") + ":");
			d_cbHeatReleaseRateFiles = new guiCheckBox(Intl.intl("Heat Release Rate") + ":");
			d_cbIsofFiles = new guiCheckBox(Intl.intl("Isosurface") + ":");
			d_cbParticleFiles = new guiCheckBox(Intl.intl("Particles") + ":");
			d_cbProfileDumpInterval = new guiCheckBox(Intl.intl("Profile") + ":");
			d_cbRestartFile = new guiCheckBox(Intl.intl("Restart") + ":");
			d_cbSliceFiles = new guiCheckBox(Intl.intl("2D Slice") + ":");
			d_cbSlice3dFiles = new guiCheckBox(Intl.intl("3D Slice") + ":");
			d_cbMassFiles = new guiCheckBox(Intl.intl("Specify Write Interval") + ":");

			SimParams simParams = d_pyroMod.getSimParams();
			// The frame count field starts at the model's current value.
			d_ifNumFrames = ValueFields.intFld(simParams.getFileOutput().getNumOutputFrames(),
					SimParams.FileOutput.NUM_FRAMES_RANGE);

			d_dfBoundaryFile = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfDeviceFiles = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfHeatReleaseRateFiles = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfIsofFiles = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfParticleFiles = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfProfileDumpInterval = ValueFields.udFld(
					UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfRestartFile = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfSliceFiles = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfSlice3dFiles = ValueFields.udFld(UnitSystem.getSource(2),
					SimParams.FileOutput.TIME_RANGE_FILE_OUT);
			d_dfMassFiles = ValueFields.udFld(
					UnitSystem.getSource(2), SimParams.FileOutput.TIME_RANGE_FILE_OUT);

			// The mass-interval box is usable only while the species mass file is ticked, and its
			// field only while both are ticked; loadData applies the same rule directly.
			d_cbSpeciesMassFile.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected());
					d_dfMassFiles.setEnabled((d_cbMassFiles.isSelected() && d_cbSpeciesMassFile.isSelected()));
				}
			});

			d_cbNumFrames.addActionListener(new CheckedListener<Integer>(d_ifNumFrames));
			d_cbMassFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfMassFiles));
			d_cbBoundaryFile.addActionListener(new CheckedListener<UnitDouble>(d_dfBoundaryFile));
			d_cbDeviceFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfDeviceFiles));
			d_cbHeatReleaseRateFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfHeatReleaseRateFiles));
			d_cbIsofFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfIsofFiles));
			d_cbParticleFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfParticleFiles));
			d_cbProfileDumpInterval.addActionListener(new CheckedListener<UnitDouble>(d_dfProfileDumpInterval));
			d_cbRestartFile.addActionListener(new CheckedListener<UnitDouble>(d_dfRestartFile));
			d_cbSliceFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfSliceFiles));
			d_cbSlice3dFiles.addActionListener(new CheckedListener<UnitDouble>(d_dfSlice3dFiles));
			
			d_smokeQuantity = new QuantityComboBox(Intl.intl("Soot Mass Fraction") + " (" + Intl.intl("Default") + ")", SimParams.FileOutput.getSmokeQuantityFilter());
			d_smokeQuantity.setObjectMsrsExpanded(true);

			buildOutputPanel();
		}

		private void buildOutputPanel() {
			d_outputPanel.setLayout(new GridBagLayout());

			final guiLabel sqLabel = new guiLabel(Intl.intl("Smoke Quantity:"));

			int x = 0;
			int y = 0;

			GridBagUtil.add(d_outputPanel, d_cbSmokeView, x, y++, 1, 1, 12, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_outputPanel, sqLabel, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_smokeQuantity, x+1, y++, 2, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			GridBagUtil.add(d_outputPanel, d_cbSuppressDiagnostics, x, y++, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(d_outputPanel, d_cbColDumpLimit, x, y++, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(d_outputPanel, d_cbNumFrames, x, y, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_ifNumFrames, x + 1, y++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbSpeciesMassFile, x, y++, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbMassFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfMassFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_fileWriteInterval, x, y++, 3, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL,
					1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbBoundaryFile, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfBoundaryFile, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbDeviceFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfDeviceFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbHeatReleaseRateFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfHeatReleaseRateFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbIsofFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfIsofFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbParticleFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfParticleFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbProfileDumpInterval, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfProfileDumpInterval, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbRestartFile, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfRestartFile, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbSliceFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfSliceFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_cbSlice3dFiles, x, y, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(d_outputPanel, d_dfSlice3dFiles, x + 1, y++, 1, 1, 0, 0, 6, 3, GridBagConstraints.NONE, 0.0,
					0.0, GridBagConstraints.WEST);

			GridBagUtil.addGlue(d_outputPanel);

			LinkStatus.link(d_cbNumFrames, d_ifNumFrames);
			LinkStatus.link(d_cbBoundaryFile, d_dfBoundaryFile);
			LinkStatus.link(d_cbDeviceFiles, d_dfDeviceFiles);
			LinkStatus.link(d_cbHeatReleaseRateFiles, d_dfHeatReleaseRateFiles);
			LinkStatus.link(d_cbIsofFiles, d_dfIsofFiles);
			LinkStatus.link(d_cbMassFiles, d_dfMassFiles);
			LinkStatus.link(d_cbParticleFiles, d_dfParticleFiles);
			LinkStatus.link(d_cbProfileDumpInterval, d_dfProfileDumpInterval);
			LinkStatus.link(d_cbRestartFile, d_dfRestartFile);
			LinkStatus.link(d_cbSliceFiles, d_dfSliceFiles);
			LinkStatus.link(d_cbSlice3dFiles, d_dfSlice3dFiles);
			LinkStatus.link(d_cbSpeciesMassFile, d_cbMassFiles);
			// The smoke quantity label and combo follow the 3D smoke checkbox.
			LinkStatus.link(d_cbSmokeView, sqLabel, d_smokeQuantity);
		}

		private void saveData(SimParams.FileOutput fOut) {
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.FileOutput dummyOut = dummy.getFileOutput();
			
			fOut.setSmokeQuantity((IQuantity) d_smokeQuantity.getSelectedItem());

			if (d_cbBoundaryFile.isSelected()) {
				fOut.setDtBoundaryFile(d_dfBoundaryFile.getValue());
			} else {
				fOut.setDtBoundaryFile(dummyOut.getDtBoundaryFile());
			}

			if (d_cbDeviceFiles.isSelected()) {
				fOut.setDtDeviceFiles(d_dfDeviceFiles.getValue());
			} else {
				fOut.setDtDeviceFiles(dummyOut.getDtDeviceFiles());
			}

			if (d_cbHeatReleaseRateFiles.isSelected()) {
				fOut.setDtHeatReleaseRateFiles(d_dfHeatReleaseRateFiles.getValue());
			} else {
				fOut.setDtHeatReleaseRateFiles(dummyOut.getDtHeatReleaseRateFiles());
			}

			if (d_cbIsofFiles.isSelected()) {
				fOut.setDtIsofFiles(d_dfIsofFiles.getValue());
			} else {
				fOut.setDtIsofFiles(dummyOut.getDtIsofFiles());
			}

			if (d_cbParticleFiles.isSelected()) {
				fOut.setDtParticleFiles(d_dfParticleFiles.getValue());
			} else {
				fOut.setDtParticleFiles(dummyOut.getDtParticleFiles());
			}

			if (d_cbSliceFiles.isSelected()) {
				fOut.setDtSliceFiles(d_dfSliceFiles.getValue());
			} else {
				fOut.setDtSliceFiles(dummyOut.getDtSliceFiles());
			}
			
			if (d_cbSlice3dFiles.isSelected()) {
				fOut.setDtSlice3dFiles(d_dfSlice3dFiles.getValue());
			} else {
				fOut.setDtSlice3dFiles(dummyOut.getDtSlice3dFiles());
			}
			
			if (d_cbProfileDumpInterval.isSelected()) {
				fOut.setDtProfileDumpInterval(d_dfProfileDumpInterval.getValue());
			} else {
				fOut.setDtProfileDumpInterval(dummyOut.getDtProfileDumpInterval());
			}
			
			// Restart is the exception: an unticked box stores null, and loadData ticks it for any
			// non-null interval.
			if (d_cbRestartFile.isSelected()) {
				fOut.setDtRestartFile(d_dfRestartFile.getValue());
			} else {
				fOut.setDtRestartFile(null);
			}

			fOut.setVisualize3dSmoke(d_cbSmokeView.isSelected());
			fOut.setSuppressDiagnostics(d_cbSuppressDiagnostics.isSelected());
			fOut.setLimitCSVColumns(d_cbColDumpLimit.isSelected());

			if (d_cbNumFrames.isSelected()) {
				fOut.setNumOutputFrames(d_ifNumFrames.getValue());
			} else {
				fOut.setNumOutputFrames(dummyOut.getNumOutputFrames());
			}

			fOut.setWriteSpeciesMassFile(d_cbSpeciesMassFile.isSelected());
			// The mass interval is taken from its field only when both the species file and the
			// interval box are ticked.
			if (d_cbSpeciesMassFile.isSelected() && d_cbMassFiles.isSelected()) {
				fOut.setDtMassFiles(d_dfMassFiles.getValue());
			} else {
				fOut.setDtMassFiles(dummyOut.getDtMassFiles());
			}

		}

		/**
		 * Each interval field shows the stored value, and its box is ticked when the value is
		 * non-null and differs from the default; restart and 3D slice are ticked for any non-null
		 * value.
		 */
		private void loadData() {
			SimParams.FileOutput fOut = d_pyroMod.getSimParams().getFileOutput();
			SimParams dummy = new SimParams(d_pyroMod.getSurfaceMgr());
			SimParams.FileOutput dummyOut = dummy.getFileOutput();

			d_cbSmokeView.setSelected(fOut.isVisualize3dSmoke());
			d_smokeQuantity.setSelectedItem(fOut.getSmokeQuantity());
			d_cbSuppressDiagnostics.setSelected(fOut.isSuppressDiagnostics());
			d_cbColDumpLimit.setSelected(fOut.isLimitCSVColumns());

			int numOutputFrames = fOut.getNumOutputFrames();
			if (numOutputFrames != dummyOut.getNumOutputFrames()) {
				d_cbNumFrames.setSelected(true);
				d_ifNumFrames.setValue(numOutputFrames);
			} else {
				d_cbNumFrames.setSelected(false);
			}

			d_cbSpeciesMassFile.setSelected(fOut.isWriteSpeciesMassFile());
			// The enabled states are set directly here, following the same rule as the
			// species-file listener.
			d_cbMassFiles.setEnabled(d_cbSpeciesMassFile.isSelected());
			d_dfMassFiles.setEnabled((d_cbMassFiles.isSelected() && d_cbSpeciesMassFile.isSelected()));

			final UnitDouble dtBoundaryFile = fOut.getDtBoundaryFile();
			d_dfBoundaryFile.setValue(dtBoundaryFile);
			if (dtBoundaryFile != null && !dtBoundaryFile.equals(dummyOut.getDtBoundaryFile())) {
				d_cbBoundaryFile.setSelected(true);
			} else {
				d_cbBoundaryFile.setSelected(false);
			}

			final UnitDouble dtDeviceFiles = fOut.getDtDeviceFiles();
			d_dfDeviceFiles.setValue(dtDeviceFiles);
			if (dtDeviceFiles != null && !dtDeviceFiles.equals(dummyOut.getDtDeviceFiles())) {
				d_cbDeviceFiles.setSelected(true);
			} else {
				d_cbDeviceFiles.setSelected(false);
			}

			final UnitDouble dtHeatReleaseRateFiles = fOut.getDtHeatReleaseRateFiles();
			d_dfHeatReleaseRateFiles.setValue(dtHeatReleaseRateFiles);
			if (dtHeatReleaseRateFiles != null && !dtHeatReleaseRateFiles.equals(dummyOut.getDtHeatReleaseRateFiles())) {
				d_cbHeatReleaseRateFiles.setSelected(true);
			} else {
				d_cbHeatReleaseRateFiles.setSelected(false);
			}

			final UnitDouble dtIsofFiles = fOut.getDtIsofFiles();
			d_dfIsofFiles.setValue(dtIsofFiles);
			if (dtIsofFiles != null && !dtIsofFiles.equals(dummyOut.getDtIsofFiles())) {
				d_cbIsofFiles.setSelected(true);
			} else {
				d_cbIsofFiles.setSelected(false);
			}

			final UnitDouble dtMassFiles = fOut.getDtMassFiles();
			d_dfMassFiles.setValue(dtMassFiles);
			if (dtMassFiles != null && !dtMassFiles.equals(dummyOut.getDtMassFiles())) {
				d_cbMassFiles.setSelected(true);
			} else {
				d_cbMassFiles.setSelected(false);
			}

			final UnitDouble dtParticleFiles = fOut.getDtParticleFiles();
			d_dfParticleFiles.setValue(dtParticleFiles);
			if (dtParticleFiles != null && !dtParticleFiles.equals(dummyOut.getDtParticleFiles())) {
				d_cbParticleFiles.setSelected(true);
			} else {
				d_cbParticleFiles.setSelected(false);
			}

			final UnitDouble dtProfileDumpInterval = fOut.getDtProfileDumpInterval();
			d_dfProfileDumpInterval.setValue(dtProfileDumpInterval);
			if (dtProfileDumpInterval != null && !dtProfileDumpInterval.equals(dummyOut.getDtProfileDumpInterval())) {
				d_cbProfileDumpInterval.setSelected(true);
			} else {
				d_cbProfileDumpInterval.setSelected(false);
			}

			final UnitDouble dtRestartFile = fOut.getDtRestartFile();
			d_dfRestartFile.setValue(dtRestartFile);
			if (dtRestartFile != null) {
				d_cbRestartFile.setSelected(true);
			} else {
				d_cbRestartFile.setSelected(false);
			}

			final UnitDouble dtSliceFiles = fOut.getDtSliceFiles();
			d_dfSliceFiles.setValue(dtSliceFiles);
			if (dtSliceFiles != null && !dtSliceFiles.equals(dummyOut.getDtSliceFiles())) {
				d_cbSliceFiles.setSelected(true);
			} else {
				d_cbSliceFiles.setSelected(false);
			}

			final UnitDouble dtSlice3dFiles = fOut.getDtSlice3dFiles();
			d_dfSlice3dFiles.setValue(dtSlice3dFiles);
			if (dtSlice3dFiles != null) {
				d_cbSlice3dFiles.setSelected(true);
			} else {
				d_cbSlice3dFiles.setSelected(false);
			}
		}

		private guiPanel getPanel() {
			return d_outputPanel;
		}

	}

	/**
	 * Listener for an option checkbox that moves keyboard focus to its value field whenever the
	 * box fires an action.
	 */
	public class CheckedListener<T> implements ActionListener {

		private ValueField<T> d_field;

		public CheckedListener(ValueField<T> f) {
			d_field = f;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			d_field.requestFocusInWindow();
		}

	}

	/**
	 * Misc tab: default surface type, an optional texture origin and a custom-record panel. The
	 * surface combo lists every non-predefined surface and, of the predefined ones, only INERT and
	 * ADIABATIC.
	 */
	private class MiscPanel extends guiPanel {

		private static final long serialVersionUID = 6305527014838058481L;

		private final PyroMod d_pyroMod;

		private final guiCheckBox d_cbTexOrigin;

		private final guiComboBox<Surface> d_surfCombo;

		private final ValueField<UnitDouble> d_dfTexOriginX;

		private final ValueField<UnitDouble> d_dfTexOriginY;

		private final ValueField<UnitDouble> d_dfTexOriginZ;
		
		private final CustomFDSPanel d_customPnl;

		public MiscPanel(PyroMod data) {
			d_pyroMod = data;

			SimParams.Misc misc = d_pyroMod.getSimParams().getMisc();

			d_cbTexOrigin = new guiCheckBox(Intl.intl("Specify Texture Origin"));

			// Predefined surfaces other than INERT and ADIABATIC are skipped; everything else is
			// listed in the order flatten() returns.
			final List<Surface> shortSurfaceList = new ArrayList<Surface>();
			for (Surface s : d_pyroMod.getSurfaceMgr().flatten()) {
				if (s.isPredefined()) {
					if (!(s.equals(d_pyroMod.getSurfaceMgr().get(PredefSurf.INERT.name())))
							&& !(s.equals(d_pyroMod.getSurfaceMgr().get(PredefSurf.ADIABATIC.name())))) {
						continue;
					}
				}
				shortSurfaceList.add(s);
			}

			// A SurfaceComboBox is built only to borrow its renderer, so the short list is drawn
			// the same way.
			guiComboBox refModelSetupComboBox = new SurfaceComboBox(d_pyroMod.getSurfaceMgr(), misc.getSurfDefault());

			d_surfCombo = new guiComboBox<Surface>(shortSurfaceList);
			d_surfCombo.setRenderer(refModelSetupComboBox.getRenderer());

			JTextField tf = new JTextField(6);
			d_dfTexOriginX = ValueFields.udFld(misc.getTextureOrigin().xu(), UnitSystem.getSource(0));
			d_dfTexOriginY = ValueFields.udFld(misc.getTextureOrigin().yu(), UnitSystem.getSource(0));
			d_dfTexOriginZ = ValueFields.udFld(misc.getTextureOrigin().zu(), UnitSystem.getSource(0));
			d_dfTexOriginX.setPreferredSize(tf.getPreferredSize());
			d_dfTexOriginY.setPreferredSize(tf.getPreferredSize());
			d_dfTexOriginZ.setPreferredSize(tf.getPreferredSize());

			d_cbTexOrigin.addActionListener(new CheckedListener<UnitDouble>(d_dfTexOriginX));
			
			d_customPnl = new CustomFDSPanel(2);

			final guiLabel u = new guiLabel(Intl.intl("X dir") + ":");
			final guiLabel v = new guiLabel(Intl.intl("Y dir") + ":");
			final guiLabel w = new guiLabel(Intl.intl("Z dir") + ":");
			
			// The three direction labels and fields follow the texture-origin checkbox.
			LinkStatus.link(d_cbTexOrigin, u, v, w, d_dfTexOriginX, d_dfTexOriginY, d_dfTexOriginZ);
						
			GridBagHelper helper = new GridBagHelper(this, true);
			helper.addRow(Intl.intl("Default Surface Type"), d_surfCombo, 0);
			helper.addRow(d_cbTexOrigin, 0);
			helper.indent();
			helper.addRow(u, d_dfTexOriginX);
			helper.addRow(v, d_dfTexOriginY);
			helper.addRow(w, d_dfTexOriginZ);
			helper.unindent();
			helper.addRow(d_customPnl, new double[] { 1.0, 1.0 }, new int[] { 0, 0 });
			helper.finalizeRows();
		}

		/**
		 * A null selection or one equal to the default stores the default surface; the texture
		 * origin is stored only when ticked and different from the default, else the default
		 * origin is written.
		 */
		public void saveData(SimParams params, SimParams.Misc misc) {
			
			SimParams.Misc dummy = (new SimParams(d_pyroMod.getSurfaceMgr())).getMisc();
			if ((Surface) d_surfCombo.getSelectedItem() == null
					|| ((Surface) d_surfCombo.getSelectedItem()).equals(dummy.getSurfDefault())) {
				misc.setSurfDefault(dummy.getSurfDefault());
			} else {
				misc.setSurfDefault((Surface) d_surfCombo.getSelectedItem());
			}

			UnitPoint3D texOrigin = new UnitPoint3D(d_dfTexOriginX.getValue(), d_dfTexOriginY.getValue(),
					d_dfTexOriginZ.getValue());
			if (d_cbTexOrigin.isSelected() && !texOrigin.equals(dummy.getTextureOrigin())) {
				misc.setTextureOrigin(texOrigin);
			} else {
				misc.setTextureOrigin(dummy.getTextureOrigin());
			}
			
			// The custom panel saves into a one-element set holding the whole params.
			d_customPnl.save(Collections.singleton(params));
		}

		/**
		 * A null default surface selects the mediator's default surface in the combo.
		 */
		public void loadData() {
			SimParams.Misc misc = d_pyroMod.getSimParams().getMisc();

			Surface surfDefault = misc.getSurfDefault();
			if (surfDefault != null) {
				d_surfCombo.setSelectedItem(surfDefault);
			} else {
				d_surfCombo.setSelectedItem(d_pyroMod.getDefaultSurface());
			}

			UnitPoint3D texOrigin = misc.getTextureOrigin();
			// A null origin or one equal to the default leaves the box unticked and the fields at
			// their constructor values.
			if (texOrigin == null
					|| texOrigin.equals(new SimParams(d_pyroMod.getSurfaceMgr()).getMisc().getTextureOrigin())) {
				d_cbTexOrigin.setSelected(false);
			} else {
				d_cbTexOrigin.setSelected(true);
				d_dfTexOriginX.setValue(texOrigin.xu());
				d_dfTexOriginY.setValue(texOrigin.yu());
				d_dfTexOriginZ.setValue(texOrigin.zu());
			}
			
			d_customPnl.load(Collections.singleton(d_pyroMod.getSimParams()));
		}

		public void setDefaults() {

		}

		public guiPanel getPanel() {
			return d_miscPanel;
		}

	}
	
	/**
	 * Angled geometry tab wrapping the rasterization options panel with an immersed-boundary
	 * checkbox. The checkbox and the Block Conversion title are only added when EltaBex.FSD7 is
	 * set; load and save carry the flag in both cases.
	 */
	private static class AngledGeomPanel extends guiPanel {

		private static final long serialVersionUID = -1528674367031251720L;

		private final guiCheckBox d_immersedBoundaryCB;
		
		private final RastOptionsPnl d_rastOptions;

		public AngledGeomPanel() {
			
			d_immersedBoundaryCB = new guiCheckBox(Intl.intl("Use the Immersed Boundary Method (does not require conversion to blocks)"));
			
			d_rastOptions = new RastOptionsPnl(29);
			LinkStatus.link(d_immersedBoundaryCB, true, d_rastOptions);

			GridBagHelper helper = new GridBagHelper(this, true);
			
			if(EltaBex.FSD7) {
				helper.addRow( d_immersedBoundaryCB );
				helper.addFilledRow( new TitleSeparator(Intl.intl("Block Conversion") ));
				helper.addIdentRow( d_rastOptions, new double[] { 1.0, 1.0 });
			} else {
				helper.addRow( d_rastOptions, new double[] { 1.0, 1.0 });
			}

			helper.finalizeRows();
		}
		
		public void load(RasterizationOptions props) {
			d_rastOptions.load(props);
			d_immersedBoundaryCB.setSelected(props.immersedBoundary);
		}
		
		public RasterizationOptions save() {
			// The saved options carry the checkbox state even when the checkbox is not on screen.
			return d_rastOptions.save().setImmersedBoundary(d_immersedBoundaryCB.isSelected());
		}
	}

}
