/*
 * Loads one species into a three-tab panel (General, Properties, Advanced), checks the entries
 * against the species rules and writes them back. init fills every field from the species and from
 * its model's species list. It shows the weight panel only for a primitive species and the
 * composition table only for a lumped one, then clears the modified state. commit runs save as a
 * task of the model's task manager; preview calls save on the object it is given directly.
 * Optional properties go through OptProp, which keeps a loaded ramp until its field is edited. The
 * composition table keeps its own modified flag next to the panel's.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.variant.Variant;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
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
 * Edits a species (FDS's SPEC record) in the species manager: its
 * description and initial mass fraction; for a primitive species of the
 * user's, its weight (chemical formula or molecular weight) and the
 * properties FDS would otherwise take as its defaults (transport, thermal,
 * liquid and aerosol properties); for a lumped species, the species it is
 * made of and their mass or volume fractions; and custom parameters.
 * <p>
 * Rules checked before a species is saved: the initial mass fraction lies in
 * [0, 1] and the initial mass fractions of all species add up to 1 at most
 * (the background makes up the rest); a primitive species has a chemical
 * formula or a molecular weight above 0; a lumped species is made of one or
 * more species of the model, each once, none of them lumped, with fractions
 * in (0, 1] that add up to 1; the properties given are above 0, and
 * temperatures above absolute zero.
 */
public class ExSpecEditor extends guiPanel implements IEditor<ExSpec> {
	private static final long serialVersionUID = -1702733536093468205L;

	/**
	 * Absolute zero in degrees Celsius; isAboveAbsoluteZero converts each temperature to Celsius
	 * and requires it to be strictly above this, so -273.15 itself fails.
	 */
	private static final double ABSOLUTE_ZERO_C = -273.15;

	/** How close to 1 the fractions of a lumped species must add up. */
	private static final double SUM_TOLERANCE = 1e-6;

	/** A chemical formula: elements, each with its count, e.g. C3H8 or CH3OH. */
	private static final Pattern FORMULA = Pattern.compile("([A-Z][a-z]?\\d*(\\.\\d+)?)+");

	/**
	 * The dialog that owns this panel; invalid-entry messages are shown over it.
	 */
	private final guiDialog d_owner;
	/**
	 * The model that supplies the composition choices and the initial mass-fraction total. It is
	 * taken from the running application at construction and replaced by the loaded species'
	 * domain when that is a PyroMod. While it is null, those steps skip the model.
	 */
	private PyroMod d_mod;
	/**
	 * The species shown, or null when none is loaded; validateData passes everything past the
	 * field checks while it is null.
	 */
	private ExSpec d_loaded;

	private final guiTextField d_name = new guiTextField();
	private final guiLabel d_type = new guiLabel("");
	private final guiTextField d_fyi = new guiTextField();
	/**
	 * Starts at 0; init overwrites it with the value of each species loaded.
	 */
	private final guiDoubleField d_massFrac0 = new guiDoubleField(0);

	private final guiPanel d_weightPnl = new guiPanel();
	private final guiRadioButton d_formulaRB = new guiRadioButton(Intl.intl("Chemical Formula:"));
	private final guiTextField d_formula = new guiTextField();
	private final guiRadioButton d_mwRB = new guiRadioButton(Intl.intl("Molecular Weight:"));
	/**
	 * Molecular weight in g/mol, starting at 28; init leaves it unchanged for a species whose
	 * molecular weight is null.
	 */
	private final guiConstUnitDoubleField d_mw = new guiConstUnitDoubleField(Unit.valueOf("g/mol"), 28);

