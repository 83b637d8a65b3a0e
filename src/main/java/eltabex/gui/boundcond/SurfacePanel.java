/*
 * Presents one surface at a time for editing and turns the values shown back into the surface's
 * fields and description. init picks the surface's model, lists its appearances and particles,
 * then loadDesc fills every card: the card of the loaded kind gets the surface's own values and
 * the other cards get defaults, so that switching the kind combo box only swaps the card shown.
 * validateData checks the fields above the cards and those of the selected card, then builds a
 * trial description with saveDesc. preview and commit build the description the same way; commit
 * applies it through an undoable task. The d_dirty and d_loading flags, shared with the nested
 * layer editor, keep the changes made while loading from counting as edits.
 */
package eltabex.gui.boundcond;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakPath;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.particle.Particle;
import eltabex.gui.ManagerDlg;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;

/**
 * Edits a surface (FDS's SURF record): its note, its color or appearance,
 * and its physics, by the kind of surface:
 * <ul>
 * <li>inert: a solid wall at the ambient temperature;</li>
 * <li>burner: a fire of a heat release (or mass loss) rate per area;</li>
 * <li>heater/cooler: a wall held at a temperature, by a heat flux, or
 * adiabatic;</li>
 * <li>supply and exhaust: vents through which a fan blows a flow into, or
 * draws it out of, the model;</li>
 * <li>layered: a wall of layers of materials through which FDS computes the
 * heat conduction, burning as its materials react or at a rate given once it
 * ignites;</li>
 * <li>general: what FDS lets a surface without layers do at once.</li>
 * </ul>
 * Surfaces may inject particles. The predefined surfaces (INERT, OPEN, ...)
 * can't be changed. The values are checked as FDS needs them (a positive
 * heat release rate, positive layer thicknesses, ...); the edits are saved
 * into the surface through the model's task manager, so that they can be
 * undone. What the editor doesn't show of a description (the shape of the
 * solid, species injected, a leakage path, ...) is kept.
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private static final long serialVersionUID = 1L;

	/** The kinds of surface the editor offers, each edited on a card of its own. */
	static enum Kind {
		/**
		 * The text is what the combo box shows, through toString; the constant's name is the key
		 * of the kind's card in d_cardPnl, so each constant must have a card added under name() in
		 * buildCards.
		 */
		INERT(Intl.intl("Inert")),
		BURNER(Intl.intl("Burner")),
		HEATER(Intl.intl("Heater/Cooler")),
		SUPPLY(Intl.intl("Supply")),
		EXHAUST(Intl.intl("Exhaust")),
		LAYERED(Intl.intl("Layered")),
		GENERAL(Intl.intl("General")),
		/** A surface with the physics of one FDS defines (OPEN, MIRROR, ...): kept as it is. */
		FIXED(Intl.intl("Predefined"));

		private final String d_text;

		private Kind(String text) {
			d_text = text;
		}

		@Override
		public String toString() {
			return d_text;
		}
	}

	/** The kinds the user chooses from. */
	private static final Kind[] USER_KINDS = { Kind.INERT, Kind.BURNER, Kind.HEATER, Kind.SUPPLY, Kind.EXHAUST,
			Kind.LAYERED, Kind.GENERAL };

	/**
	 * Consulted only by the layer editor: preSave before the material dialog opens, and initItem
	 * after it closes.
	 */
	private final ManagerDlg<Surface, ?> d_owner;
	/**
	 * Set by setModel; stays null until some surface or the application gives a model, and the
	 * layer editor's material dialogs dereference it.
	 */
	private PyroMod d_mod;
	/**
	 * The surface shown, or null; with null, validateData accepts anything and the panel is
	 * disabled.
	 */
	private Surface d_surface;
	/** The description loaded: the parts the editor doesn't show are kept from it. */
	private ISurfDesc d_loadedDesc;

	/**
	 * The name is shown only: preview and commit never set it.
	 */
	private final guiLabel d_name = new guiLabel("");
	private final guiTextField d_fyi = new guiTextField();
	private final JButton d_colorBtn = new JButton();
	/**
	 * Keeps the alpha of the surface's color, which the button can't show and commit saves.
	 */
	private Color d_color = Color.WHITE;
	private final guiComboBox<Object> d_appearance = new guiComboBox<Object>();
	/**
	 * Its selection decides the card shown, which card validateCard checks and which branch
	 * saveDesc takes.
	 */
	final guiComboBox<Kind> d_kind = new guiComboBox<Kind>();
	/**
	 * Filled by init only for predefined surfaces; empty otherwise.
	 */
	private final guiLabel d_predefLbl = new guiLabel("");

	/**
	 * Cards are keyed by Kind.name().
	 */
	private final CardLayout d_cards = new CardLayout();
	private final guiPanel d_cardPnl = new guiPanel(d_cards);

	// burner
	final FireEditor d_burnerFire = new FireEditor(true);
	/**
	 * Each kind has its own editor instances, so values typed on one card stay there while another
	 * kind is chosen, until the next init reloads them all.
	 */
	private final PartInjEditor d_burnerParts = new PartInjEditor();
	// heater/cooler
	private final TempRegEditor d_heaterTemp = new TempRegEditor(false, true);
	/**
	 * Heater temperature editor: no FDS default, but fluxes and adiabatic are offered.
	 */
	private final PartInjEditor d_heaterParts = new PartInjEditor();
	// supply
	private final FlowEditor d_supplyFlow = new FlowEditor(false, false);
	/**
	 * The supply's air may keep FDS's default or a fixed temperature, but takes no heat flux.
	 */
	private final TempRegEditor d_supplyTemp = new TempRegEditor(true, false);
	private final PartInjEditor d_supplyParts = new PartInjEditor();
	// exhaust
	private final FlowEditor d_exhaustFlow = new FlowEditor(true, false);
	/**
	 * Exhaust, layered and general thermal editors offer every condition.
	 */
	private final TempRegEditor d_exhaustTemp = new TempRegEditor(true, true);
	// layered
	final LayersEditor d_layers = new LayersEditor();
	/**
	 * These two radio buttons share one ButtonGroup (see buildCards), so exactly one reaction
	 * model is chosen.
	 */
	private final guiRadioButton d_matlReacRB = new guiRadioButton(Intl.intl("Governed by material reactions"));
	private final guiRadioButton d_specReacRB = new guiRadioButton(Intl.intl("Heat release rate specified") + ":");
	private final FireEditor d_layeredFire = new FireEditor(true);
	/**
	 * When unchecked, saveDesc gives SpecifiedReac a null ignition temperature.
	 */
	private final guiCheckBox d_ignitionCB = new guiCheckBox(Intl.intl("Ignition Temperature") + ":");
	private final ValueField<UnitDouble> d_ignitionTemp = EditorUtil.valueFld(1, 300);
	/**
	 * Copied straight into the layered description's burn-away flag.
	 */
	private final guiCheckBox d_burnAway = new guiCheckBox(Intl.intl("Allow the obstruction to burn away"));
	private final TempRegEditor d_layeredTemp = new TempRegEditor(true, true);
	private final PartInjEditor d_layeredParts = new PartInjEditor();
	// general
	private final TempRegEditor d_generalTemp = new TempRegEditor(true, true);
	/**
	 * Unchecked, the general surface is saved with no heat release at all.
	 */
	private final guiCheckBox d_generalBurnsCB = new guiCheckBox(Intl.intl("Burns") + ":");
	private final FireEditor d_generalFire = new FireEditor(false);
	/**
	 * Unchecked, the general surface is saved with AirFlow.newNone().
	 */
	private final guiCheckBox d_generalFlowCB = new guiCheckBox(Intl.intl("Drives a flow") + ":");
	private final FlowEditor d_generalFlow = new FlowEditor(true, true);
	private final PartInjEditor d_generalParts = new PartInjEditor();

	/** Whether the values shown differ from the surface's. */
	private boolean d_dirty;
	/** Set while a surface is loaded, so that loading doesn't count as an edit. */
	private boolean d_loading;

	/** @param owner the dialog listing the surfaces (it saves the surface edited before the materials are) */
	public SurfacePanel(ManagerDlg<Surface, ?> owner) {
		// The fixed fields sit at the north, the cards of the kinds fill the centre.
		super(new BorderLayout());
		d_owner = owner;

		// FIXED is left out here; loadDesc adds it only while a surface with predefined physics is
		// shown.
		for (Kind k : USER_KINDS)
			d_kind.addItem(k);

		// Labels go in column 0, fields in columns 1 and 2; the predefined note sits in column 2
		// beside the kind.
		guiPanel top = new guiPanel(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(top, new guiLabel(Intl.intl("Surface ID") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_name, 1, row++, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
		GridBagUtil.add(top, new guiLabel(Intl.intl("Description") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_fyi, 1, row++, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
		GridBagUtil.add(top, new guiLabel(Intl.intl("Color") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_colorBtn, 1, row++, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(top, new guiLabel(Intl.intl("Texture") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_appearance, 1, row++, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(top, new guiLabel(Intl.intl("Surface Type") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_kind, 1, row, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(top, d_predefLbl, 2, row++, 1, 1, 0, 12, 6, 0);
		top.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		add(top, BorderLayout.NORTH);
		add(d_cardPnl, BorderLayout.CENTER);

		// Fixed size, since the button carries no text, only its background color.
		d_colorBtn.setPreferredSize(new Dimension(60, 20));
		d_colorBtn.setToolTipText(Intl.intl("Choose the color of the surface (shown when it has no texture)"));
		d_colorBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// showDialog returns null when the user cancels, which leaves the color unchanged.
				Color c = JColorChooser.showDialog(SurfacePanel.this, Intl.intl("Surface Color"), d_color);
				// Choosing the same color again is not an edit.
				if (c != null && !c.equals(d_color)) {
					// the opacity stays (the chooser gives an opaque color)
					setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), d_color.getAlpha()));
					// The color lives in d_color rather than in a text or choice control, so the
					// edit is marked here directly.
					d_dirty = true;
				}
			}
		});

		// The cards must exist before the listener below can show one.
		buildCards();
		// Only swaps the visible card; no values move between cards.
		d_kind.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Kind k = (Kind) d_kind.getSelectedItem();
				// The selection is null while the combo box is empty.
				if (k != null)
					d_cards.show(d_cardPnl, k.name());
			}
		});

		// any change of a control is an edit
		addObserver(new Observer() {
			// Changes of the panel's controls arrive here; those made by init and loadDesc are
			// ignored through d_loading.
			@Override
			public void update(Observable o, Object arg) {
				if (!d_loading)
					d_dirty = true;
			}
		});

		// Starts with a blank, disabled panel until a surface is given.
		init(null);
	}

	/**
	 * Adds one card per Kind under its name; kinds with several aspects get a tabbed pane, each
	 * tab padded.
	 */
	private void buildCards() {
		// Inert and fixed surfaces have nothing to edit, so their cards carry only an explanation.
		guiPanel inert = padded(new guiPanel(new GridBagLayout()));
		GridBagUtil.add(inert, new guiLabel(Intl.intl("A solid wall at the ambient temperature.")), 0, 0, 1, 1, 0, 0, 0, 0);
		GridBagUtil.addGlue(inert);
		d_cardPnl.add(inert, Kind.INERT.name());

		JTabbedPane burner = new JTabbedPane();
		burner.addTab(Intl.intl("Heat Release"), padded(d_burnerFire));
		burner.addTab(Intl.intl("Particle Injection"), padded(d_burnerParts));
		d_cardPnl.add(burner, Kind.BURNER.name());

		JTabbedPane heater = new JTabbedPane();
		heater.addTab(Intl.intl("Thermal"), padded(d_heaterTemp));
		heater.addTab(Intl.intl("Particle Injection"), padded(d_heaterParts));
		d_cardPnl.add(heater, Kind.HEATER.name());

		JTabbedPane supply = new JTabbedPane();
		supply.addTab(Intl.intl("Air Flow"), padded(d_supplyFlow));
		supply.addTab(Intl.intl("Air Temperature"), padded(d_supplyTemp));
		supply.addTab(Intl.intl("Particle Injection"), padded(d_supplyParts));
		d_cardPnl.add(supply, Kind.SUPPLY.name());

		JTabbedPane exhaust = new JTabbedPane();
		exhaust.addTab(Intl.intl("Air Flow"), padded(d_exhaustFlow));
		exhaust.addTab(Intl.intl("Thermal"), padded(d_exhaustTemp));
		d_cardPnl.add(exhaust, Kind.EXHAUST.name());

		// The reaction tab is built here rather than as an editor class because its controls are
		// read directly by saveDesc and validateCard.
		JTabbedPane layered = new JTabbedPane();
		layered.addTab(Intl.intl("Material Layers"), padded(d_layers));
		guiPanel reac = padded(new guiPanel(new GridBagLayout()));
		// Keeps the reaction choices exclusive; loadDesc still sets both explicitly.
		ButtonGroup group = new ButtonGroup();
		group.add(d_matlReacRB);
		group.add(d_specReacRB);
		GridBagUtil.add(reac, d_matlReacRB, 0, 0, 2, 1, 0, 0, 6, 0);
		GridBagUtil.add(reac, d_specReacRB, 0, 1, 2, 1, 0, 0, 6, 0);
		GridBagUtil.add(reac, d_layeredFire, 0, 2, 2, 1, 0, 24, 6, 0);
		GridBagUtil.add(reac, d_ignitionCB, 0, 3, 1, 1, 0, 24, 6, 12);
		GridBagUtil.add(reac, d_ignitionTemp, 1, 3, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(reac, d_burnAway, 0, 4, 2, 1, 12, 0, 6, 0);
		GridBagUtil.addGlue(reac);
		// Ties the fire editor and the ignition check box to the "specified" radio button.
		LinkStatus.link(d_specReacRB, d_layeredFire, d_ignitionCB);
		// The ignition field depends on its check box, which in turn depends on the radio button
		// above, so it is usable only when both are on.
		LinkStatus.link(d_ignitionCB, d_ignitionTemp);
		layered.addTab(Intl.intl("Reaction"), reac);
		layered.addTab(Intl.intl("Thermal"), padded(d_layeredTemp));
		layered.addTab(Intl.intl("Particle Injection"), padded(d_layeredParts));
		d_cardPnl.add(layered, Kind.LAYERED.name());

		// The general card combines every aspect, each of the burning and flow aspects gated by
		// its own check box.
		JTabbedPane general = new JTabbedPane();
		general.addTab(Intl.intl("Thermal"), padded(d_generalTemp));
		guiPanel fire = padded(new guiPanel(new GridBagLayout()));
		GridBagUtil.add(fire, d_generalBurnsCB, 0, 0, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(fire, d_generalFire, 0, 1, 1, 1, 0, 24, 6, 0);
		GridBagUtil.addGlue(fire);
		// The fire editor is usable only while "Burns" is checked.
		LinkStatus.link(d_generalBurnsCB, d_generalFire);
		general.addTab(Intl.intl("Heat Release"), fire);
		guiPanel flow = padded(new guiPanel(new GridBagLayout()));
		GridBagUtil.add(flow, d_generalFlowCB, 0, 0, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(flow, d_generalFlow, 0, 1, 1, 1, 0, 24, 6, 0);
		GridBagUtil.addGlue(flow);
		LinkStatus.link(d_generalFlowCB, d_generalFlow);
		general.addTab(Intl.intl("Air Flow"), flow);
		general.addTab(Intl.intl("Particle Injection"), padded(d_generalParts));
		d_cardPnl.add(general, Kind.GENERAL.name());

		// Shown only for a description kindOf maps to FIXED; its values are never edited.
		guiPanel fixed = padded(new guiPanel(new GridBagLayout()));
		GridBagUtil.add(fixed, new guiLabel(Intl.intl("The physics of this surface are those of a surface FDS defines.")),
				0, 0, 1, 1, 0, 0, 0, 0);
		GridBagUtil.addGlue(fixed);
		d_cardPnl.add(fixed, Kind.FIXED.name());
	}

	/**
	 * Returns its argument so the call can wrap a panel inline.
	 */
	private static guiPanel padded(guiPanel pnl) {
		pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		return pnl;
	}

	/**
	 * Keeps the full color, alpha included, in d_color; the button shows its opaque version, so a
	 * color of alpha 128 appears solid on the button.
	 */
	private void setColor(Color c) {
		d_color = c;
		d_colorBtn.setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue()));
		// Swing paints a button's background only when it is opaque.
		d_colorBtn.setOpaque(true);
	}

	//
	// IEditor
	//

	@Override
	public guiPanel getEditorPanel() {
		// The panel is its own editor component.
		return this;
	}

	@Override
	public boolean isModified() {
		// Modified when either this panel's flag or the base panel's own tracking says so.
		return d_dirty || super.isModified();
	}

	@Override
	public void setModified(boolean flag) {
		// Clears or sets both flags together, so isModified reflects the call.
		super.setModified(flag);
		d_dirty = flag;
	}

	/** The model of the surface, or the open one. */
	private static PyroMod modelOf(Surface s) {
		// A surface belonging to a PyroMod gives its own model.
		if (s != null && s.getDomain() instanceof PyroMod)
			return (PyroMod) s.getDomain();
		// Otherwise the application's open model, or null when no application runs.
		return EltaBex.getApp() == null ? null : EltaBex.getApp().getMediator();
	}

	@Override
	public void init(Surface s) {
		// Raised for the whole load, so none of the control changes below count as edits.
		d_loading = true;
		try {
			d_surface = s;
			// Lists must be filled before the appearance and particles are selected from them.
			PyroMod mod = modelOf(s);
			// With no model found, the lists of the previous model stay.
			if (mod != null)
				setModel(mod);
			// A blank surface stands in for null so that every field still gets a value.
			Surface shown = s != null ? s : new Surface("");
			d_name.setText(shown.getName());
			// A null note shows as an empty field.
			d_fyi.setText(shown.getFYI() == null ? "" : shown.getFYI());
			setColor(shown.getColor());
			d_appearance.setSelectedItem(shown.getAppearance());
			loadDesc(shown.getSurfDesc());
			// No surface, or a predefined one, is shown read-only.
			boolean editable = s != null && !s.isPredefined();
			// Enables or disables every control at once, including those that should follow their
			// check boxes.
			setEnabled(editable);
			if (editable) {
				// enabling all at once undid the states the controls take from others
				EditorUtil.refreshLinks(this);
				// Re-disables the ramp fields of thermal conditions that use none (default,
				// adiabatic).
				for (TempRegEditor t : new TempRegEditor[] { d_heaterTemp, d_supplyTemp, d_exhaustTemp, d_layeredTemp,
						d_generalTemp })
					t.typeChanged();
				// Add, Remove and the move buttons depend on the selection as well as on the
				// enabled state.
				d_layers.updateButtons();
			}
			d_predefLbl.setText(s != null && s.isPredefined() ? Intl.intl("(predefined: can't be changed)") : "");
			// Clears both modified flags after the load.
			setModified(false);
		} finally {
			// The flag must drop even if loading throws, or later edits would never count.
			d_loading = false;
		}
		d_dirty = false;
	}

	/** Lists the objects of the model the surfaces refer to: appearances, particles, materials. */
	private void setModel(PyroMod mod) {
		// Kept for the layer editor's composition and material dialogs.
		d_mod = mod;
		EditorUtil.fill(d_appearance, mod.getAppearances().flatten(), Intl.intl("<none>"));
		Collection<Particle> parts = mod.getPartList().flatten();
		// All five particle editors list the same particles.
		for (PartInjEditor pe : new PartInjEditor[] { d_burnerParts, d_heaterParts, d_supplyParts, d_layeredParts,
				d_generalParts })
			EditorUtil.fill(pe.d_particle, parts, null);
	}

	/** Shows the description: on the card of its kind, the other cards showing their defaults. */
	private void loadDesc(ISurfDesc desc) {
		// Kept as loaded, before the conversion below, so that saveDesc can reuse it and keep what
		// the editor doesn't show.
		d_loadedDesc = desc;
		// The static adiabatic description is shown through its editable representation, so it
		// lands on that representation's card rather than on FIXED.
		if (desc instanceof SurfDescStatic.Adiabatic)
			desc = SurfDescStatic.Adiabatic.getNonStaticRep();
		// The kind is decided on the converted description.
		Kind kind = kindOf(desc);
		// The item count tells whether FIXED is present: 7 items (USER_KINDS only) means it must
		// be added, more than 7 means it is there.
		if (kind == Kind.FIXED) {
			if (d_kind.getItemCount() == USER_KINDS.length)
				d_kind.addItem(Kind.FIXED);
		} else if (d_kind.getItemCount() > USER_KINDS.length) {
			// Any other kind drops FIXED so the user can't choose it.
			d_kind.removeItem(Kind.FIXED);
		}

		// A default burner for surfaces of other kinds, so the card shows sensible starting
		// values.
		BurnerSurfDesc burner = desc instanceof BurnerSurfDesc ? (BurnerSurfDesc) desc : new BurnerSurfDesc();
		d_burnerFire.load(burner.d_heatRelease);
		d_burnerParts.load(burner.d_partInj);

		// The heater's default holds a fixed temperature, because its editor offers no FDS default
		// to fall back on.
		ConstantTempSurfDesc heater = desc instanceof ConstantTempSurfDesc ? (ConstantTempSurfDesc) desc
				: new ConstantTempSurfDesc(new TempRegulation(TempRegulation.Type.TEMPERATURE,
						new TimeBasedValue<UnitDouble>(SIUS.newud(100, 1), TimeFunction.newDefault()), false, null), null,
						null);
		d_heaterTemp.load(heater.d_tempReg);
		d_heaterParts.load(heater.d_partInj);

		// One default flow, a normal velocity with no tangential velocity or species, shared by
		// the supply, exhaust and general cards.
		AirFlow defFlow = new AirFlow(new AirFlow.NormalVel(SIUS.newud(1, 8), null, null, null, null), null);
		// Supply and exhaust defaults start from FDS's default thermal condition.
		BlowerSurfDesc supply = desc instanceof BlowerSurfDesc ? (BlowerSurfDesc) desc
				: new BlowerSurfDesc(TempRegulation.newDefault(), defFlow, null, null);
		d_supplyFlow.load(supply.d_airFlow);
		d_supplyTemp.load(supply.d_tempReg);
		d_supplyParts.load(supply.d_partInj);

		InFlowSurfDesc exhaust = desc instanceof InFlowSurfDesc ? (InFlowSurfDesc) desc
				: new InFlowSurfDesc(defFlow, TempRegulation.newDefault());
		d_exhaustFlow.load(exhaust.d_airFlow);
		d_exhaustTemp.load(exhaust.d_temperature);

		// Only a layered description has layers and a reaction model; other kinds get the empty
		// defaults of the else branch.
		if (desc instanceof LayeredSurfDesc) {
			LayeredSurfDesc layered = (LayeredSurfDesc) desc;
			d_layers.load(layered.d_surfComp);
			// Any reaction model other than SpecifiedReac counts as material reactions.
			boolean specified = layered.d_iReac instanceof LayeredSurfDesc.SpecifiedReac;
			d_specReacRB.setSelected(specified);
			d_matlReacRB.setSelected(!specified);
			LayeredSurfDesc.SpecifiedReac spec = specified ? (LayeredSurfDesc.SpecifiedReac) layered.d_iReac : null;
			// The fire editor is filled even with material reactions, so switching to "specified"
			// starts from the burner's defaults.
			d_layeredFire.load(spec != null ? spec.d_heatRelease : new BurnerSurfDesc().d_heatRelease);
			d_ignitionCB.setSelected(spec != null && spec.d_ignitionTemp != null);
			// The field keeps a value of 300 when no ignition temperature is given, ready for the
			// check box.
			d_ignitionTemp.setValue(spec != null && spec.d_ignitionTemp != null ? spec.d_ignitionTemp : SIUS.newud(300, 1));
			d_burnAway.setSelected(layered.d_burnAway);
			d_layeredTemp.load(layered.d_temperature);
			d_layeredParts.load(layered.d_partInj);
		} else {
			// No layers and a VOID backing.
			d_layers.load(null);
			d_matlReacRB.setSelected(true);
			d_layeredFire.load(new BurnerSurfDesc().d_heatRelease);
			d_ignitionCB.setSelected(false);
			d_ignitionTemp.setValue(SIUS.newud(300, 1));
			d_burnAway.setSelected(false);
			d_layeredTemp.load(TempRegulation.newDefault());
			d_layeredParts.load(new ParticleInjection());
		}

		// A general description with FDS's default thermal condition and no fire, flow, particles
		// or geometry.
		GeneralSurfDesc general = desc instanceof GeneralSurfDesc ? (GeneralSurfDesc) desc
				: new GeneralSurfDesc(TempRegulation.newDefault(), null, null, null, null, null);
		d_generalTemp.load(general.d_tempReg);
		// "Burns" mirrors whether the description has a heat release.
		d_generalBurnsCB.setSelected(general.d_heatRelease != null);
		d_generalFire.load(general.d_heatRelease != null ? general.d_heatRelease : new BurnerSurfDesc().d_heatRelease);
		// "Drives a flow" mirrors whether the air flow is something other than none.
		d_generalFlowCB.setSelected(!general.d_airflow.isNone());
		d_generalFlow.load(general.d_airflow.isNone() ? defFlow : general.d_airflow);
		d_generalParts.load(general.d_partInj);

		// The kind is chosen last, once every card holds its values.
		d_kind.setSelectedItem(kind);
		// Shown directly too, so the right card appears even when the selection above fires no
		// event.
		d_cards.show(d_cardPnl, kind.name());
	}

	/**
	 * Order matters only if a description were of several of these types; any description none of
	 * them matches, such as a predefined one, is FIXED.
	 */
	private static Kind kindOf(ISurfDesc desc) {
		if (desc instanceof SurfDescStatic.Inert)
			return Kind.INERT;
		if (desc instanceof BurnerSurfDesc)
			return Kind.BURNER;
		if (desc instanceof ConstantTempSurfDesc)
			return Kind.HEATER;
		if (desc instanceof BlowerSurfDesc)
			return Kind.SUPPLY;
		if (desc instanceof InFlowSurfDesc)
			return Kind.EXHAUST;
		if (desc instanceof LayeredSurfDesc)
			return Kind.LAYERED;
		if (desc instanceof GeneralSurfDesc)
			return Kind.GENERAL;
		return Kind.FIXED;
	}

	/**
	 * Checks the values: each field as FDS needs it, the layers of a layered
	 * surface (at least one, each of a positive thickness and made of
	 * materials), then that the surface's description can be made of them.
	 */
	@Override
	public boolean validateData(boolean showMessage, boolean storeValue) {
		// Predefined surfaces and the empty panel have nothing to check.
		if (d_surface == null || !isEnabled())
			return true;
		Kind kind = (Kind) d_kind.getSelectedItem();
		// The field checks come first so that the user sees the message of the field at fault
		// before any constructor message.
		if (!validateCard(kind, showMessage, storeValue))
			return false;
		try {
			// A trial build: the description is thrown away, only its IllegalArgumentException
			// matters.
			saveDesc();
		} catch (IllegalArgumentException e) {
			// The exception's message is shown within a sentence of its own.
			return EditorUtil.refuse(this, showMessage,
					String.format(Intl.intl("The surface can't be made of these values: %s"), e.getMessage()));
		}
		return true;
	}

	/** Checks the fields above the cards and those of the card of the kind. */
	private boolean validateCard(Kind kind, boolean showMessage, boolean storeValue) {
		// Covers the top panel of note, color and appearance; the card panel is skipped because
		// only the selected card is checked below.
		for (Component c : getComponents())
			if (c != d_cardPnl && c instanceof guiPanel && !((guiPanel) c).validateData(showMessage, storeValue))
				return false;
		// INERT and FIXED fall to the default branch: they have no fields.
		switch (kind) {
		case BURNER:
			return d_burnerFire.validateData(showMessage, storeValue) && d_burnerParts.validateData(showMessage, storeValue);
		case HEATER:
			return d_heaterTemp.validateData(showMessage, storeValue) && d_heaterParts.validateData(showMessage, storeValue);
		case SUPPLY:
			return d_supplyFlow.validateData(showMessage, storeValue) && d_supplyTemp.validateData(showMessage, storeValue)
					&& d_supplyParts.validateData(showMessage, storeValue);
		case EXHAUST:
			return d_exhaustFlow.validateData(showMessage, storeValue)
					&& d_exhaustTemp.validateData(showMessage, storeValue);
		// The fire is checked only when the heat release rate is specified, since it is ignored
		// otherwise.
		case LAYERED:
			return d_layers.validateData(showMessage, storeValue)
					&& (!d_specReacRB.isSelected() || d_layeredFire.validateData(showMessage, storeValue))
					&& d_ignitionTemp.validateData(showMessage, storeValue)
					&& d_layeredTemp.validateData(showMessage, storeValue)
					&& d_layeredParts.validateData(showMessage, storeValue);
		// Each optional aspect is checked only while its check box is on.
		case GENERAL:
			return d_generalTemp.validateData(showMessage, storeValue)
					&& (!d_generalBurnsCB.isSelected() || d_generalFire.validateData(showMessage, storeValue))
					&& (!d_generalFlowCB.isSelected() || d_generalFlow.validateData(showMessage, storeValue))
					&& d_generalParts.validateData(showMessage, storeValue);
		default:
			return true;
		}
	}

	@Override
	public Surface preview(Surface s) {
		// Works on a clone, so the surface itself is left as it is.
		Surface copy = s.clone();
		// Only note, color, appearance and description are taken from the panel; the name is the
		// clone's.
		copy.setFYI(d_fyi.getText());
		copy.setColor(d_color);
		copy.setAppearance((Material) d_appearance.getSelectedItem());
		copy.setSurfDesc(saveDesc());
		return copy;
	}

	@Override
	public Surface commit(final Surface s) {
		// Old and new values are captured before the task exists, so run and undo swap whole sets
		// of four and redo reapplies the same objects.
		final String fyi0 = s.getFYI(), fyi1 = d_fyi.getText();
		final Color color0 = s.getColor(), color1 = d_color;
		final Material app0 = s.getAppearance(), app1 = (Material) d_appearance.getSelectedItem();
		// saveDesc runs once, so redo reinstalls the very description built here.
		final ISurfDesc desc0 = s.getSurfDesc(), desc1 = saveDesc();
		// Both directions go through one setter, so undo restores exactly the fields run changed.
		AUndoableTask task = new AUndoableTask() {
			@Override
			public void run() {
				set(fyi1, color1, app1, desc1);
			}

			@Override
			public void undo() {
				set(fyi0, color0, app0, desc0);
			}

			// Sets all four fields in one step.
			private void set(String fyi, Color color, Material appearance, ISurfDesc desc) {
				s.setFYI(fyi);
				s.setColor(color);
				s.setAppearance(appearance);
				s.setSurfDesc(desc);
			}
		};
		// A surface outside any PyroMod uses the application's open model.
		PyroMod mod = modelOf(s);
		// The task manager receives the task under the name "Edit Surface".
		mod.getTaskManager().exec(task, Intl.intl("Edit Surface"));
		// Later saves keep the hidden parts (geometry, species, leak path) of the description now
		// on the surface.
		d_loadedDesc = desc1;
		setModified(false);
		return s;
	}

	/**
	 * The description the values shown give.
	 *
	 * @throws IllegalArgumentException when they make no description (see the
	 *         descriptions' constructors)
	 */
	private ISurfDesc saveDesc() {
		// Builds a new description from the card of the kind chosen; the hidden parts come from
		// d_loadedDesc.
		Kind kind = (Kind) d_kind.getSelectedItem();
		switch (kind) {
		case INERT:
			// An inert description loaded stays the same object.
			return d_loadedDesc instanceof SurfDescStatic.Inert ? d_loadedDesc : new SurfDescStatic.Inert();
		case BURNER:
			return new BurnerSurfDesc(d_burnerFire.save(), d_burnerParts.save());
		case HEATER:
			// Heater, supply, layered and general descriptions carry the solid's shape, taken from
			// the loaded description.
			return new ConstantTempSurfDesc(d_heaterTemp.save(), d_heaterParts.save(), keptGeometry());
		case SUPPLY:
			return new BlowerSurfDesc(d_supplyTemp.save(), d_supplyFlow.save(), d_supplyParts.save(), keptGeometry());
		case EXHAUST:
			// An exhaust has no particle injection or shape.
			return new InFlowSurfDesc(d_exhaustFlow.save(), d_exhaustTemp.save());
		case LAYERED: {
			// Material reactions unless the "specified" radio button is on.
			LayeredSurfDesc.IReac reac = new LayeredSurfDesc.MatlReac();
			// Without the ignition check box, SpecifiedReac gets a null ignition temperature.
			if (d_specReacRB.isSelected())
				reac = new LayeredSurfDesc.SpecifiedReac(d_layeredFire.save(),
						d_ignitionCB.isSelected() ? d_ignitionTemp.getValue() : null);
			// Species injection and leak path can come only from a loaded layered description; a
			// surface switched to layered from another kind starts without them.
			LayeredSurfDesc old = d_loadedDesc instanceof LayeredSurfDesc ? (LayeredSurfDesc) d_loadedDesc : null;
			SpecInjList specInj = old != null ? old.d_specInj : null;
			LeakPath leak = old != null ? old.d_leakPath : null;
			return new LayeredSurfDesc(keptGeometry(), reac, d_layers.save(), specInj, d_layeredParts.save(),
					d_burnAway.isSelected(), leak, d_layeredTemp.save());
		}
		case GENERAL: {
			GeneralSurfDesc old = d_loadedDesc instanceof GeneralSurfDesc ? (GeneralSurfDesc) d_loadedDesc : null;
			AirFlow flow = d_generalFlowCB.isSelected() ? d_generalFlow.save() : AirFlow.newNone();
			// the species injected by the surface stay unless the flow carries species
			SpecInjList specInj = old != null && flow.d_rate.specInj.isEmpty() ? old.d_specInj : null;
			return new GeneralSurfDesc(d_generalTemp.save(), d_generalParts.save(), specInj,
					d_generalBurnsCB.isSelected() ? d_generalFire.save() : null, flow, keptGeometry());
		}
		default:
			// FIXED keeps the loaded description as it is.
			return d_loadedDesc;
		}
	}

	/** The shape of the solid of the description loaded; FDS's default when it has none. */
	private IGeometry keptGeometry() {
		// For example, a layered surface switched to heater keeps the layered surface's shape.
		if (d_loadedDesc instanceof ConstantTempSurfDesc)
			return ((ConstantTempSurfDesc) d_loadedDesc).d_geometry;
		if (d_loadedDesc instanceof BlowerSurfDesc)
			return ((BlowerSurfDesc) d_loadedDesc).d_geometry;
		if (d_loadedDesc instanceof LayeredSurfDesc)
			return ((LayeredSurfDesc) d_loadedDesc).d_geometry;
		if (d_loadedDesc instanceof GeneralSurfDesc)
			return ((GeneralSurfDesc) d_loadedDesc).d_geometry;
		// Burner, exhaust, inert and predefined descriptions have no shape of their own to keep.
		return IGeometry.DEFAULT;
	}

	/** Adds the editor of a time function in a row of the panel, the combo box and its field side by side. */
	private static void addTimeFunc(guiPanel pnl, TimeFunctionEditor tfe, int row) {
		// The label takes column 0 like the other rows' labels.
		GridBagUtil.add(pnl, tfe.getLabel(), 0, row, 1, 1, 0, 0, 6, 12);
		// Combo box and time field share one cell spanning columns 1 and 2, so hiding the time
		// field shifts no other control.
		guiPanel both = new guiPanel(new GridBagLayout());
		GridBagUtil.add(both, tfe.getCombo(), 0, 0, 1, 1, 0, 0, 0, 6);
		GridBagUtil.add(both, tfe.getEditor(), 1, 0, 1, 1, 0, 0, 0, 0);
		GridBagUtil.add(pnl, both, 1, row, 2, 1, 0, 0, 6, 0);
	}

	/**
	 * How a value is reached over time (see {@link TimeFunction}): FDS's
	 * default, a hyperbolic tangent or t&sup2; ramp-up of a time (TAU_Q,
	 * TAU_V, ... positive or negative), or the custom ramp (RAMP_Q, ...) of an
	 * imported surface, which is kept as it is. Its label, combo box and time
	 * field are laid out by the panel holding it.
	 */
	private static class TimeFunctionEditor {
		/**
		 * The selected item is compared by equals against these strings in update, saveFunction
		 * and validateData.
		 */
		private static final String DEFAULT = Intl.intl("Default");
		private static final String TANH = Intl.intl("Tanh");
		private static final String TSQUARED = "<html>t<sup>2</sup></html>";
		/**
		 * Offered only while a custom ramp is loaded, so the user can't choose it for a surface
		 * that has none.
		 */
		private static final String CUSTOM = Intl.intl("Custom ramp (kept)");

		private final guiLabel d_label;
		private final guiComboBox<String> d_combo = new guiComboBox<String>(DEFAULT, TANH, TSQUARED);
		/**
		 * The ramp-up time is always positive.
		 */
		private final ValueField<UnitDouble> d_tau = EditorUtil.positiveFld(2, 1);
		/**
		 * Wraps the time field so its layout cell stays even while the field is hidden.
		 */
		private final guiPanel d_editor = new guiPanel(new BorderLayout());
		/**
		 * The custom ramp loaded, returned unchanged by saveFunction.
		 */
		private TimeFunction<?> d_custom;

		TimeFunctionEditor(String desc) {
			d_label = new guiLabel(desc + ":");
			d_editor.add(d_tau, BorderLayout.CENTER);
			d_combo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					update();
				}
			});
			// Hides the time field for the initial DEFAULT selection.
			update();
		}

		private void update() {
			Object kind = d_combo.getSelectedItem();
			// Only tanh and t² ramps take a time.
			d_tau.setVisible(TANH.equals(kind) || TSQUARED.equals(kind));
		}

		guiLabel getLabel() {
			return d_label;
		}

		guiComboBox<String> getCombo() {
			return d_combo;
		}

		guiPanel getEditor() {
			return d_editor;
		}

		void loadFunction(TimeFunction<?> func) {
			// A previous surface's custom ramp is dropped before the new one is read.
			d_combo.removeItem(CUSTOM);
			d_custom = null;
			// A null function, or one equal to FDS's default, shows as DEFAULT; the time field
			// then keeps whatever it held.
			if (func == null || func.equals(TimeFunction.newDefault())) {
				d_combo.setSelectedItem(DEFAULT);
			} else if (func instanceof TimeFunction.TanH) {
				d_tau.setValue((UnitDouble) func.val);
				d_combo.setSelectedItem(TANH);
			} else if (func instanceof TimeFunction.TSquared) {
				d_tau.setValue((UnitDouble) func.val);
				d_combo.setSelectedItem(TSQUARED);
			} else {
				// Any other function, such as a RAMP of an imported surface, is kept as it is.
				d_custom = func;
				d_combo.addItem(CUSTOM);
				d_combo.setSelectedItem(CUSTOM);
			}
			update();
		}

		/**
		 * The time field is read only for tanh and t²; a custom item without a kept ramp gives
		 * FDS's default.
		 */
		TimeFunction<?> saveFunction() {
			Object kind = d_combo.getSelectedItem();
			if (TANH.equals(kind))
				return new TimeFunction.TanH(d_tau.getValue());
			if (TSQUARED.equals(kind))
				return new TimeFunction.TSquared(d_tau.getValue());
			if (CUSTOM.equals(kind) && d_custom != null)
				return d_custom;
			return TimeFunction.newDefault();
		}

		/** The time of a ramp-up must be positive. */
		boolean validateData(boolean showMessage, boolean storeValue) {
			// A hidden field (default or custom ramp) or one disabled by its thermal condition is
			// not checked.
			return !d_tau.isVisible() || !d_tau.isEnabled() || d_tau.validateData(showMessage, storeValue);
		}
	}

	// =========================================================================
	// The editors of the parts of descriptions
	// =========================================================================

	/**
	 * A fire (see {@link HeatRelease}): its heat release rate per area
	 * (HRRPUA) or mass loss rate per area (MLRPUA), which must be positive,
	 * and how it is reached over time. E_COEFFICIENT is kept.
	 */
	static class FireEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Grouped in the constructor so exactly one rate kind is chosen.
		 */
		private final guiRadioButton d_hrrRB = new guiRadioButton(Intl.intl("Heat Release Rate Per Area (HRRPUA)") + ":");
		private final guiRadioButton d_mlrRB = new guiRadioButton(Intl.intl("Mass Loss Rate Per Area (MLRPUA)") + ":");
		/**
		 * Package-private so the panel's own package can reach the heat release field.
		 */
		final ValueField<UnitDouble> d_hrrpua = EditorUtil.positiveFld(22, 1000);
		private final ValueField<UnitDouble> d_mlrpua = EditorUtil.positiveFld(45, 0.02);
		private final TimeFunctionEditor d_ramp = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"));
		/**
		 * Not shown: carried from load to save unchanged.
		 */
		private UnitDouble d_eCoefficient;

		/** @param withGlue whether the rows keep to the top left of the panel (it is not inside another) */
		FireEditor(boolean withGlue) {
			// The rates take rows 0 and 1, the ramp row 2.
			super(new GridBagLayout());
			ButtonGroup group = new ButtonGroup();
			group.add(d_hrrRB);
			group.add(d_mlrRB);
			GridBagUtil.add(this, d_hrrRB, 0, 0, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_hrrpua, 1, 0, 2, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, d_mlrRB, 0, 1, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_mlrpua, 1, 1, 2, 1, 0, 0, 6, 0);
			addTimeFunc(this, d_ramp, 2);
			// The burner and layered cards use the editor alone; the general card puts it in a
			// panel that adds its own glue.
			if (withGlue)
				GridBagUtil.addGlue(this);
			// Each rate field is usable only while its radio button is on.
			LinkStatus.link(d_hrrRB, d_hrrpua);
			LinkStatus.link(d_mlrRB, d_mlrpua);
		}

		/** Enabled, the controls take back the states their check boxes and radio buttons give them. */
		@Override
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			// The blanket setEnabled would otherwise enable the rate field of the radio button not
			// chosen.
			if (enable)
				EditorUtil.refreshLinks(this);
		}

		void load(HeatRelease hr) {
			// Any rate other than HRRType is taken as a mass loss rate.
			boolean hrr = hr.d_rate instanceof HeatRelease.HRRType;
			d_hrrRB.setSelected(hrr);
			d_mlrRB.setSelected(!hrr);
			// Only the field of the loaded rate gets the value; the other keeps its previous or
			// default value.
			if (hrr)
				d_hrrpua.setValue(hr.d_rate.val);
			else
				d_mlrpua.setValue(hr.d_rate.val);
			// One ramp serves either rate.
			d_ramp.loadFunction(hr.d_rate.func);
			// Kept so save returns it with the new rate.
			d_eCoefficient = hr.d_eCoefficient;
		}

		HeatRelease save() {
			TimeFunction<?> func = d_ramp.saveFunction();
			// The same ramp goes with whichever rate is chosen.
			HeatRelease.RateType rate = d_hrrRB.isSelected() ? new HeatRelease.HRRType(d_hrrpua.getValue(), func)
					: new HeatRelease.MLRType(d_mlrpua.getValue(), func);
			return new HeatRelease(rate, d_eCoefficient);
		}

		@Override
		public boolean validateData(boolean showMessage, boolean storeValue) {
			// The panel's own field checks, then the ramp time, which sits in a nested panel.
			return super.validateData(showMessage, storeValue) && d_ramp.validateData(showMessage, storeValue);
		}
	}

	/**
	 * The thermal condition of the front (see {@link TempRegulation}): FDS's
	 * own, a temperature, a net or convective heat flux, or adiabatic, and how
	 * it is reached over time; the emissivity of the front when given.
	 */
	private static class TempRegEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Display strings, compared with the selection by equals in typeChanged, load and save.
		 */
		private static final String DEFAULT = Intl.intl("Default (FDS's)");
		private static final String TEMP = Intl.intl("Fixed Temperature");
		private static final String NET_FLUX = Intl.intl("Net Heat Flux");
		private static final String CONV_FLUX = Intl.intl("Convective Heat Flux");
		private static final String ADIABATIC = Intl.intl("Adiabatic");

		/**
		 * Its items depend on the constructor's flags, so not every type is offered everywhere.
		 */
		private final guiComboBox<String> d_type = new guiComboBox<String>();
		private final guiLabel d_valueLbl = new guiLabel("");
		private final CardLayout d_valueCards = new CardLayout();
		/**
		 * Three cards: temperature, one heat flux field shared by both flux types, and a blank one
		 * for default and adiabatic.
		 */
		private final guiPanel d_valuePnl = new guiPanel(d_valueCards);
		private final ValueField<UnitDouble> d_temp = EditorUtil.valueFld(1, 20);
		private final ValueField<UnitDouble> d_flux = EditorUtil.valueFld(22, 0);
		private final TimeFunctionEditor d_ramp = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"));
		private final guiCheckBox d_emissivityCB = new guiCheckBox(Intl.intl("Emissivity") + ":");
		/**
		 * Given only when its check box is on; otherwise the regulation gets a null emissivity.
		 */
		private final ValueField<Double> d_emissivity = EditorUtil.fractionFld(0.9);

		/**
		 * @param withDefault whether FDS's own condition is offered
		 * @param withFluxes whether heat fluxes (and adiabatic) are offered
		 */
		TempRegEditor(boolean withDefault, boolean withFluxes) {
			super(new GridBagLayout());
			// DEFAULT comes first when offered, so it is then the fallback in load.
			if (withDefault)
				d_type.addItem(DEFAULT);
			d_type.addItem(TEMP);
			if (withFluxes) {
				d_type.addItem(NET_FLUX);
				d_type.addItem(CONV_FLUX);
				d_type.addItem(ADIABATIC);
			}
			// Both flux types show the one flux field, registered under NET_FLUX.
			d_valuePnl.add(d_temp, TEMP);
			d_valuePnl.add(d_flux, NET_FLUX);
			d_valuePnl.add(new guiLabel(""), DEFAULT);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Thermal Condition") + ":"), 0, 0, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_type, 1, 0, 2, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, d_valueLbl, 0, 1, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_valuePnl, 1, 1, 2, 1, 0, 0, 6, 0);
			addTimeFunc(this, d_ramp, 2);
			GridBagUtil.add(this, d_emissivityCB, 0, 3, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_emissivity, 1, 3, 2, 1, 0, 0, 6, 0);
			GridBagUtil.addGlue(this);
			// The emissivity field is usable only while its check box is on.
			LinkStatus.link(d_emissivityCB, d_emissivity);
			d_type.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					typeChanged();
				}
			});
			// Sets label, card and ramp state for the first item.
			typeChanged();
		}

		private void typeChanged() {
			Object type = d_type.getSelectedItem();
			boolean temp = TEMP.equals(type);
			// Convective and net fluxes share one field and label.
			boolean flux = NET_FLUX.equals(type) || CONV_FLUX.equals(type);
			d_valueLbl.setText(temp ? Intl.intl("Temperature") + ":" : flux ? Intl.intl("Heat Flux") + ":" : "");
			// Default and adiabatic fall to the blank card.
			d_valueCards.show(d_valuePnl, temp ? TEMP : flux ? NET_FLUX : DEFAULT);
			// Only a temperature or a flux is ramped; for example, ADIABATIC gives an empty label,
			// the blank card and a disabled ramp.
			d_ramp.getLabel().setEnabled(temp || flux);
			d_ramp.getCombo().setEnabled(temp || flux);
			d_ramp.getEditor().setEnabled(temp || flux);
		}

		@Override
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			// Enabling all would turn on the emissivity field and the ramp regardless of their
			// check box and type, so both are set again.
			if (enable) {
				EditorUtil.refreshLinks(this);
				typeChanged();
			}
		}

		void load(TempRegulation tr) {
			String type;
			// The order of tests matters: adiabatic is recognised only after default and
			// temperature are ruled out, and any other type is a flux, convective or net by its
			// flag.
			if (tr.d_type == TempRegulation.Type.DEFAULT)
				type = DEFAULT;
			else if (tr.d_type == TempRegulation.Type.TEMPERATURE)
				type = TEMP;
			else if (tr.isAdiabatic())
				type = ADIABATIC;
			else
				type = tr.d_convective ? CONV_FLUX : NET_FLUX;
			// A type the editor doesn't offer becomes its first item; for example, a heater (no
			// DEFAULT) loading FDS's default shows a fixed temperature, and a supply (no fluxes)
			// loading a flux shows DEFAULT.
			if (((DefaultComboBoxModel<?>) d_type.getModel()).getIndexOf(type) < 0)
				type = d_type.getItemAt(0);
			d_type.setSelectedItem(type);
			// Only the value field matching the loaded type is set; the other keeps its value.
			if (tr.d_type == TempRegulation.Type.TEMPERATURE)
				d_temp.setValue(tr.d_value.val);
			else if (tr.d_type == TempRegulation.Type.HEAT_FLUX)
				d_flux.setValue(tr.d_value.val);
			// A regulation without a value, such as default or adiabatic, shows FDS's default
			// ramp.
			d_ramp.loadFunction(tr.d_value == null ? TimeFunction.newDefault() : tr.d_value.func);
			d_emissivityCB.setSelected(tr.d_emissivity != null);
			if (tr.d_emissivity != null)
				d_emissivity.setValue(tr.d_emissivity);
			// Called directly so label, card and ramp match the loaded type even when the
			// selection didn't change.
			typeChanged();
		}

		TempRegulation save() {
			Object type = d_type.getSelectedItem();
			// Every type carries the emissivity when its check box is on.
			Double emissivity = d_emissivityCB.isSelected() ? d_emissivity.getValue() : null;
			// Adiabatic is tested first and has no value or ramp.
			if (ADIABATIC.equals(type))
				return TempRegulation.newAdiabaticTR(emissivity, false);
			if (TEMP.equals(type))
				return new TempRegulation(TempRegulation.Type.TEMPERATURE,
						new TimeBasedValue<UnitDouble>(d_temp.getValue(), d_ramp.saveFunction()), false, emissivity);
			if (NET_FLUX.equals(type) || CONV_FLUX.equals(type))
				return new TempRegulation(TempRegulation.Type.HEAT_FLUX,
						new TimeBasedValue<UnitDouble>(d_flux.getValue(), d_ramp.saveFunction()), CONV_FLUX.equals(type),
						emissivity);
			// DEFAULT, or no selection, gives FDS's default condition with no value.
			return new TempRegulation(TempRegulation.Type.DEFAULT, null, false, emissivity);
		}

		@Override
		public boolean validateData(boolean showMessage, boolean storeValue) {
			return super.validateData(showMessage, storeValue) && d_ramp.validateData(showMessage, storeValue);
		}
	}

	/**
	 * A flow (see {@link AirFlow}): a normal velocity, a volume flow or a total
	 * mass flux, and how it is reached over time; the velocity profile. A
	 * supply's or exhaust's rate is positive (the surface gives the way), a
	 * general surface's has FDS's sign. The tangential velocity, the species
	 * carried and an atmospheric profile are kept; so are species mass fluxes
	 * (a flow given by them is kept as it is).
	 */
	private static class FlowEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		private static final String VEL = Intl.intl("Velocity");
		private static final String VOLUME = Intl.intl("Volume Flux");
		private static final String MASS = Intl.intl("Mass Flux");
		private static final String SPECIES = Intl.intl("Species Mass Fluxes (kept)");
		private static final String TOP_HAT = Intl.intl("Top Hat");
		private static final String PARABOLIC = Intl.intl("Parabolic");
		private static final String ATMOSPHERIC = Intl.intl("Atmospheric (kept)");

		private final boolean d_signed;
		private final guiComboBox<String> d_type = new guiComboBox<String>();
		private final CardLayout d_valueCards = new CardLayout();
		private final guiPanel d_valuePnl = new guiPanel(d_valueCards);
		/**
		 * For a general surface the velocity and volume flow take FDS's sign; the total mass flux
		 * is always positive.
		 */
		private final ValueField<UnitDouble> d_vel;
		private final ValueField<UnitDouble> d_volume;
		private final ValueField<UnitDouble> d_mass;
		private final TimeFunctionEditor d_ramp = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"));
		private final guiComboBox<String> d_profile = new guiComboBox<String>();
		private AirFlow d_loaded;

		/**
		 * @param withMass whether a total mass flux is offered (out of the model only)
		 * @param signed whether the rate has FDS's sign (a general surface's)
		 */
		FlowEditor(boolean withMass, boolean signed) {
			super(new GridBagLayout());
			d_signed = signed;
			d_vel = signed ? EditorUtil.valueFld(8, 1) : EditorUtil.positiveFld(8, 1);
			d_volume = signed ? EditorUtil.valueFld(24, 1) : EditorUtil.positiveFld(24, 1);
			// A mass flux is offered only by the editors built with withMass.
			d_mass = EditorUtil.positiveFld(45, 0.1);
			d_type.addItem(VEL);
			d_type.addItem(VOLUME);
			if (withMass)
				d_type.addItem(MASS);
			d_valuePnl.add(d_vel, VEL);
			d_valuePnl.add(d_volume, VOLUME);
			d_valuePnl.add(d_mass, MASS);
			// A flow by species mass fluxes has no field: the blank card stands in for it.
			d_valuePnl.add(new guiLabel(""), SPECIES);
			d_profile.addItem(TOP_HAT);
			d_profile.addItem(PARABOLIC);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Specify") + ":"), 0, 0, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_type, 1, 0, 1, 1, 0, 0, 6, 6);
			GridBagUtil.add(this, d_valuePnl, 2, 0, 1, 1, 0, 0, 6, 0);
			addTimeFunc(this, d_ramp, 1);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Profile") + ":"), 0, 2, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_profile, 1, 2, 2, 1, 0, 0, 6, 0);
			// The signed editor sits inside the general card's own panel, which adds the glue (see
			// buildCards).
			if (!signed)
				GridBagUtil.addGlue(this);
			// Shows the value field of the chosen rate.
			d_type.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Object type = d_type.getSelectedItem();
					if (type != null)
						d_valueCards.show(d_valuePnl, (String) type);
				}
			});
		}

		void load(AirFlow flow) {
			// Kept so that save can return the parts not shown: tangential velocities, species, a
			// species-flux rate, an atmospheric profile.
			d_loaded = flow;
			// Items offered only for the previous flow are removed before the new one is read.
			d_type.removeItem(SPECIES);
			d_profile.removeItem(ATMOSPHERIC);
			AirFlow.Rate rate = flow.d_rate;
			String type;
			// A species-flux rate gets its own item, offered only while such a flow is loaded.
			if (rate instanceof AirFlow.ExSpecMassFlux) {
				d_type.addItem(SPECIES);
				type = SPECIES;
			} else if (rate instanceof AirFlow.VolumeFlux) {
				// Volume, mass and velocity rates each carry one value, read through ValueRate.
				type = VOLUME;
				d_volume.setValue(((AirFlow.ValueRate) rate).val);
			} else if (rate instanceof AirFlow.TotalMassFlux) {
				type = MASS;
				d_mass.setValue(((AirFlow.ValueRate) rate).val);
			} else {
				// Any other rate is shown as a normal velocity.
				type = VEL;
				d_vel.setValue(((AirFlow.ValueRate) rate).val);
			}
			d_type.setSelectedItem(type);
			// Shown directly, so the card matches the type even when the selection fires no event.
			d_valueCards.show(d_valuePnl, type);
			d_ramp.loadFunction(rate.func);
			// An atmospheric profile is kept and offered only while loaded.
			if (flow.d_profile instanceof AirFlow.AtmosphericProf) {
				d_profile.addItem(ATMOSPHERIC);
				d_profile.setSelectedItem(ATMOSPHERIC);
			} else {
				d_profile.setSelectedItem(flow.d_profile instanceof AirFlow.ParabolicProf ? PARABOLIC : TOP_HAT);
			}
		}

		AirFlow save() {
			Object type = d_type.getSelectedItem();
			// load must have run first: the loaded rate supplies the parts the editor doesn't
			// show.
			AirFlow.Rate old = d_loaded.d_rate;
			AirFlow.Rate rate;
			if (SPECIES.equals(type)) {
				// Unchanged, with its time function and species.
				rate = old;
			} else {
				// the species carried (mass fractions) stay with a rate of one value
				SpecInjList species = old instanceof AirFlow.ValueRate ? old.specInj : null;
				// The tangential velocities always come from the loaded rate.
				TimeFunction<?> func = d_ramp.saveFunction();
				if (VOLUME.equals(type))
					rate = new AirFlow.VolumeFlux(d_volume.getValue(), old.tanVelU, old.tanVelV, func, species);
				else if (MASS.equals(type))
					rate = new AirFlow.TotalMassFlux(d_mass.getValue(), old.tanVelU, old.tanVelV, func, species);
				else
					rate = new AirFlow.NormalVel(d_vel.getValue(), old.tanVelU, old.tanVelV, func, species);
			}
			Object prof = d_profile.getSelectedItem();
			// An atmospheric profile keeps the loaded one; the others are built new.
			AirFlow.Profile profile = ATMOSPHERIC.equals(prof) ? d_loaded.d_profile
					: PARABOLIC.equals(prof) ? new AirFlow.ParabolicProf() : new AirFlow.UniformProf();
			return new AirFlow(rate, profile);
		}

		@Override
		public boolean validateData(boolean showMessage, boolean storeValue) {
			Object type = d_type.getSelectedItem();
			// Picks the field of the chosen rate; a species-flux rate has none to check.
			ValueField<UnitDouble> fld = VEL.equals(type) ? d_vel : VOLUME.equals(type) ? d_volume : MASS.equals(type) ? d_mass : null;
			if (fld != null && !fld.validateData(showMessage, storeValue))
				return false;
			// A species-flux rate keeps its own ramp, so the ramp time is not checked.
			return SPECIES.equals(type) || d_ramp.validateData(showMessage, storeValue);
		}
	}

	/**
	 * The particles injected (see {@link ParticleInjection}): the particle,
	 * how many per cell (NPPC, at least 1), how often (DT_INSERT) and, for
	 * particles with mass, their mass flux when given (its time function is
	 * kept).
	 */
	private static class PartInjEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final guiCheckBox d_injectCB = new guiCheckBox(Intl.intl("Emit particles") + ":");
		/**
		 * Package-private because setModel fills it with the model's particles.
		 */
		final guiComboBox<Object> d_particle = new guiComboBox<Object>();
		/**
		 * The interval includes 1, so at least one particle per cell.
		 */
		private final ValueField<Integer> d_perCell = ValueFields.intFld(IntVR.above(1, true));
		private final ValueField<UnitDouble> d_dtInsert = EditorUtil.positiveFld(2, 0.01);
		private final guiCheckBox d_massFluxCB = new guiCheckBox(Intl.intl("Mass Flux") + ":");
		private final ValueField<UnitDouble> d_massFlux = EditorUtil.positiveFld(45, 0.01);
		/**
		 * Not shown: carried from load to the saved mass flux, FDS's default when none was loaded.
		 */
		private TimeFunction<?> d_massFluxFunc = TimeFunction.newDefault();

		PartInjEditor() {
			super(new GridBagLayout());
			// Shows particles by name.
			d_particle.setRenderer(new EditorUtil.NameRenderer(null));
			guiLabel partLbl = new guiLabel(Intl.intl("Particle") + ":");
			guiLabel perCellLbl = new guiLabel(Intl.intl("Particles per Cell") + ":");
			guiLabel dtLbl = new guiLabel(Intl.intl("Insertion Interval") + ":");
			int row = 0;
			GridBagUtil.add(this, d_injectCB, 0, row++, 2, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, partLbl, 0, row, 1, 1, 0, 24, 6, 12);
			GridBagUtil.add(this, d_particle, 1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, perCellLbl, 0, row, 1, 1, 0, 24, 6, 12);
			GridBagUtil.add(this, d_perCell, 1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, dtLbl, 0, row, 1, 1, 0, 24, 6, 12);
			GridBagUtil.add(this, d_dtInsert, 1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, d_massFluxCB, 0, row, 1, 1, 0, 24, 6, 12);
			GridBagUtil.add(this, d_massFlux, 1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.addGlue(this);
			// Every row below "Emit particles" follows it, including the mass flux check box,
			// which in turn gates its field.
			LinkStatus.link(d_injectCB, partLbl, d_particle, perCellLbl, d_perCell, dtLbl, d_dtInsert, d_massFluxCB);
			LinkStatus.link(d_massFluxCB, d_massFlux);
		}

		/** Enabled, the controls take back the states their check boxes and radio buttons give them. */
		@Override
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			// Restores the states the links give, which the blanket setEnabled overrode.
			if (enable)
				EditorUtil.refreshLinks(this);
		}

		void load(ParticleInjection inj) {
			// A null particle means no injection.
			d_injectCB.setSelected(inj.getParticle() != null);
			if (inj.getParticle() != null)
				d_particle.setSelectedItem(inj.getParticle());
			// Particles per cell and interval are shown even when no particle is injected.
			d_perCell.setValue(inj.getParticlesPerCell());
			d_dtInsert.setValue(inj.getDtInsert());
			d_massFluxCB.setSelected(inj.getMassFlux() != null);
			// The mass flux's time function is kept even though only its value is edited.
			if (inj.getMassFlux() != null) {
				d_massFlux.setValue(inj.getMassFlux().val);
				d_massFluxFunc = inj.getMassFlux().func;
			} else {
				d_massFluxFunc = TimeFunction.newDefault();
			}
		}

		ParticleInjection save() {
			// Unchecked, or checked with no particle chosen, gives an empty injection.
			Particle p = d_injectCB.isSelected() ? (Particle) d_particle.getSelectedItem() : null;
			if (p == null)
				return new ParticleInjection();
			// The kept time function goes with the new mass flux value.
			TimeBasedValue<UnitDouble> massFlux = d_massFluxCB.isSelected()
					? new TimeBasedValue<UnitDouble>(d_massFlux.getValue(), d_massFluxFunc) : null;
			return new ParticleInjection(p, d_perCell.getValue(), massFlux, d_dtInsert.getValue());
		}

		@Override
		public boolean validateData(boolean showMessage, boolean storeValue) {
			if (!super.validateData(showMessage, storeValue))
				return false;
			// Checked with no particle means the model has none, since the list is the model's
			// particles.
			if (d_injectCB.isSelected() && d_particle.getSelectedItem() == null)
				return EditorUtil.refuse(this, showMessage,
						Intl.intl("The model has no particles to emit: add one with Edit Particles first."));
			return true;
		}
	}

	/**
	 * The layers of a layered surface (see {@link SurfComposition}), from the
	 * front: the thickness of each (which must be positive), the materials it
	 * is made of (edited in a {@link SurfacePanelEditCompDlg}) and the
	 * temperature it starts at when given; and what is behind the last one.
	 */
	class LayersEditor extends guiPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * The rows being edited; the table model reads and writes them, and save turns them into
		 * layers.
		 */
		private final List<Layer> d_rows = new ArrayList<Layer>();
		private final LayerTableModel d_model = new LayerTableModel();
		/**
		 * Package-private so the panel's package can reach the table.
		 */
		final JTable d_table = new JTable(d_model);
		/**
		 * Offers every backing of SurfComposition.
		 */
		private final guiComboBox<SurfComposition.Backing> d_backing = new guiComboBox<SurfComposition.Backing>(
				(Object[]) SurfComposition.Backing.values());
		private final JButton d_add = new JButton(Intl.intl("Add Layer"));
		private final JButton d_remove = new JButton(Intl.intl("Remove"));
		private final JButton d_up = new JButton(Intl.intl("Move Up"));
		private final JButton d_down = new JButton(Intl.intl("Move Down"));
		private final JButton d_editComp = new JButton(Intl.intl("Edit Composition") + "...");
		private final JButton d_editMats = new JButton(Intl.intl("Edit Materials") + "...");

		LayersEditor() {
			super(new GridBagLayout());
			// Remove, move and composition act on one row, so a single selection is enough.
			d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Buttons follow the selection.
			d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateButtons();
				}
			});
			d_table.setPreferredScrollableViewportSize(new Dimension(380, 130));
			d_table.getColumnModel().getColumn(0).setPreferredWidth(90);
			d_table.getColumnModel().getColumn(1).setPreferredWidth(220);
			// the thickness as entered (the default renderer rounds to 3 decimals)
			d_table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void setValue(Object value) {
					setHorizontalAlignment(SwingConstants.RIGHT);
					// Non-Double values show as blank.
					setText(value instanceof Double ? Global.format((Double) value) : "");
				}
			});
			d_backing.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					// Any other value shows empty.
					String text = value == SurfComposition.Backing.VOID ? Intl.intl("Air Gap at Ambient Temperature (VOID)")
							: value == SurfComposition.Backing.INSULATED ? Intl.intl("Insulated")
							: value == SurfComposition.Backing.EXPOSED ? Intl.intl("Exposed to the Gas Behind") : "";
					return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				}
			});
			d_table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The composition column can't be edited in place, so a double click opens its
					// dialog instead; the thickness column keeps the table's own editor.
					if (e.getClickCount() == 2 && d_table.isEnabled() && d_table.columnAtPoint(e.getPoint()) == 1)
						editComposition(d_table.rowAtPoint(e.getPoint()));
				}
			});
			d_add.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addLayer();
				}
			});
			d_remove.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// selectedRow first stops any thickness edit in progress.
					int ix = selectedRow();
					if (ix >= 0) {
						d_rows.remove(ix);
						// Selects the row now at the same place, or the new last one: removing row
						// 2 of 3 selects row 1, removing the only row selects nothing (-1).
						changed(Math.min(ix, d_rows.size() - 1));
					}
				}
			});
			d_up.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					move(-1);
				}
			});
			d_down.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					move(1);
				}
			});
			d_editComp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editComposition(selectedRow());
				}
			});
			d_editMats.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editMaterials();
				}
			});

			GridBagUtil.add(this, new guiLabel(Intl.intl("Layers, from the front (the side facing the gas)") + ":"), 0, 0,
					2, 1, 0, 0, 6, 0);
			// The table spans the six button rows beside it and takes the spare space.
			GridBagUtil.add(this, new JScrollPane(d_table), 0, 1, 1, 6, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1);
			JButton[] btns = { d_add, d_remove, d_up, d_down, d_editComp, d_editMats };
			// The buttons stack in column 1, one per row from row 1; the last one, Edit Materials,
			// is set apart from the others.
			for (int i = 0; i < btns.length; i++)
				GridBagUtil.add(this, btns[i], 1, 1 + i, 1, 1, i == 5 ? 12 : 0, 11, 5, 0, GridBagConstraints.HORIZONTAL, 0,
						0, GridBagConstraints.NORTH);
			guiPanel back = new guiPanel(new GridBagLayout());
			GridBagUtil.add(back, new guiLabel(Intl.intl("Backing") + ":"), 0, 0, 1, 1, 0, 0, 0, 12);
			GridBagUtil.add(back, d_backing, 1, 0, 1, 1, 0, 0, 0, 0);
			// The backing row sits below the table and buttons.
			GridBagUtil.add(this, back, 0, 7, 2, 1, 6, 0, 0, 0);
		}

		private int selectedRow() {
			// A thickness being typed is stored before a row is read or moved.
			if (d_table.isEditing())
				d_table.getCellEditor().stopCellEditing();
			return d_table.getSelectedRow();
		}

		void load(SurfComposition comp) {
			// Rows are rebuilt from scratch, so none survive from the previous surface.
			d_rows.clear();
			// Each layer's thickness becomes a plain number in the unit of column 0, its materials
			// are copied and its inner temperature is kept.
			if (comp != null)
				for (SurfComposition.SurfLayer l : comp.getLayers())
					d_rows.add(new Layer(l.d_thickness.getValue(SIUS.unit(0)), l.getComponents(), l.d_innerTemp));
			// A null composition shows a VOID backing.
			d_backing.setSelectedItem(comp != null ? comp.getBacking() : SurfComposition.Backing.VOID);
			// Selects the first layer, if any.
			changed(d_rows.isEmpty() ? -1 : 0);
		}

		SurfComposition save() {
			List<SurfComposition.SurfLayer> layers = new ArrayList<SurfComposition.SurfLayer>();
			// Thicknesses go back into the same unit they were read in, and each layer gets its
			// own copy of its materials.
			for (Layer l : d_rows)
				layers.add(new SurfComposition.SurfLayer(SIUS.newud(l.d_thickness, 0), new ArrayList<SurfComposition.SurfLayer.SurfComponent>(l.d_comps),
						l.d_innerTemp));
			return new SurfComposition(layers, (SurfComposition.Backing) d_backing.getSelectedItem());
		}

		/**
		 * Checks the layers: at least one, each of a positive thickness and
		 * made of materials.
		 */
		@Override
		public boolean validateData(boolean showMessage, boolean storeValue) {
			// An edit the table can't stop is a thickness that isn't a number; JTable's editor for
			// Double refuses it.
			if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
				return EditorUtil.refuse(this, showMessage, Intl.intl("The thickness must be a number."));
			// A layered surface needs at least one layer.
			if (d_rows.isEmpty())
				return EditorUtil.refuse(this, showMessage, Intl.intl("A layered surface needs at least one layer."));
			for (int i = 0; i < d_rows.size(); i++) {
				Layer l = d_rows.get(i);
				// Written as !(x > 0) so that NaN is refused as well as zero and negative
				// thicknesses.
				if (!(l.d_thickness > 0))
					return EditorUtil.refuse(this, showMessage,
							String.format(Intl.intl("The thickness of layer %d must be positive."), i + 1));
				if (l.d_comps.isEmpty())
					return EditorUtil.refuse(this, showMessage,
							String.format(Intl.intl("Layer %d is made of no material."), i + 1));
			}
			return true;
		}

		private void changed(int select) {
			// Firing a data change clears the table's selection, so it is set again below.
			d_model.fireTableDataChanged();
			// Out-of-range indexes, such as -1 after the last row is removed, select nothing.
			if (select >= 0 && select < d_rows.size())
				d_table.setRowSelectionInterval(select, select);
			// Loads call this too, hence the check of the panel's loading flag.
			if (!d_loading)
				d_dirty = true;
			updateButtons();
		}

		/**
		 * With 3 rows and row 2 selected, Remove and Move Up are on and Move Down is off; with no
		 * row selected only Add and Edit Materials are on.
		 */
		private void updateButtons() {
			boolean on = isEnabled();
			int ix = d_table.getSelectedRow();
			d_add.setEnabled(on);
			d_remove.setEnabled(on && ix >= 0);
			d_up.setEnabled(on && ix > 0);
			d_down.setEnabled(on && ix >= 0 && ix < d_rows.size() - 1);
			d_editComp.setEnabled(on && ix >= 0);
			d_editMats.setEnabled(on);
		}

		@Override
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			// The buttons follow their own rules rather than the blanket enable.
			updateButtons();
		}

		private void move(int delta) {
			int ix = selectedRow();
			int to = ix + delta;
			// A move past either end, or with nothing selected, does nothing.
			if (ix < 0 || to < 0 || to >= d_rows.size())
				return;
			// Remove, then insert at the target: rows [A, B, C] with A moved down become [B, C]
			// and then [B, A, C].
			d_rows.add(to, d_rows.remove(ix));
			changed(to);
		}

		/** A new layer, 1 cm thick, of the materials the user chooses. */
		private void addLayer() {
			// Called only to store a thickness being typed before the new row arrives.
			selectedRow();
			// A new layer starts 0.01 m (1 cm) thick with no materials.
			Layer l = new Layer(0.01, new ArrayList<SurfComposition.SurfLayer.SurfComponent>(), null);
			SurfacePanelEditCompDlg dlg = newCompDlg(l.d_comps);
			// A cancelled dialog, or a model with no materials, adds nothing.
			if (dlg == null || dlg.doModal() != guiDialog.OK)
				return;
			// The row takes the dialog's components, not the layer built above.
			addRow(l.d_thickness, dlg.getSurfComponent());
		}

		/** Adds a layer after the others. */
		void addRow(double thickness, Collection<SurfComposition.SurfLayer.SurfComponent> comps) {
			// Copies the components, so the caller's collection isn't shared.
			d_rows.add(new Layer(thickness, new ArrayList<SurfComposition.SurfLayer.SurfComponent>(comps), null));
			changed(d_rows.size() - 1);
		}

		private void editComposition(int ix) {
			// Also covers -1, from no selection or a click outside the rows.
			if (ix < 0 || ix >= d_rows.size())
				return;
			Layer l = d_rows.get(ix);
			SurfacePanelEditCompDlg dlg = newCompDlg(l.d_comps);
			if (dlg == null || dlg.doModal() != guiDialog.OK)
				return;
			// The layer's list is replaced with a copy of the dialog's result.
			l.d_comps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(dlg.getSurfComponent());
			changed(ix);
		}

		/** The composition dialog of a layer; null (the user is told) when the model has no materials. */
		private SurfacePanelEditCompDlg newCompDlg(List<SurfComposition.SurfLayer.SurfComponent> comps) {
			// Needs a model: setModel must have run.
			MaterialManager mats = d_mod.getMaterialMgr();
			// Without materials the dialog can't offer any, so the user is told and no dialog is
			// made.
			if (mats.flatten().isEmpty()) {
				EditorUtil.refuse(this, true, Intl.intl("The model has no materials: add them with Edit Materials first."));
				return null;
			}
			SurfacePanelEditCompDlg dlg = new SurfacePanelEditCompDlg(comps, mats);
			dlg.pack();
			return dlg;
		}

		/**
		 * Edits the model's materials; the surface edited is saved first, and
		 * shown again after (a material may have been renamed, or replaced).
		 */
		private void editMaterials() {
			// The owner must save the surface first; if it can't, the material dialog doesn't
			// open.
			if (!d_owner.preSave())
				return;
			MaterialManagerDlg dlg = new MaterialManagerDlg(EltaBex.getApp().getMainFrame(), d_mod);
			List<SurfComposition.SurfLayer.SurfComponent> sel = null;
			// Read after preSave, from the layers still shown.
			int ix = selectedRow();
			if (ix >= 0)
				sel = d_rows.get(ix).d_comps;
			// The dialog opens on the first material of the selected layer, or on none.
			dlg.init(d_mod.getMaterialMgr(), sel == null || sel.isEmpty() ? null : sel.get(0).d_material);
			dlg.pack();
			dlg.doModal();
			// Reloads the surface through the owner so renamed or replaced materials show.
			if (d_surface != null)
				d_owner.initItem(d_surface);
		}

		/** A layer being edited. */
		private class Layer {
			/** In m. */
			double d_thickness;
			/**
			 * Replaced by editComposition, never shared with the dialog or the saved layer.
			 */
			List<SurfComposition.SurfLayer.SurfComponent> d_comps;
			/**
			 * Kept from load; new layers have none.
			 */
			final UnitDouble d_innerTemp;

			Layer(double thickness, List<SurfComposition.SurfLayer.SurfComponent> comps, UnitDouble innerTemp) {
				d_thickness = thickness;
				// Copies the list, so the caller's collection isn't shared.
				d_comps = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(comps);
				d_innerTemp = innerTemp;
			}
		}

		/** The layers: thickness (editable, in m) and composition (edited in its dialog). */
		private class LayerTableModel extends AbstractTableModel {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				// One row per layer of d_rows.
				return d_rows.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int col) {
				// The thickness header names its unit.
				return col == 0 ? Intl.intl("Thickness") + " (" + SIUS.unit(0) + ")" : Intl.intl("Material Composition");
			}

			@Override
			public Class<?> getColumnClass(int col) {
				// Double lets JTable use its number editor and the thickness renderer.
				return col == 0 ? Double.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				// Only the thickness is edited in the cell; the composition goes through its
				// dialog.
				return col == 0;
			}

			@Override
			public Object getValueAt(int row, int col) {
				Layer l = d_rows.get(row);
				if (col == 0)
					return l.d_thickness;
				// Lists each material as mass fraction and name, such as "0.6 A, 0.4 B".
				List<String> parts = new ArrayList<String>();
				for (SurfComposition.SurfLayer.SurfComponent c : l.d_comps)
					parts.add(c.d_massFraction + " " + c.d_material.getName());
				return String.join(", ", parts);
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				// Only a Double in the thickness column is stored; anything else is ignored.
				if (col == 0 && value instanceof Double) {
					d_rows.get(row).d_thickness = (Double) value;
					// Counted as an edit unless a load is under way.
					if (!d_loading)
						d_dirty = true;
				}
			}
		}
	}
}
