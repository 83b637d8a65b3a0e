/*
 * Loads one material into Swing controls, lets the user change them, and writes the values back as
 * a new set of properties. init fills every control while d_loading is set, so that neither the
 * observer nor reactionsChanged marks the panel dirty during a load; later control changes and
 * reaction edits set d_dirty. The Solid/Liquid combo picks which card of the pyrolysis tab is
 * shown, and save builds a SolidPyrolysis or a LiquidPyrolysis to match. preview and commit both
 * go through save on a clone; commit then runs an undoable task that copies the clone's properties
 * into the real material. Reactions are edited one at a time in a modal dialog, with
 * ByproductsPanel as its byproducts tab.
 */
package eltabex.gui.boundcond;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.variant.Variant;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;

/**
 * Edits a material (FDS's MATL record): its note, its thermal properties
 * (density, conductivity, specific heat: constants, or the ramps over
 * temperature an imported material brought), its radiative properties, and
 * how it reacts when heated: a solid by its reactions (each edited in a
 * {@link SolidPyrolysisReacDlg}: its rate, heats and byproducts), a liquid by
 * boiling into a vapor species. The values are checked as FDS needs them
 * (positive density, conductivity and specific heat, an emissivity from 0 to
 * 1, ...). The edits are saved into the material through the model's task
 * manager, so that they can be undone.
 */
public class MaterialPanel extends guiPanel implements IEditor<Material> {
	private static final long serialVersionUID = 1L;

	/**
	 * These two strings serve as both the items of d_kind and the card names of d_pyroPnl, so the
	 * selected item can be passed straight to CardLayout.show.
	 */
	private static final String SOLID = Intl.intl("Solid");
	private static final String LIQUID = Intl.intl("Liquid");

	private final PyroMod d_mod;
	private Material d_material;

	private final guiLabel d_name = new guiLabel("");
	private final guiTextField d_fyi = new guiTextField();
	private final guiComboBox<String> d_kind = new guiComboBox<String>(SOLID, LIQUID);

	final ValueField<UnitDouble> d_density = EditorUtil.positiveFld(4, 1000);
	private final VariantRow d_conductivity = new VariantRow(9, 0.1);
	private final VariantRow d_specificHeat = new VariantRow(11, 1);
	final ValueField<Double> d_emissivity = EditorUtil.fractionFld(0.9);
	private final ValueField<UnitDouble> d_absorption = EditorUtil.nonNegativeFld(94, 5e4);

	/**
	 * Holds one card per kind (solid reactions, liquid evaporation), keyed by SOLID and LIQUID.
	 */
	private final CardLayout d_pyroCards = new CardLayout();
	private final guiPanel d_pyroPnl = new guiPanel(d_pyroCards);

	// a solid's reactions
	private final List<SolidReaction> d_reactions = new ArrayList<SolidReaction>();
	/**
	 * Reads d_reactions directly, so any change to that list must be followed by
	 * fireTableDataChanged, which reactionsChanged does.
	 */
	private final ReactionTableModel d_reacModel = new ReactionTableModel();
	private final JTable d_reacTable = new JTable(d_reacModel);
	private final JButton d_addReac = new JButton(Intl.intl("Add") + "...");
	private final JButton d_editReac = new JButton(Intl.intl("Edit") + "...");
	private final JButton d_removeReac = new JButton(Intl.intl("Remove"));

	// a liquid's evaporation
	private final ValueField<UnitDouble> d_boilingTemp = EditorUtil.valueFld(1, 100);
	private final ValueField<UnitDouble> d_heatOfVaporization = EditorUtil.nonNegativeFld(46, 1000);
	private final guiCheckBox d_liquidHocCB = new guiCheckBox(Intl.intl("Heat of Combustion") + ":");
	private final ValueField<UnitDouble> d_liquidHoc = EditorUtil.nonNegativeFld(48, 40000);
	private final guiComboBox<Object> d_vapor = new guiComboBox<Object>();

	/** Whether the values shown differ from the material's. */
	private boolean d_dirty;
	/** Set while a material is loaded, so that loading doesn't count as an edit. */
	private boolean d_loading;