	private final guiPanel d_compPnl = new guiPanel();
	private final guiRadioButton d_massRB = new guiRadioButton(Intl.intl("Mass Fractions"));
	private final guiRadioButton d_volumeRB = new guiRadioButton(Intl.intl("Volume Fractions"));
	/**
	 * Rows of species name and fraction. Column 1 reports Double, so JTable edits it with a number
	 * editor; that editor refuses text that is not a number, which validateData reports.
	 */
	private final DefaultTableModel d_compModel = new DefaultTableModel(
			new Object[] { Intl.intl("Species"), Intl.intl("Fraction") }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 1 ? Double.class : String.class;
		}
	};
	private final JTable d_compTable = new JTable(d_compModel);
	/**
	 * Editor of the species column: a drop-down of the model's primitive and predefined species
	 * other than the loaded one, refilled by each init.
	 */
	private final JComboBox<String> d_compSpecies = new JComboBox<String>();
	/** Whether the composition was edited since the species was loaded. */
	private boolean d_compModified;

	/**
	 * For each optional property, the third argument is only the field's starting value; load
	 * replaces it when a constant is loaded.
	 */
	private final OptProp d_diffusivity = new OptProp(Intl.intl("Diffusivity:"), Unit.valueOf("m^2/s"), 1e-5);
	private final OptProp d_viscosity = new OptProp(Intl.intl("Viscosity:"), Unit.valueOf("kg/(m*s)"), 1.8e-5);
	private final OptProp d_specHeat = new OptProp(Intl.intl("Specific Heat:"), Unit.valueOf("kJ/(kg*K)"), 1);
	/**
	 * The Lennard-Jones values have no unit, so init wraps them as unitless constants, and save
	 * passes them as plain numbers together with their set flags.
	 */
	private final OptProp d_sigmaLJ = new OptProp(Intl.intl("Lennard-Jones Length (\u00c5):"), Unit.ONE, 3.5);
	private final OptProp d_epsilonKLJ = new OptProp(Intl.intl("Lennard-Jones Energy (K):"), Unit.ONE, 100);
	/**
	 * Temperatures are entered in Celsius and checked against ABSOLUTE_ZERO_C.
	 */
	private final OptProp d_refTemp = new OptProp(Intl.intl("Reference Temperature:"), SI.CELSIUS, 25);
	private final OptProp d_refEnthalpy = new OptProp(Intl.intl("Reference Enthalpy:"), Unit.valueOf("kJ/kg"), 0);
	private final OptProp d_eoFormation = new OptProp(Intl.intl("Enthalpy of Formation:"), Unit.valueOf("kJ/mol"), 0);
	private final guiTextField d_radcal = new guiTextField();

	private final OptProp d_densityLiquid = new OptProp(Intl.intl("Liquid Density:"), Unit.valueOf("kg/m^3"), 1000);
	private final OptProp d_specHeatLiquid = new OptProp(Intl.intl("Liquid Specific Heat:"), Unit.valueOf("kJ/(kg*K)"), 4.2);
	private final OptProp d_vapTemp = new OptProp(Intl.intl("Vaporization Temperature:"), SI.CELSIUS, 100);
	private final OptProp d_meltTemp = new OptProp(Intl.intl("Melting Temperature:"), SI.CELSIUS, 0);
	private final OptProp d_hoVap = new OptProp(Intl.intl("Heat of Vaporization:"), Unit.valueOf("kJ/kg"), 2260);
	private final OptProp d_hvRefTemp = new OptProp(Intl.intl("Heat of Vaporization Reference Temperature:"), SI.CELSIUS, 100);

	/**
	 * Its state is passed on to the three solid-property check boxes by the link made after the
	 * Aerosol rows.
	 */
	private final guiCheckBox d_aerosol = new guiCheckBox(Intl.intl("Aerosol (May Deposit)"));
	private final OptProp d_densitySolid = new OptProp(Intl.intl("Solid Density:"), Unit.valueOf("kg/m^3"), 1800);
	private final OptProp d_condSolid = new OptProp(Intl.intl("Solid Conductivity:"), Unit.valueOf("W/(m*K)"), 0.26);
	private final OptProp d_meanDiameter = new OptProp(Intl.intl("Mean Diameter:"), SI.METER, 1e-6);

	private final JTabbedPane d_tabs = new JTabbedPane();
	private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);

	public ExSpecEditor(guiDialog owner) {
		super(new BorderLayout());
		d_owner = owner;
		// getApp may return null, leaving d_mod null until a species whose domain is a PyroMod is
		// loaded.
		d_mod = EltaBex.getApp() == null ? null : EltaBex.getApp().getMediator();
		d_name.setEditable(false);

		// The weight buttons share one group, and each passes its state on to its own field.
		guiUtil.group(new AbstractButton[] { d_formulaRB, d_mwRB });
		LinkStatus.link(d_formulaRB, d_formula);
		LinkStatus.link(d_mwRB, d_mw);
		guiUtil.group(new AbstractButton[] { d_massRB, d_volumeRB });

		GridBagHelper gbh = new GridBagHelper(d_weightPnl);
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Weight")));
		gbh.addIdentRow(d_formulaRB, d_formula, 0, 1.0);
		gbh.addIdentRow(d_mwRB, d_mw, new guiLabel("g/mol"));
		gbh.finalizeRows();

		// Composition names are picked from d_compSpecies, not typed.
		d_compTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(d_compSpecies));
		d_compTable.setPreferredScrollableViewportSize(new Dimension(250, 120));
		// Every change to the rows, including those made by init and by save's caller, sets this
		// flag; init clears it at the end through setModified(false), and save clears it directly.
		d_compModel.addTableModelListener(e -> d_compModified = true);
		JButton addRow = new JButton(Intl.intl("Add Row"));
		// A new row has no species and a fraction of 0, so checkComposition rejects it until both
		// are filled in.
		addRow.addActionListener(e -> d_compModel.addRow(new Object[] { null, Double.valueOf(0) }));
		JButton removeRow = new JButton(Intl.intl("Remove Row"));
		removeRow.addActionListener(e -> {
			int row = d_compTable.getSelectedRow();
			// The selected row is read first. The open edit is then cancelled, so the editor's
			// value is not written into the row that takes the removed row's place.
			if (d_compTable.isEditing())
				d_compTable.getCellEditor().cancelCellEditing();
			if (row >= 0)
				d_compModel.removeRow(row);
		});
		JPanel rowButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rowButtons.add(addRow);
		rowButtons.add(removeRow);
		gbh = new GridBagHelper(d_compPnl);
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Composition")));
		gbh.addIdentRow(d_massRB, d_volumeRB, 0);
		gbh.addIdentRow(new JScrollPane(d_compTable), 0, 1.0);
		gbh.addIdentRow(rowButtons, 0);
		gbh.finalizeRows();

		guiPanel general = new guiPanel();
		gbh = new GridBagHelper(general, true);
		gbh.addRow(Intl.intl("Species ID:"), d_name, 0, 1.0);
		gbh.addRow(Intl.intl("Species Type:"), d_type, 0);
		gbh.addRow(Intl.intl("Description:"), d_fyi, 0, 1.0);
		gbh.addRow(Intl.intl("Initial Mass Fraction:"), d_massFrac0, 0, 1.0);
		gbh.addRow(d_weightPnl, 0, 1.0);
		gbh.addRow(d_compPnl, 0, 1.0);
		gbh.finalizeRows();

		guiPanel props = new guiPanel();
		gbh = new GridBagHelper(props, true);
		for (OptProp p : new OptProp[] { d_diffusivity, d_viscosity, d_specHeat, d_sigmaLJ, d_epsilonKLJ, d_refTemp,
				d_refEnthalpy, d_eoFormation })
			p.addTo(gbh);
		gbh.addRow(Intl.intl("RadCal Surrogate (RADCAL_ID):"), d_radcal, 0, 1.0);
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Liquid")));
		gbh.indent();
		for (OptProp p : new OptProp[] { d_densityLiquid, d_specHeatLiquid, d_vapTemp, d_meltTemp, d_hoVap,
				d_hvRefTemp })
			p.addTo(gbh);
		gbh.unindent();
		gbh.addFilledRow(new TitleSeparator(Intl.intl("Aerosol")));
		gbh.addIdentRow(d_aerosol, 0);
		gbh.indent();
		for (OptProp p : new OptProp[] { d_densitySolid, d_condSolid, d_meanDiameter })
			p.addTo(gbh);
		gbh.finalizeRows();
		// each check box passes the state on to its field
		LinkStatus.link(d_aerosol, d_densitySolid.d_cb, d_condSolid.d_cb, d_meanDiameter.d_cb);

		// Tab order matters: init enables index 1 (Properties) only for a primitive species.
		d_tabs.addTab(Intl.intl("General"), general);
		d_tabs.addTab(Intl.intl("Properties"), new JScrollPane(props));
		d_tabs.addTab(Intl.intl("Advanced"), d_customPnl);
		add(d_tabs, BorderLayout.CENTER);

		// Starts with no species: the panel is disabled and the weight and composition parts are
		// hidden.
		init(null);
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public boolean isModified() {
		// Composition edits are tracked by their own flag, so either kind of edit counts as a
		// change.
		return d_compModified || super.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		super.setModified(modified);
		d_compModified = modified;
	}

	@Override
	public void init(ExSpec x) {
		d_loaded = x;
		setEnabled(x != null);
		// With no species, only the ID, type, composition rows and custom parameters are cleared;
		// the other fields keep their last values while the panel is disabled.
		if (x == null) {
			d_name.setText("");
			d_type.setText("");
			d_weightPnl.setVisible(false);
			d_compPnl.setVisible(false);
			d_compModel.setRowCount(0);
			d_customPnl.clear();
			setModified(false);
			return;
		}
		// A species' own model replaces the one from the application, so the component choices and
		// mass-fraction total come from the model the species belongs to.
		if (x.getDomain() instanceof PyroMod)
			d_mod = (PyroMod) x.getDomain();

		int type = x.getType();
		boolean primitive = type == ExSpec.TYPE_PRIMITIVE;
		boolean lumped = type == ExSpec.TYPE_MASS_MIXTURE || type == ExSpec.TYPE_VOLUME_MIXTURE;
		d_name.setText(x.getName());
		// Any type other than primitive, the two lumped types and TYPE_IMPLICIT shows as
		// Predefined.
		d_type.setText(primitive ? Intl.intl("Primitive") : lumped ? Intl.intl("Lumped")
				: type == ExSpec.TYPE_IMPLICIT ? Intl.intl("Defined by FDS") : Intl.intl("Predefined"));
		d_fyi.setText(x.getFYI());
		d_massFrac0.setValue(x.getMassFrac0());

		d_weightPnl.setVisible(primitive);
		// Any weight type other than WT_MW selects the formula button, so exactly one button is
		// selected after loading.
		d_formulaRB.setSelected(x.getWtType() != ExSpec.WT_MW);
		d_mwRB.setSelected(x.getWtType() == ExSpec.WT_MW);
		d_formula.setText(x.getChemFormula());
		if (x.getMolecularWeight() != null)
			d_mw.setValue(x.getMolecularWeight());

		d_compPnl.setVisible(lumped);
		// Mass fractions unless the species is a volume mixture; for a species that is not lumped
		// the panel is hidden anyway.
		d_massRB.setSelected(type != ExSpec.TYPE_VOLUME_MIXTURE);
		d_volumeRB.setSelected(type == ExSpec.TYPE_VOLUME_MIXTURE);
		// An edit left open from the previous species is cancelled before the rows and choices are
		// replaced.
		if (d_compTable.isEditing())
			d_compTable.getCellEditor().cancelCellEditing();
		// The choices are the model's species, sorted by Util.sort, that are primitive or
		// predefined and are not the loaded one. For example, with A primitive, B lumped and C
		// loaded, only A is offered.
		List<String> names = new ArrayList<String>();
		if (d_mod != null)
			for (ExSpec c : Util.<ExSpec> sort(d_mod.getExSpecList()))
				if (c != x && isComponent(c))
					names.add(c.getName());
		d_compSpecies.removeAllItems();
		for (String name : names)
			d_compSpecies.addItem(name);
		d_compModel.setRowCount(0);
		// Rows follow the composition map's iteration order.
		for (Map.Entry<ExSpec, Double> e : x.getComposition().entrySet())
			d_compModel.addRow(new Object[] { e.getKey().getName(), e.getValue() });

		ExSpec.PrimitiveParams pp = x.getPrimParams();
		d_diffusivity.load(pp.getDiffusivity());
		d_viscosity.load(pp.getViscosity());
		d_specHeat.load(pp.getSpecHeat());
		// Unset Lennard-Jones values and an unset reference temperature load as null, which
		// unchecks their boxes; set values are wrapped as constants.
		d_sigmaLJ.load(pp.isSigmaLJSet() ? Variant.constant(pp.getSigmaLJ(), Unit.ONE) : null);
		d_epsilonKLJ.load(pp.isEpsilonKLJSet() ? Variant.constant(pp.getEpsilonKLJ(), Unit.ONE) : null);
		d_refTemp.load(pp.isRefTempSet() ? Variant.constant(pp.getRefTemp()) : null);
		d_refEnthalpy.load(pp.getRefEnthalpy());
		d_eoFormation.load(pp.getEoFormation());
		d_radcal.setText(pp.getRadCalSurrogate());
		d_densityLiquid.load(pp.getDensityLiquid());
		d_specHeatLiquid.load(pp.getSpecHeatLiquid());
		d_vapTemp.load(pp.getVapTemp());
		d_meltTemp.load(pp.getMeltTemp());
		d_hoVap.load(pp.getHoVaporization());
		d_hvRefTemp.load(pp.getHVRefTemp());
		d_aerosol.setSelected(pp.isAerosol());
		// Solid properties are stored as plain values, so null means not given; a value is wrapped
		// as a constant.
		d_densitySolid.load(pp.getDensitySolid() == null ? null : Variant.constant(pp.getDensitySolid()));
		d_condSolid.load(pp.getConductivitySolid() == null ? null : Variant.constant(pp.getConductivitySolid()));
		d_meanDiameter.load(pp.getMeanDiameter() == null ? null : Variant.constant(pp.getMeanDiameter()));
		// A species that is not primitive disables the Properties tab; if that tab was showing,
		// the view moves to General.
		d_tabs.setEnabledAt(1, primitive);
		if (!primitive && d_tabs.getSelectedIndex() == 1)
			d_tabs.setSelectedIndex(0);

		// The Advanced tab edits this one species' custom parameters together with its force-write
		// flag.
		d_customPnl.load(Collections.singletonList(x),
				new CustomFDSPanel.AdvPropWrapper<Boolean>(Boolean.valueOf(x.isForceWrite()), CustomFDSPanel.FORCE_WRITE));
		// Loading fires change events on the fields and the table, so resetting here makes a
		// freshly loaded species read as unmodified.
		setModified(false);
	}

	/** Whether a species may be part of a lumped species: a primitive one (FDS's or the user's). */
	private static boolean isComponent(ExSpec x) {
		return x.getType() == ExSpec.TYPE_PREDEFINED || x.getType() == ExSpec.TYPE_PRIMITIVE;
	}

	/**
	 * Checks the fields, then the rules of a species (see the class comment);
	 * a problem is shown when showMessage is set.
	 */
	@Override
	public boolean validateData(boolean showMessage, boolean store) {
		// An open cell edit is finished first, so its value is in the table before the rows are
		// checked.
		if (d_compTable.isEditing() && !d_compTable.getCellEditor().stopCellEditing())
			return invalid(showMessage, d_compTable, Intl.intl("Enter a number as the fraction."));
		if (!super.validateData(showMessage, store))
			return false;
		if (d_loaded == null)
			return true;

		double massFrac0 = d_massFrac0.getValue();
		// Written as a negated range test so that NaN fails too.
		if (!(massFrac0 >= 0 && massFrac0 <= 1))
			return invalid(showMessage, d_massFrac0, Intl.intl("The initial mass fraction must lie between 0 and 1."));
		// The entered value is added to each other species' stored initial mass fraction from the
		// flattened list. For example, 0.3 entered with others at 0.5 and 0.25 gives 1.05, which
		// exceeds 1 + 1e-6 and is rejected.
		double total = massFrac0;
		if (d_mod != null)
			for (ExSpec x : d_mod.getExSpecList().flatten())
				if (x != d_loaded)
					total += x.getMassFrac0();
		if (total > 1 + SUM_TOLERANCE)
			return invalid(showMessage, d_massFrac0, String.format(Intl.intl(
					"The initial mass fractions of the species add up to %s.\nThey may add up to 1 at most."),
					Double.toString(total)));

		int type = d_loaded.getType();
		if (type == ExSpec.TYPE_PRIMITIVE) {
			// The formula is trimmed before matching, as save trims it before storing. C3H8
			// matches as C3 and H8; c3h8 fails because each element must begin with a capital.
			if (d_formulaRB.isSelected() && !FORMULA.matcher(d_formula.getText().trim()).matches())
				return invalid(showMessage, d_formula,
						Intl.intl("Enter the chemical formula of the species (e.g. C3H8)."));
			// Negated comparison so that NaN fails as well as 0 or less.
			if (d_mwRB.isSelected() && !(d_mw.getValue().getValueNoUnit() > 0))
				return invalid(showMessage, d_mw, Intl.intl("The molecular weight must be above 0."));
			if (!d_formulaRB.isSelected() && !d_mwRB.isSelected())
				return invalid(showMessage, d_formulaRB,
						Intl.intl("Give the chemical formula or the molecular weight of the species."));
			// Only these properties must be above 0; the reference enthalpy and the enthalpy of
			// formation may take any value.
			for (OptProp p : new OptProp[] { d_diffusivity, d_viscosity, d_specHeat, d_sigmaLJ, d_epsilonKLJ,
					d_densityLiquid, d_specHeatLiquid, d_hoVap })
				if (!p.isPositive())
					return invalid(showMessage, p.d_fld, String.format(Intl.intl("%s must be above 0."), p.name()));
			// Solid properties are checked only while the aerosol box is checked.
			if (d_aerosol.isSelected())
				for (OptProp p : new OptProp[] { d_densitySolid, d_condSolid, d_meanDiameter })
					if (!p.isPositive())
						return invalid(showMessage, p.d_fld, String.format(Intl.intl("%s must be above 0."), p.name()));
			for (OptProp p : new OptProp[] { d_refTemp, d_vapTemp, d_meltTemp, d_hvRefTemp })
				if (!p.isAboveAbsoluteZero())
					return invalid(showMessage, p.d_fld, Intl.intl("Temperatures must lie above absolute zero."));
		} else if (type == ExSpec.TYPE_MASS_MIXTURE || type == ExSpec.TYPE_VOLUME_MIXTURE) {
			// A lumped species is judged on its composition alone; its Properties tab is disabled.
			return checkComposition(showMessage);
		}
		// Other types pass once the initial mass fraction is checked.
		return true;
	}

	private boolean checkComposition(boolean showMessage) {
		int rows = d_compModel.getRowCount();
		if (rows == 0)
			return invalid(showMessage, d_compTable, Intl.intl("A lumped species must be made of at least one species."));
		List<String> seen = new ArrayList<String>();
		double sum = 0;
		for (int i = 0; i < rows; i++) {
			Object name = d_compModel.getValueAt(i, 0);
			Object frac = d_compModel.getValueAt(i, 1);
			// A missing name or a missing model means no species can be found, and the row is
			// reported as unchosen.
			ExSpec c = name == null || d_mod == null ? null
					: d_mod.getExSpecList().find(name.toString(), ExSpec.class, true);
			if (c == null)
				return invalid(showMessage, d_compTable,
						String.format(Intl.intl("Row %d: choose a species of the model."), i + 1));
			// Rejects the species being edited and any lumped species; the drop-down excludes
			// these, but the stored rows may still hold them.
			if (c == d_loaded || !isComponent(c))
				return invalid(showMessage, d_compTable, String.format(
						Intl.intl("Row %d: a lumped species can only be made of primitive species."), i + 1));
			// Duplicates are caught by name, in row order, so the second occurrence is the one
			// reported.
			if (seen.contains(c.getName()))
				return invalid(showMessage, d_compTable,
						String.format(Intl.intl("%s is listed more than once."), c.getName()));
			seen.add(c.getName());
			// A value that is not a Number, such as an empty cell, becomes NaN and fails the range
			// test.
			double f = frac instanceof Number ? ((Number) frac).doubleValue() : Double.NaN;
			if (!(f > 0 && f <= 1))
				return invalid(showMessage, d_compTable,
						String.format(Intl.intl("Row %d: the fraction must lie above 0 and at most 1."), i + 1));
			sum += f;
		}
		// Fractions 0.5, 0.3 and 0.2 sum to 1 within 1e-6 and pass; 0.5 and 0.4 sum to 0.9 and
		// fail.
		if (Math.abs(sum - 1) > SUM_TOLERANCE)
			return invalid(showMessage, d_compTable, String.format(
					Intl.intl("The fractions add up to %s.\nThe fractions of a lumped species must add up to 1."),
					Double.toString(sum)));
		return true;
	}

	/**
	 * Always returns false, so callers can return its result directly; focus moves to the field
	 * only when the message is shown.
	 */
	private boolean invalid(boolean showMessage, JComponent field, String message) {
		if (showMessage) {
			guiDialog.showInvalidEntryMessage(d_owner, message);
			field.requestFocusInWindow();
		}
		return false;
	}

	@Override
	public ExSpec preview(ExSpec x) {
		// Writes into the given object directly, outside the task manager.
		save(x);
		return x;
	}

	/** Saves the edits into the species through the model's task manager. */
	@Override
	public ExSpec commit(final ExSpec x) {
		// The writes happen inside the task, so the task manager performs them under the Edit
		// Species label; without a model they run at once.
		AOneTimeTask task = new AOneTimeTask() {
			@Override
			public void run() {
				save(x);
			}
		};
		if (d_mod != null)
			d_mod.getTaskManager().exec(task, Intl.intl("Edit Species"));
		else
			task.run();
		setModified(false);
		return x;
	}

	private void save(ExSpec x) {
		// Updates are paused around the setters, and resumed in finally so that a failing setter
		// does not leave them paused.
		if (d_mod != null)
			d_mod.pauseUpdates();
		try {
			x.setFYI(d_fyi.getText());
			x.setMassFrac0(d_massFrac0.getValue());
			int type = x.getType();
			if (type == ExSpec.TYPE_PRIMITIVE) {
				// Only the selected kind of weight is written; the other stays as it was on the
				// species.
				if (d_formulaRB.isSelected())
					x.setChemFormula(d_formula.getText().trim());
				else if (d_mwRB.isSelected())
					x.setMolecularWeight(d_mw.getValue());

				// Properties are edited on a clone and set back as a whole by setPrimParams.
				ExSpec.PrimitiveParams pp = x.getPrimParams().clone();
				pp.setDiffusivity(d_diffusivity.variant());
				pp.setViscosity(d_viscosity.variant());
				pp.setSpecHeat(d_specHeat.variant());
				pp.setSigmaLJ(d_sigmaLJ.number(), d_sigmaLJ.isSet());
				pp.setEpsilonKLJ(d_epsilonKLJ.number(), d_epsilonKLJ.isSet());
				pp.setRefTemp(d_refTemp.value(), d_refTemp.isSet());
				pp.setRefEnthalpy(d_refEnthalpy.value());
				pp.setEoFormation(d_eoFormation.value());
				pp.setRadCalSurrogate(d_radcal.getText());
				pp.setDensityLiquid(d_densityLiquid.value());
				pp.setSpecHeatLiquid(d_specHeatLiquid.variant());
				pp.setVapTemp(d_vapTemp.value());
				pp.setMeltingTemp(d_meltTemp.value());
				pp.setHoVaporization(d_hoVap.value());
				pp.setHVRefTemp(d_hvRefTemp.value());
				pp.setAerosol(d_aerosol.isSelected(), d_densitySolid.value(), d_condSolid.value(),
						d_meanDiameter.value());
				x.setPrimParams(pp);
			} else if (type == ExSpec.TYPE_MASS_MIXTURE || type == ExSpec.TYPE_VOLUME_MIXTURE) {
				// Rows are read without checks, so this relies on checkComposition having passed:
				// each name is found in the model and each fraction is a Number. The LinkedHashMap
				// keeps row order, and the selected button decides between the mass and volume
				// types.
				Map<ExSpec, Double> comp = new LinkedHashMap<ExSpec, Double>();
				for (int i = 0; i < d_compModel.getRowCount(); i++) {
					ExSpec c = d_mod.getExSpecList().find(d_compModel.getValueAt(i, 0).toString(), ExSpec.class, true);
					comp.put(c, ((Number) d_compModel.getValueAt(i, 1)).doubleValue());
				}
				x.setComposition(d_volumeRB.isSelected() ? ExSpec.TYPE_VOLUME_MIXTURE : ExSpec.TYPE_MASS_MIXTURE, comp);
			}
			d_customPnl.save(Collections.singletonList(x));
		} finally {
			if (d_mod != null)
				d_mod.resumeUpdates();
		}
		d_compModified = false;
	}

	/**
	 * A property that is FDS's unless given: a check box and the value, a
	 * constant. A property given as a ramp is kept as it is unless its value
	 * is edited.
	 */
	private static final class OptProp {
		/**
		 * Package-visible so that validateData can focus the field and the aerosol box can be
		 * linked to the check boxes.
		 */
		final guiCheckBox d_cb;
		final guiConstUnitDoubleField d_fld;
		private final Unit d_unit;
		/**
		 * The value last loaded, kept so that a ramp can be written back unchanged.
		 */
		private Variant d_loaded;

		OptProp(String name, Unit unit, double defaultValue) {
			d_cb = new guiCheckBox(name);
			d_unit = unit;
			d_fld = new guiConstUnitDoubleField(unit, defaultValue);
			LinkStatus.link(d_cb, d_fld);
		}

		void addTo(GridBagHelper gbh) {
			// Unitless properties get an empty unit label.
			gbh.addRow(d_cb, d_fld, new guiLabel(d_unit == Unit.ONE ? "" : d_unit.toString()));
		}

		String name() {
			String text = d_cb.getText();
			// Label text without its trailing colon, for messages; Viscosity: gives Viscosity.
			return text.endsWith(":") ? text.substring(0, text.length() - 1) : text;
		}

		void load(Variant v) {
			d_loaded = v;
			// Checked only for a loaded value that is not the default. A constant fills the field;
			// a ramp leaves the field at its last value and sets a tooltip instead.
			d_cb.setSelected(v != null && !v.isDefault());
			if (v != null && v.isConstant())
				d_fld.setValue((UnitDouble) v.val);
			d_fld.setToolTipText(v != null && v.isRamp() ? Intl.intl("Given as a ramp; a value entered replaces it.")
					: null);
		}

		boolean isSet() {
			return d_cb.isSelected();
		}

		/** Whether the property is FDS's or its value above 0. */
		boolean isPositive() {
			return !isSet() || keepsRamp() || d_fld.getValue().getValueNoUnit() > 0;
		}

		boolean isAboveAbsoluteZero() {
			return !isSet() || keepsRamp() || d_fld.getValue().getValue(SI.CELSIUS) > ABSOLUTE_ZERO_C;
		}

		private boolean keepsRamp() {
			// A loaded ramp is kept only while the field is unmodified; a typed value replaces it
			// with a constant.
			return d_loaded != null && d_loaded.isRamp() && !d_fld.isModified();
		}

		/** The property: null for FDS's; the ramp loaded unless a value was entered. */
		Variant variant() {
			if (!isSet())
				return null;
			return keepsRamp() ? d_loaded : Variant.constant(d_fld.getValue());
		}

		/** The constant given; null for FDS's. */
		UnitDouble value() {
			// Ignores a loaded ramp and returns the field's constant; only variant() keeps ramps.
			return isSet() ? d_fld.getValue() : null;
		}

		double number() {
			// The field's value as a plain number, read even when unchecked; the setters pair it
			// with isSet().
			return d_fld.getValue().getValue(Unit.ONE);
		}
	}
}