	/** @param mod the model of the materials edited (its species and materials are the byproducts offered) */
	public MaterialPanel(PyroMod mod) {
		// The header rows (ID, description, kind) go NORTH and the tabbed properties CENTER, so
		// the tabs take the extra height.
		super(new BorderLayout());
		d_mod = mod;

		guiPanel top = new guiPanel(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(top, new guiLabel(Intl.intl("Material ID") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_name, 1, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
		GridBagUtil.add(top, new guiLabel(Intl.intl("Description") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_fyi, 1, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
		GridBagUtil.add(top, new guiLabel(Intl.intl("Material Type") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(top, d_kind, 1, row++, 1, 1, 0, 0, 6, 0);
		top.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		add(top, BorderLayout.NORTH);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(Intl.intl("Thermal Properties"), newThermalPanel());
		tabs.addTab(Intl.intl("Pyrolysis"), d_pyroPnl);
		// The cards are added under the same strings as the combo items; a card name that differs
		// from its item would make the listener below show nothing.
		d_pyroPnl.add(newSolidPanel(), SOLID);
		d_pyroPnl.add(newLiquidPanel(), LIQUID);
		add(tabs, BorderLayout.CENTER);

		// Only switches the visible card; the reactions list and the liquid fields keep their
		// values, so switching back and forth loses nothing until save picks one kind.
		d_kind.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				d_pyroCards.show(d_pyroPnl, (String) d_kind.getSelectedItem());
			}
		});

		// any change of a control is an edit
		addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Loads run with d_loading set, so the values that init pushes into the controls
				// do not count as user edits.
				if (!d_loading)
					d_dirty = true;
			}
		});

		// Starts with no material: the panel is disabled and shows the values of a blank Material.
		init(null);
	}

	private guiPanel newThermalPanel() {
		guiPanel pnl = new guiPanel(new GridBagLayout());
		pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		int row = 0;
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Density") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_density, 1, row++, 2, 1, 0, 0, 6, 0);
		// Each VariantRow takes two grid rows (constant, then ramp) and returns the next free row,
		// so the following fields stack below it.
		row = d_specificHeat.addTo(pnl, Intl.intl("Specific Heat"), row);
		row = d_conductivity.addTo(pnl, Intl.intl("Conductivity"), row);
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Emissivity") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_emissivity, 1, row++, 2, 1, 0, 0, 6, 0);
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Absorption Coefficient") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_absorption, 1, row++, 2, 1, 0, 0, 6, 0);
		GridBagUtil.addGlue(pnl);
		return pnl;
	}

	private guiPanel newSolidPanel() {
		guiPanel pnl = new guiPanel(new GridBagLayout());
		pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_reacTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_reacTable.setPreferredScrollableViewportSize(new Dimension(380, 120));
		// A double click edits the clicked row only while the table is enabled; an empty selection
		// gives -1, which editReaction treats as a new reaction.
		d_reacTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && d_reacTable.isEnabled())
					editReaction(d_reacTable.getSelectedRow());
			}
		});
		d_addReac.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editReaction(-1);
			}
		});
		d_editReac.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editReaction(d_reacTable.getSelectedRow());
			}
		});
		d_removeReac.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing happens when no row is selected (getSelectedRow returns -1).
				int ix = d_reacTable.getSelectedRow();
				if (ix >= 0) {
					// Removing shifts the later reactions up one, so their numbers in the first
					// column drop by one as well.
					d_reactions.remove(ix);
					reactionsChanged();
				}
			}
		});
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Reactions (none: the solid is inert)") + ":"), 0, 0, 2, 1, 0, 0,
				6, 0);
		GridBagUtil.add(pnl, new JScrollPane(d_reacTable), 0, 1, 1, 4, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1);
		GridBagUtil.add(pnl, d_addReac, 1, 1, 1, 1, 0, 11, 5, 0, GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.NORTH);
		GridBagUtil.add(pnl, d_editReac, 1, 2, 1, 1, 0, 11, 5, 0, GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.NORTH);
		GridBagUtil.add(pnl, d_removeReac, 1, 3, 1, 1, 0, 11, 5, 0, GridBagConstraints.HORIZONTAL, 0, 0,
				GridBagConstraints.NORTH);
		return pnl;
	}

	private guiPanel newLiquidPanel() {
		guiPanel pnl = new guiPanel(new GridBagLayout());
		pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		int row = 0;
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Boiling Temperature") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_boilingTemp, 1, row++, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Heat of Vaporization") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_heatOfVaporization, 1, row++, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(pnl, d_liquidHocCB, 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_liquidHoc, 1, row++, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Vapor Species") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
		GridBagUtil.add(pnl, d_vapor, 1, row++, 1, 1, 0, 0, 6, 0);
		GridBagUtil.addGlue(pnl);
		// Ties the heat-of-combustion field to its check box; save writes the value only when the
		// box is checked and null otherwise.
		LinkStatus.link(d_liquidHocCB, d_liquidHoc);
		return pnl;
	}

	//
	// IEditor
	//

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public boolean isModified() {
		// Combines the panel's own flag (reaction list edits, control changes) with the
		// superclass's tracking of its fields.
		return d_dirty || super.isModified();
	}

	@Override
	public void setModified(boolean flag) {
		// Clears or sets both flags together, so isModified reports false after a load or a
		// commit.
		super.setModified(flag);
		d_dirty = flag;
	}

	@Override
	public void init(Material mat) {
		// The flag is cleared in finally, so an exception while loading cannot leave edits being
		// ignored from then on.
		d_loading = true;
		try {
			d_material = mat;
			// A null material disables the whole panel, but the controls are still filled with a
			// blank Material's values below.
			setEnabled(mat != null);
			// The vapor choices are rebuilt on each load, so species added to the model since the
			// last load are offered.
			EditorUtil.fill(d_vapor, d_mod.getExSpecList().flatten(), Intl.intl("<none>"));
			// With no material, a blank one supplies the values shown, so the code below needs no
			// null checks.
			Material m = mat != null ? mat : new Material("");
			d_name.setText(m.getName());
			d_fyi.setText(m.getFYI());
			d_density.setValue(m.getDensity());
			d_conductivity.load(m.getConductivity());
			d_specificHeat.load(m.getSpecificHeat());
			d_emissivity.setValue(m.getEmissivity());
			d_absorption.setValue(m.getAbsorptionCoef());

			IPyrolysis pyro = m.getPyrolysis();
			// Reset before the kind is known, so leftovers from the previous material (its
			// reactions, its vapor, the combustion box) are not shown for this one.
			d_reactions.clear();
			d_liquidHocCB.setSelected(false);
			d_vapor.setSelectedItem(null);
			if (pyro instanceof LiquidPyrolysis) {
				LiquidPyrolysis liquid = (LiquidPyrolysis) pyro;
				d_kind.setSelectedItem(LIQUID);
				d_boilingTemp.setValue(liquid.getBoilingTemp());
				d_heatOfVaporization.setValue(liquid.getHeatOfVaporization());
				d_liquidHocCB.setSelected(liquid.getHeatOfCombustion() != null);
				if (liquid.getHeatOfCombustion() != null)
					d_liquidHoc.setValue(liquid.getHeatOfCombustion());
				// Only the first species of the vapor's yields is shown; for yields {A: 1.0, B:
				// 0.5} the combo shows A, and save writes back A with yield 1.0 alone.
				Map<ExSpec, Double> vapor = liquid.getVapor().getSpeciesYields();
				if (!vapor.isEmpty())
					d_vapor.setSelectedItem(vapor.keySet().iterator().next());
			} else {
				d_kind.setSelectedItem(SOLID);
				// Any pyrolysis that is not a LiquidPyrolysis is taken as a SolidPyrolysis by this
				// cast.
				d_reactions.addAll(((SolidPyrolysis) pyro).getReactions());
			}
			// Shown explicitly because selecting the same item again may not fire the combo's
			// listener.
			d_pyroCards.show(d_pyroPnl, (String) d_kind.getSelectedItem());
			if (mat != null)
				// enabling all at once undid the states the controls take from others
				EditorUtil.refreshLinks(this);
			// Refreshes the table and the enabled state of the Add/Edit/Remove buttons; d_loading
			// is still set, so this does not mark the panel dirty.
			reactionsChanged();
			setModified(false);
		} finally {
			d_loading = false;
		}
		// Cleared again after d_loading is reset, so the panel starts each load unmodified.
		d_dirty = false;
	}

	/**
	 * Checks the values: the thermal properties as FDS needs them, and the
	 * reactions (at most 10).
	 */
	@Override
	public boolean validateData(boolean showMessage, boolean storeValue) {
		// The superclass checks the fields first (positive density, fraction emissivity and so
		// on); the reaction count is only checked if they pass.
		if (!super.validateData(showMessage, storeValue))
			return false;
		// The 10-reaction limit applies only when Solid is selected, because save ignores the
		// reaction list for a liquid.
		if (SOLID.equals(d_kind.getSelectedItem()) && d_reactions.size() > 10)
			return EditorUtil.refuse(this, showMessage, Intl.intl("FDS allows a material at most 10 reactions."));
		return true;
	}

	@Override
	public Material preview(Material mat) {
		// save writes into the clone, so the material passed in is not changed by a preview.
		Material copy = mat.clone();
		save(copy);
		return copy;
	}

	@Override
	public Material commit(final Material mat) {
		// Both clones are taken before anything changes: before keeps the old properties for undo,
		// and after gets the values shown.
		final Material before = mat.clone();
		final Material after = mat.clone();
		save(after);
		AUndoableTask task = new AUndoableTask() {
			@Override
			public void run() {
				// Run and undo copy whole property sets into the same material object, so redoing
				// and undoing in any order leaves it equal to one of the two clones.
				copyProps(after, mat);
			}

			@Override
			public void undo() {
				copyProps(before, mat);
			}
		};
		// Uses the model the material belongs to, and falls back to the panel's model when the
		// material's domain is not a PyroMod.
		PyroMod mod = mat.getDomain() instanceof PyroMod ? (PyroMod) mat.getDomain() : d_mod;
		mod.getTaskManager().exec(task, Intl.intl("Edit Material"));
		// After the task runs, the controls and the material match, so the panel counts as
		// unmodified.
		setModified(false);
		return mat;
	}

	/** Gives the material the properties of the other (not its name). */
	private static void copyProps(Material from, Material to) {
		// The name is left out, so a commit can never rename the material; identity and name stay
		// with the target.
		to.setFYI(from.getFYI());
		to.setDensity(from.getDensity());
		to.setConductivity(from.getConductivity());
		to.setSpecificHeat(from.getSpecificHeat());
		to.setEmissivity(from.getEmissivity());
		to.setAbsorptionCoef(from.getAbsorptionCoef());
		to.setPyrolysis(from.getPyrolysis());
	}

	/** Sets the values shown into the material. */
	private void save(Material mat) {
		// Writes every shown value; the kind selected decides whether the liquid fields or the
		// reaction list become the pyrolysis.
		mat.setFYI(d_fyi.getText());
		mat.setDensity(d_density.getValue());
		mat.setConductivity(d_conductivity.save());
		mat.setSpecificHeat(d_specificHeat.save());
		mat.setEmissivity(d_emissivity.getValue());
		mat.setAbsorptionCoef(d_absorption.getValue());
		if (LIQUID.equals(d_kind.getSelectedItem())) {
			// A LinkedHashMap keeps the vapor as at most one entry, with a yield of 1.0 when a
			// species is selected and no entries when none is.
			Map<ExSpec, Double> vapor = new LinkedHashMap<ExSpec, Double>();
			if (d_vapor.getSelectedItem() != null)
				vapor.put((ExSpec) d_vapor.getSelectedItem(), 1.0);
			// A liquid's byproducts have no residues, only the vapor species.
			ReacByproducts byproducts = new ReacByproducts(vapor, new LinkedHashMap<Material, Double>());
			mat.setPyrolysis(new LiquidPyrolysis(d_boilingTemp.getValue(), d_heatOfVaporization.getValue(),
					d_liquidHocCB.isSelected() ? d_liquidHoc.getValue() : null, byproducts));
		} else {
			// A solid with an empty list is saved as a SolidPyrolysis with no reactions.
			mat.setPyrolysis(new SolidPyrolysis(d_reactions));
		}
	}

	//
	// The reactions of a solid
	//

	/** Edits the reaction of the row in the reaction dialog; a new one for -1. */
	private void editReaction(int ix) {
		// Refused only for a new reaction; an existing one can still be edited when the list is
		// full.
		if (ix < 0 && d_reactions.size() >= 10) {
			EditorUtil.refuse(this, true, Intl.intl("FDS allows a material at most 10 reactions."));
			return;
		}
		// A new reaction starts with a default Rate, a heat of reaction of 0, no heat of
		// combustion and no byproducts.
		SolidReaction reac = ix >= 0 ? d_reactions.get(ix)
				: new SolidReaction(new SolidReaction.Rate(), SIUS.newud(0, 46), null, null);
		ByproductsPanel byproducts = new ByproductsPanel(d_mod);
		// Rows are shown 1-based, so row index 2 gives the title "Reaction 3".
		String title = ix >= 0 ? String.format(Intl.intl("Reaction %d"), ix + 1) : Intl.intl("New Reaction");
		SolidPyrolysisReacDlg dlg = new SolidPyrolysisReacDlg(title, byproducts);
		dlg.loadRate(reac.getRate());
		dlg.loadByproducts(reac.getByproducts(), d_material);
		byproducts.loadHeats(reac.getHeatOfReaction(), reac.getHeatOfCombustion());
		dlg.pack();
		// Cancelling returns before anything is built, so the list and the dirty flag are
		// untouched.
		if (dlg.doModal() != guiDialog.OK)
			return;
		// Builds a new SolidReaction from the dialog instead of changing the old one, and puts it
		// in the same row or appends it.
		SolidReaction edited = new SolidReaction(dlg.saveRate(), byproducts.getHeatOfReaction(),
				byproducts.getHeatOfCombustion(), dlg.saveByproducts());
		if (ix >= 0)
			d_reactions.set(ix, edited);
		else
			d_reactions.add(edited);
		reactionsChanged();
	}

	private void reactionsChanged() {
		d_reacModel.fireTableDataChanged();
		// Add, Edit and Remove are disabled whenever no material is loaded.
		boolean solid = d_material != null;
		// Add is disabled at 10 reactions, matching the limit in validateData and editReaction;
		// Edit and Remove need at least one reaction.
		d_addReac.setEnabled(solid && d_reactions.size() < 10);
		d_editReac.setEnabled(solid && !d_reactions.isEmpty());
		d_removeReac.setEnabled(solid && !d_reactions.isEmpty());
		if (!d_loading)
			d_dirty = true;
	}

	/** The reactions: their heat of reaction, how their rate is given and what they yield. */
	private class ReactionTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * The order of these names matches the column cases in getValueAt.
		 */
		private final String[] d_cols = { Intl.intl("Reaction"), Intl.intl("Heat of Reaction"), Intl.intl("Rate"),
				Intl.intl("Byproducts") };

		@Override
		public int getRowCount() {
			return d_reactions.size();
		}

		@Override
		public int getColumnCount() {
			return d_cols.length;
		}

		@Override
		public String getColumnName(int col) {
			return d_cols[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			// The row is the index into d_reactions, so the table always shows the list in order.
			SolidReaction r = d_reactions.get(row);
			switch (col) {
			case 0:
				// Numbered from 1 to match the dialog titles.
				return Integer.toString(row + 1);
			case 1:
				return r.getHeatOfReaction().toString();
			case 2:
				// A rate given by its A and E shows as such; any other rate spec shows as a
				// reference temperature.
				return r.getRate().d_spec instanceof SolidReaction.Rate.AESpec ? Intl.intl("A and E")
						: Intl.intl("Reference temperature");
			default:
				// Species come before residues; a reaction yielding species A and residue B shows
				// "A, B", and one with no byproducts shows an empty string.
				List<String> names = new ArrayList<String>();
				for (ExSpec s : r.getByproducts().getSpeciesYields().keySet())
					names.add(s.getName());
				for (Material m : r.getByproducts().getResidueYields().keySet())
					names.add(m.getName());
				return String.join(", ", names);
			}
		}
	}

	/**
	 * A thermal property that is a constant, or a ramp over temperature: the
	 * ramp of an imported material is kept while the user doesn't choose a
	 * constant.
	 */
	private static class VariantRow {
		/**
		 * Both radio buttons share one ButtonGroup, so exactly one way of giving the property can
		 * be selected.
		 */
		private final guiRadioButton d_constRB = new guiRadioButton(Intl.intl("Constant") + ":");
		private final guiRadioButton d_rampRB = new guiRadioButton(Intl.intl("Temperature ramp"));
		private final ValueField<UnitDouble> d_value;
		private final int d_unitType;
		/**
		 * The ramp of the loaded material; null when it was a constant, in which case the ramp
		 * option is disabled.
		 */
		private Variant d_ramp;

		VariantRow(int unitType, double value) {
			// The unit type is kept so save can build a default constant in the same unit when the
			// field is empty.
			d_unitType = unitType;
			d_value = EditorUtil.positiveFld(unitType, value);
			ButtonGroup group = new ButtonGroup();
			group.add(d_constRB);
			group.add(d_rampRB);
			// Ties the value field to the constant radio button.
			LinkStatus.link(d_constRB, d_value);
		}

		/**
		 * Label, constant button and field share the first row; the ramp button sits on the next.
		 * Called with row 1 it fills rows 1 and 2 and returns 3.
		 */
		int addTo(guiPanel pnl, String label, int row) {
			GridBagUtil.add(pnl, new guiLabel(label + ":"), 0, row, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(pnl, d_constRB, 1, row, 1, 1, 0, 0, 6, 6);
			GridBagUtil.add(pnl, d_value, 2, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(pnl, d_rampRB, 1, row++, 2, 1, 0, 0, 6, 0);
			return row;
		}

		void load(Variant v) {
			// Only a ramp is kept, so a constant material leaves nothing to restore when the ramp
			// option is chosen.
			d_ramp = v.isRamp() ? v : null;
			d_rampRB.setEnabled(d_ramp != null);
			// Shows how many points the ramp has; a ramp with 5 records reads "Temperature ramp (5
			// points)".
			d_rampRB.setText(d_ramp != null
					? String.format(Intl.intl("Temperature ramp (%d points)"), ((eltabex.domain.ramp.Ramp) v.val).getRecords().size())
					: Intl.intl("Temperature ramp"));
			// For a ramp the value field is not set here and keeps the value it held before the
			// load.
			if (v.isConstant()) {
				d_value.setValue((UnitDouble) v.val);
				d_constRB.setSelected(true);
			} else {
				d_rampRB.setSelected(true);
			}
		}

		Variant save() {
			// Returns the same ramp object that was loaded, so a ramp passes through unchanged
			// unless the user picks Constant.
			if (d_rampRB.isSelected() && d_ramp != null)
				return d_ramp;
			// An empty field gives a constant of 1 in the row's unit type, so the property is
			// never saved as null.
			return Variant.constant(d_value.getValue() == null ? SIUS.newud(1, d_unitType) : d_value.getValue());
		}
	}

	/**
	 * What a reaction of a solid yields (its byproducts: gas species and
	 * residue materials, each by its yield per unit mass reacting), and the
	 * heats of the reaction: the heat it takes (HEAT_OF_REACTION) and the heat
	 * of combustion of its gases (HEAT_OF_COMBUSTION, when given). The tab
	 * "Byproducts" of the reaction dialog.
	 */
	public static class ByproductsPanel extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final PyroMod d_mod;
		/**
		 * The material reacting, kept from loadData so that checkYields can refuse it as its own
		 * residue.
		 */
		private Material d_material;

		/**
		 * Any sign is allowed for the heat of reaction, while the heat of combustion field only
		 * takes non-negative values.
		 */
		private final ValueField<UnitDouble> d_heatOfReaction = EditorUtil.valueFld(46, 0);
		private final guiCheckBox d_hocCB = new guiCheckBox(Intl.intl("Heat of Combustion") + ":");
		private final ValueField<UnitDouble> d_heatOfCombustion = EditorUtil.nonNegativeFld(48, 40000);
		private final guiTable d_species;
		private final guiTable d_residues;

		/** @param mod the model whose species and materials may be yielded */
		public ByproductsPanel(PyroMod mod) {
			super(new GridBagLayout());
			d_mod = mod;
			setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

			// The yields are typed Double so the table edits them as numbers, and the name column
			// gets its choices in loadData.
			d_species = guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Species"), Intl.intl("Yield") },
					new Class[] { String.class, Double.class });
			// Rows with null cells are not accepted by the table; checkYields also refuses them.
			d_species.setNullValuesAllowed(false);
			d_residues = guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Residue"), Intl.intl("Yield") },
					new Class[] { String.class, Double.class });
			d_residues.setNullValuesAllowed(false);

			// Each table gets its own editor with insert and remove row actions.
			guiTableEditor speciesEd = new guiTableEditor(d_species, guiTableEditor.INSERT_ROW | guiTableEditor.REMOVE_ROW);
			speciesEd.setPreferredSize(new Dimension(380, 110));
			guiTableEditor residuesEd = new guiTableEditor(d_residues, guiTableEditor.INSERT_ROW | guiTableEditor.REMOVE_ROW);
			residuesEd.setPreferredSize(new Dimension(380, 110));

			int row = 0;
			GridBagUtil.add(this, new guiLabel(Intl.intl("Heat of Reaction") + ":"), 0, row, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_heatOfReaction, 1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, d_hocCB, 0, row, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(this, d_heatOfCombustion, 1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Gas species yielded (kg per kg reacting)") + ":"), 0, row++,
					2, 1, 6, 0, 6, 0);
			GridBagUtil.add(this, speciesEd, 0, row++, 2, 1, 0, 0, 6, 0, GridBagConstraints.BOTH, 1, 1);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Residues yielded (kg per kg reacting)") + ":"), 0, row++, 2,
					1, 6, 0, 6, 0);
			GridBagUtil.add(this, residuesEd, 0, row++, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1);
			// The heat of combustion is only read when its box is checked; getHeatOfCombustion
			// gives null otherwise.
			LinkStatus.link(d_hocCB, d_heatOfCombustion);
		}

		/**
		 * Shows what the reaction yields.
		 *
		 * @param material the material reacting, which can't be its own residue; null for none
		 */
		public void loadData(ReacByproducts byproducts, Material material) {
			// Kept for validation; null means there is no material to exclude.
			d_material = material;
			List<String> species = new ArrayList<String>();
			// The species choices are sorted, so their order does not depend on the model's list
			// order.
			for (ExSpec s : Util.<ExSpec> sort(d_mod.getExSpecList().flatten()))
				species.add(s.getName());
			d_species.setColumnOptions(0, species.toArray(new String[species.size()]));
			List<String> residues = new ArrayList<String>();
			// The reacting material is left out by identity, so it can't be picked as its own
			// residue.
			for (Material m : Util.<Material> sort(d_mod.getMaterialMgr().flatten()))
				if (m != material)
					residues.add(m.getName());
			d_residues.setColumnOptions(0, residues.toArray(new String[residues.size()]));

			// Existing rows are replaced, not added to, so loading twice does not duplicate them.
			setRows(d_species, byproducts.getSpeciesYields());
			setRows(d_residues, byproducts.getResidueYields());
		}

		private static void setRows(guiTable table, Map<?, Double> yields) {
			// The cast assumes fixedColumnTable gives a DefaultTableModel; setRowCount(0) empties
			// the table before the rows are added in map order.
			javax.swing.table.DefaultTableModel model = (javax.swing.table.DefaultTableModel) table.getModel();
			model.setRowCount(0);
			for (Map.Entry<?, Double> e : yields.entrySet())
				model.addRow(new Object[] { Util.getName(e.getKey()), e.getValue() });
		}

		/** Shows the heats of the reaction. */
		void loadHeats(UnitDouble heatOfReaction, UnitDouble heatOfCombustion) {
			d_heatOfReaction.setValue(heatOfReaction);
			d_hocCB.setSelected(heatOfCombustion != null);
			if (heatOfCombustion != null)
				d_heatOfCombustion.setValue(heatOfCombustion);
		}

		/** HEAT_OF_REACTION. */
		UnitDouble getHeatOfReaction() {
			// Can be null if the field is empty; the value is passed on to the new SolidReaction
			// as given.
			return d_heatOfReaction.getValue();
		}

		/** HEAT_OF_COMBUSTION; null when not given. */
		UnitDouble getHeatOfCombustion() {
			// The stored field value is ignored while the box is unchecked, so unchecking removes
			// the heat of combustion.
			return d_hocCB.isSelected() ? d_heatOfCombustion.getValue() : null;
		}

		/** What the reaction yields, as shown. */
		public ReacByproducts saveData() {
			// LinkedHashMap keeps the rows' order. Two rows with the same name would collapse into
			// one entry, which is why validateData refuses duplicates before this is used.
			Map<ExSpec, Double> species = new LinkedHashMap<ExSpec, Double>();
			TableModel sm = d_species.getModel();
			// Each name is looked up in the model's species list, and its yield is cast to Double
			// as typed in the table.
			for (int i = 0; i < sm.getRowCount(); i++)
				species.put(d_mod.getExSpecList().find((String) sm.getValueAt(i, 0), ExSpec.class, true),
						(Double) sm.getValueAt(i, 1));
			// Residues are looked up in the model's material manager in the same way.
			Map<Material, Double> residues = new LinkedHashMap<Material, Double>();
			TableModel rm = d_residues.getModel();
			for (int i = 0; i < rm.getRowCount(); i++)
				residues.put(d_mod.getMaterialMgr().find((String) rm.getValueAt(i, 0), Material.class, true),
						(Double) rm.getValueAt(i, 1));
			// Gives a new ReacByproducts each time; the tables are not changed by this.
			return new ReacByproducts(species, residues);
		}

		/**
		 * Checks the byproducts: each row names a species or material once,
		 * with a yield that is not negative.
		 */
		@Override
		public boolean validateData(boolean showMessage, boolean storeValue) {
			// Field checks come first; the species table is checked before the residues, and the
			// first failure stops the rest.
			if (!super.validateData(showMessage, storeValue))
				return false;
			// The word passed in names the table in the messages, for example "The species A is
			// yielded twice."
			return checkYields(d_species, showMessage, Intl.intl("species")) && checkYields(d_residues, showMessage,
					Intl.intl("residue"));
		}

		private boolean checkYields(guiTable table, boolean showMessage, String what) {
			// Stops any cell still being edited, so the value being typed is in the model before
			// it is checked.
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
			TableModel m = table.getModel();
			// Names already seen in this table; a name may still appear once in each table.
			List<Object> seen = new ArrayList<Object>();
			for (int i = 0; i < m.getRowCount(); i++) {
				Object name = m.getValueAt(i, 0);
				Object yield = m.getValueAt(i, 1);
				// A row with no name or no yield fails the check even if its other cell is filled.
				if (name == null || yield == null)
					return EditorUtil.refuse(this, showMessage,
							String.format(Intl.intl("Each %s row needs a name and a yield."), what));
				// The second row with the same name fails; the first is kept as seen.
				if (seen.contains(name))
					return EditorUtil.refuse(this, showMessage,
							String.format(Intl.intl("The %s %s is yielded twice."), what, name));
				seen.add(name);
				// A yield of 0 passes; only negative yields are refused.
				if (((Double) yield).doubleValue() < 0)
					return EditorUtil.refuse(this, showMessage, Intl.intl("A yield can't be negative."));
				// Compared by name and only for the residues table, so a species that shares the
				// material's name is still allowed.
				if (d_material != null && name.equals(d_material.getName()) && table == d_residues)
					return EditorUtil.refuse(this, showMessage, Intl.intl("A material can't be its own residue."));
			}
			// Every row passed all checks; an empty table also passes.
			return true;
		}
	}
}
