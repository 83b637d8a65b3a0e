/*
 * Provides one HVAC property editor that swaps among four sub-editors (aircoil, fan, filter, leak)
 * in a CardLayout according to the runtime class of the object passed to init. init shows the
 * matching card, records it as the current editor and has it fill its fields from the object;
 * preview and commit then go to that same sub-editor, so init must run before either. Each
 * sub-editor reads the object's getters and named properties in init and writes them back in save.
 * preview validates and saves straight into the object, while commit runs save inside an
 * AOneTimeTask handed to a task manager under a localized label.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.AOneTimeTask;

/**
 * Acts as a single IEditor for any IHvacObject by delegating to whichever card-specific editor the
 * last non-null init selected.
 */
public class HvacEditor extends guiPanel implements IEditor<IHvacObject> {

	private static final long serialVersionUID = -6076515160878952939L;
	
	/**
	 * One sub-editor per object kind; each is built once in the constructor and reused for every
	 * object of that kind.
	 */
	private IEditor<IHvacObject> d_aircoilEditor;
	private IEditor<IHvacObject> d_fanEditor;
	private IEditor<IHvacObject> d_filterEditor;
	private IEditor<IHvacObject> d_leakEditor;
	
	/**
	 * Target of preview and commit; starts as the fan editor and is replaced by each init with a
	 * non-null object.
	 */
	private IEditor<IHvacObject> d_currentEditor;
	
	public HvacEditor(final PyroMod domain, UnitSystem us)
	{
		d_aircoilEditor = new AircoilEditor(domain, us);
		d_fanEditor = new FanEditor(domain, us);
		d_filterEditor = new FilterEditor(domain, us);
		d_leakEditor = new LeakEditor(domain);
		d_currentEditor = d_fanEditor;
		setLayout(new CardLayout());
		// These card names must match the strings init passes to CardLayout.show, which does
		// nothing for an unknown name and would leave the previous card on screen.
		add(d_aircoilEditor.getEditorPanel(), "AIRCOIL");
		add(d_fanEditor.getEditorPanel(), "FAN");
		add(d_filterEditor.getEditorPanel(), "FILTER");
		add(d_leakEditor.getEditorPanel(), "LEAK");	
		// Cards were added aircoil first, so the layout starts on AIRCOIL; one next() moves it to
		// FAN, matching d_currentEditor as set above.
		CardLayout cl = (CardLayout)this.getLayout();
		cl.next(this);
		// The editor starts unmodified and with every card disabled until init receives a non-null
		// object.
		this.setModified(false);
		this.setEnabled(false);
	}
	
	/**
	 * Only the four card panels are switched; super.setEnabled is not called, so this container's
	 * own enabled flag stays as it was.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		d_aircoilEditor.getEditorPanel().setEnabled(enable);
		d_fanEditor.getEditorPanel().setEnabled(enable);
		d_filterEditor.getEditorPanel().setEnabled(enable);
		d_leakEditor.getEditorPanel().setEnabled(enable);
	}

	/**
	 * A null object only disables the cards and returns, leaving the current editor, the visible
	 * card and the field contents as they were.
	 */
	public void init(IHvacObject dataObj) {
		setEnabled((dataObj != null) ? true : false);
		if (dataObj == null) {
			return;
		}
		// Cleared so that the chain below alone decides the editor for this object.
		d_currentEditor = null;
		CardLayout cl = (CardLayout)this.getLayout();
		if (dataObj instanceof HvacAircoil) {
			d_currentEditor = d_aircoilEditor;
			cl.show(this, "AIRCOIL");
		} else if (dataObj instanceof HvacFan) {
			d_currentEditor = d_fanEditor;
			cl.show(this, "FAN");
		} else if (dataObj instanceof HvacFilter) {
			d_currentEditor = d_filterEditor;
			cl.show(this, "FILTER");
		} else if (dataObj instanceof HvacLeak) {
			d_currentEditor = d_leakEditor;
			cl.show(this, "LEAK");
		} else {
			// With assertions enabled, a type outside the four handled classes stops here with an
			// AssertionError.
			assert(false);
		}
		d_currentEditor.init(dataObj);
		// Cleared after the sub-editor has filled its fields, so a freshly loaded object counts as
		// unmodified.
		this.setModified(false);
	}

	/**
	 * Goes to the editor picked by the last init; AHvacEditor.preview returns null when validation
	 * fails, otherwise the same object after it has been written.
	 */
	public IHvacObject preview(IHvacObject dataObj) {
		return d_currentEditor.preview(dataObj);
	}
	
	/**
	 * The sub-editor clears its own modified flag, and this clears the container's flag as well.
	 */
	public IHvacObject commit(IHvacObject dataObj) {
		IHvacObject hvacObj = (IHvacObject)d_currentEditor.commit(dataObj);
		this.setModified(false);
		return hvacObj;
	}

	public guiPanel getEditorPanel() {
		return this;
	}
	
	/**
	 * Edits an HvacFilter: a flow loss model (Linear with clean loss and loss values, or Custom
	 * with a loss function) and a species filtration table.
	 */
	private static class FilterEditor extends AHvacEditor {

		private static final long serialVersionUID = 1946930149280272514L;
		
		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		/**
		 * Both loss-model buttons are mutually exclusive; init selects one from opt_loss_ramp and
		 * save writes opt_loss_ramp from whichever is selected.
		 */
		private final guiRadioButton d_lossRB;
		private final guiRadioButton d_rampRB;
		private final ValueField<UnitDouble> d_cleanLoss;
		private final ValueField<UnitDouble> d_loss;
		private guiTableEditor d_tableEditor;
		private guiTable d_table;
		private final VariantEditor d_ramp;
		private final CustomFDSPanel d_customPnl;
		private PyroMod d_domain;
		
		public FilterEditor(final PyroMod domain, UnitSystem us) {
			d_domain = domain;
			d_customPnl = new CustomFDSPanel(7);
			
			// Three rows: id, description, then the tab pane, which is the only row allowed to
			// grow.
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));
			JTabbedPane tabs = new JTabbedPane();
			guiPanel propPanel = new guiPanel();
			propPanel.setLayout(new MigLayout("insets 12", "", "[]5[]5[]5[]5[]10[]10[]"));
			tabs.addTab(Intl.intl("Properties"), propPanel);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			guiLabel lblId = new guiLabel(Intl.intl("Filter Id: "));
			guiLabel lblDesc = new guiLabel(Intl.intl("Description: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			this.add(lblId, "growx 0");
			this.add(d_idTF, "shrink 0, growx, span");
			this.add(lblDesc, "grow 0");
			this.add(d_fyi, "shrink 0, growx, span");
			this.add(tabs, "span, growx, growy");
			
			d_lossRB = new guiRadioButton(Intl.intl("Linear"));
			d_rampRB = new guiRadioButton(Intl.intl("Custom"));
			// The group object is not stored, but the two buttons stay linked through it. save
			// tests each button on its own, so with neither selected no loss model is written.
			new guiButtonGroup(d_lossRB, d_rampRB);
			guiPanel lossPanel = new guiPanel();
			lossPanel.setLayout(new MigLayout("insets 0 8 0 0"));
			guiLabel lblCleanLoss = new guiLabel(Intl.intl("Clean Loss: "));
			guiLabel lblLoss = new guiLabel(Intl.intl("Loss: "));
			d_cleanLoss = ValueFields.udFld(UnitSystem.getSource(28));
			d_loss = ValueFields.udFld(UnitSystem.getSource(28));
			
			// Column 0 holds a species name as a String; columns 1 to 3 hold UnitDouble values,
			// and each row lines up with one entry of the filter's parallel lists.
			String[] columnNames = { Intl.intl("Species"), Intl.intl("Efficiency"), Intl.intl("Initial Loading"), Intl.intl("Loading Multiplier") };
			d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(columnNames, String.class, UnitDouble.class, UnitDouble.class, UnitDouble.class), 0);
			d_table = d_tableEditor.getTable();
			// Initial loading is edited in the mass unit of the application's current unit system;
			// efficiency and loading multiplier are unitless. Both come from EltaBex.getApp(), not
			// from the us argument.
			guiTable.UnitDoubleEditor ude = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getMass());
			guiTable.UnitDoubleEditor uudl = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getUnitlessUnit());
			d_table.getColumnModel().getColumn(1).setCellEditor(uudl);
			d_table.getColumnModel().getColumn(2).setCellEditor(ude);
			d_table.getColumnModel().getColumn(3).setCellEditor(uudl);
			d_table.setNullValuesAllowed(false);
			d_table.autoSizeColumns(120);
			// The species drop-down is filled once here from the domain's species list, and init
			// does not refill it.
			TableColumn col = d_table.getColumnModel().getColumn(0);
			guiComboBox cb = new guiComboBox();
			for (ExSpec spec : d_domain.getExSpecList().getMembers(ExSpec.class)) {
				cb.addItem(spec.getName());
			}
			col.setCellEditor(new DefaultCellEditor(cb));
			
			lossPanel.add(lblCleanLoss);
			lossPanel.add(d_cleanLoss, "wrap");
			lossPanel.add(lblLoss);
			lossPanel.add(d_loss, "wrap");
			
			// Ties the Linear button to the panel holding the clean-loss and loss fields.
			LinkStatus.link(d_lossRB, lossPanel);
			
			guiPanel rampPanel = new guiPanel();
			rampPanel.setLayout(new MigLayout("insets 0 8 0 0"));
			
			// Custom loss is edited through this VariantEditor; only its label and editor are
			// placed in rampPanel.
			d_ramp = new VariantEditor(Intl.intl("Loss"), Intl.intl("Pressure Drop"), HvacFilter.FUNC_PROF, false);
			rampPanel.add(d_ramp.getLabel());
			rampPanel.add(d_ramp.getEditor(), "wrap");

			LinkStatus.link(d_rampRB, rampPanel);
			
			// The two sections (Flow Loss Model, Species Filtration) each begin with a label and a
			// separator sharing one row.
			propPanel.add(new guiLabel(Intl.intl("Flow Loss Model")), "split 2, span");
			propPanel.add(new JSeparator(), "wrap, growx");
			propPanel.add(d_lossRB, "wrap");
			propPanel.add(lossPanel, "gapleft 10, wrap");
			propPanel.add(d_rampRB, "wrap");
			propPanel.add(rampPanel, "gapleft 10, wrap");
			propPanel.add(new guiLabel(Intl.intl("Species Filtration")), "split 2, span");
			propPanel.add(new JSeparator(), "wrap, growx");
			propPanel.add(d_tableEditor, "gapleft 10");
		}
		
		/**
		 * A null object is ignored, so every field keeps what the previous filter put there.
		 */
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacFilter hvacObj = (HvacFilter)dataObj;
				d_idTF.setText(hvacObj.getName());
				d_fyi.setText(hvacObj.getDesc());
				d_ramp.init(hvacObj.getCustomLoss(), true);
				d_cleanLoss.setValue((UnitDouble)dataObj.getProp("CLEAN_LOSS"));
				// LOSS is a list, but only its first element is shown. An empty list shows 0 with
				// Unit.ONE. For LOSS = [a, b] the field shows a, and a Linear save writes back the
				// one-element list [field value].
				List<UnitDouble> loss = (List<UnitDouble>)dataObj.getProp("LOSS");
				if (!loss.isEmpty()) {
					d_loss.setValue(loss.get(0));
				} else {
					d_loss.setValue(new UnitDouble(0, Unit.ONE));
				}
				// The four lists are parallel and indexed by row; EFFICIENCY, LOADING and
				// LOADING_MULTIPLIER must each have at least as many entries as SPEC_ID, or get(i)
				// below goes out of range.
				List<ExSpec> spec = (List<ExSpec>)dataObj.getProp("SPEC_ID");
				List<UnitDouble> efficiencies = (List<UnitDouble>)dataObj.getProp("EFFICIENCY");
				List<UnitDouble> loadings = (List<UnitDouble>)dataObj.getProp("LOADING");
				List<UnitDouble> loadingMultipliers = (List<UnitDouble>)dataObj.getProp("LOADING_MULTIPLIER");
				guiDefaultTableModel tableModel = (guiDefaultTableModel)d_table.getModel();
				// Resizes the model to one row per species before filling it, so rows left over
				// from a previous filter do not stay behind.
				tableModel.setNumRows(spec.size());
				if (!spec.isEmpty()) {
					for (int i = 0; i < spec.size(); i++) {
						tableModel.setValueAt(spec.get(i).getName(), i, 0);
						tableModel.setValueAt(efficiencies.get(i), i, 1);
						tableModel.setValueAt(loadings.get(i), i, 2);
						tableModel.setValueAt(loadingMultipliers.get(i), i, 3);
					}
				}
				// Only the two LossModel values are handled, and each selects the radio button of
				// the same model.
				switch ((HvacFilter.LossModel)dataObj.getProp("opt_loss_ramp")) {
				case CUSTOM:
					d_rampRB.setSelected(true);
					break;
				case LINEAR:
					d_lossRB.setSelected(true);
					break;
				}
				// Cleared before loading so the Advanced tab holds this filter alone.
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(hvacObj), new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(hvacObj.isForceWrite()), 1));
			}
		}
		
		@Override
		public boolean isModified() {
			return super.isModified();
		}

		@Override
		public boolean validateData(boolean throwExceptionOnFailure,
				boolean markFailure) {
			// Checks run in order and stop at the first failure: base validation, then the custom
			// ramp, then each species name.
			if (!super.validateData(throwExceptionOnFailure, markFailure)) {
				return false;
			}
			// The ramp is checked only when Custom is selected, so an unfinished ramp does not
			// block saving with Linear chosen.
			if (d_rampRB.isSelected()) {
				if (!d_ramp.validateData(throwExceptionOnFailure, markFailure)) {
					return false;
				}
			}
			// Empty species cells are skipped. For each other row the name must resolve through
			// find; the first unknown one, such as a typed "XYZ", flags cell (i, 0) with "Unknown
			// species: XYZ" and returns false.
			ExSpecList exSpecList = d_domain.getExSpecList();
			for (int i = 0; i < d_table.getRowCount(); i++) {
				if (d_table.getValueAt(i, 0) == null) {
					continue;
				}
				String str = d_table.getValueAt(i, 0).toString();
				ExSpec spec = exSpecList.find(str, ExSpec.class, true);
				if (spec == null) {
					d_table.flagInvalidCell(i, 0, throwExceptionOnFailure, markFailure, String.format(Intl.intl("Unknown species: %s"), str.toString()));
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Rebuilds all four parallel lists from the table and replaces them on the filter, then
		 * writes only the properties of the selected loss model.
		 */
		protected void save(IHvacObject dataObj, boolean skipNameChangeCheck) {
			HvacFilter hvacObj = (HvacFilter)dataObj;
			hvacObj.setDesc(d_fyi.getText());
			ExSpecList exSpecList = d_domain.getExSpecList();
			List<ExSpec> speciesList = new ArrayList<ExSpec>();
			List<UnitDouble> efficiencies = new ArrayList<UnitDouble>();
			List<UnitDouble> loadings = new ArrayList<UnitDouble>();
			List<UnitDouble> loadingMultipliers = new ArrayList<UnitDouble>();
			// A row is dropped as a whole when its species cell is empty or does not resolve,
			// which keeps the four lists the same length. For three rows with an empty middle row,
			// each list gets two entries.
			for (int i = 0; i < d_table.getRowCount(); i++) {
				if (d_table.getValueAt(i, 0) == null) {
					continue;
				}
				ExSpec spec = exSpecList.find(d_table.getValueAt(i, 0).toString(), ExSpec.class, true);
				if (spec != null) {
					speciesList.add(spec);
					efficiencies.add((UnitDouble)d_table.getValueAt(i, 1));
					loadings.add((UnitDouble)d_table.getValueAt(i, 2));
					loadingMultipliers.add((UnitDouble)d_table.getValueAt(i, 3));
				} 
			}
			hvacObj.setProp("SPEC_ID", speciesList);
			hvacObj.setProp("EFFICIENCY", efficiencies);
			hvacObj.setProp("LOADING", loadings);
			hvacObj.setProp("LOADING_MULTIPLIER", loadingMultipliers);
			// Only the selected model's inputs are written. Choosing Custom leaves CLEAN_LOSS and
			// LOSS as they were, and choosing Linear leaves the custom loss function as it was.
			if (d_lossRB.isSelected()) {
				hvacObj.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
				hvacObj.setProp("LOSS", Arrays.asList(d_loss.getValue()));
				hvacObj.setProp("CLEAN_LOSS", d_cleanLoss.getValue());
			}
			if (d_rampRB.isSelected()) {
				hvacObj.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
				hvacObj.setCustomLoss(d_ramp.getValue());
			}
			// Advanced properties are saved last, after the regular properties.
			d_customPnl.save(Collections.singleton((HvacFilter)hvacObj));
		}
		
		/**
		 * Unlike preview, this does not call validateData itself. It runs save inside a one-time
		 * task so the edit goes through the application's task manager under the localized label.
		 */
		public IHvacObject commit(final IHvacObject dataObj)
		{
			AOneTimeTask task = new AOneTimeTask() {
				public void run() {
					save(dataObj, false);
				}
			};
			EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit HVAC Filter"));
			this.setModified(false);
			return dataObj;
		}
		
		public guiPanel getEditorPanel()
		{
			return this;
		}
	}
	
	/**
	 * Edits an HvacLeak: the two vents it connects, leak area, flow loss and whether leak enthalpy
	 * is enabled.
	 */
	private static class LeakEditor extends AHvacEditor {

		private static final long serialVersionUID = 1L;
		
		private final guiTextField d_id;
		
		private final guiTextField d_fyi;
		
		private final guiComboBox<Vent> d_vent1Editor;
		
		private final guiComboBox<Vent> d_vent2Editor;
		
		private final ValueField<UnitDouble> d_leakArea;
		
		private final ValueField<UnitDouble> d_loss;
		
		private final guiCheckBox d_enthalpy;
		
		private final CustomFDSPanel d_customPnl;
		
		private PyroMod d_domain;

		public LeakEditor(PyroMod domain)
		{
			d_domain = domain;
			d_customPnl = new CustomFDSPanel(7);
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));
			
			JTabbedPane tabs = new JTabbedPane();
			guiPanel propPanel = new guiPanel(new GridBagLayout());
			tabs.addTab(Intl.intl("Properties"), propPanel);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			guiLabel idLabel = new guiLabel(Intl.intl("Leak Id: "));
			d_id = new guiTextField();
			d_id.setEditable(false);
			guiLabel fyiLabel = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			add(idLabel, "growx 0");
			add(d_id, "shrink 0, growx, span");
			add(fyiLabel, "growx 0");
			add(d_fyi, "shrink 0, growx, span");
			add(tabs, "span, growx, growy");
			
			String amb = Intl.intl("Ambient");
			
			guiLabel lblVent1 = new guiLabel(Intl.intl("Vent 1: "));
			// Both vent combos are built from the same domain obstruction collection, limited to
			// Vent objects, with the localized Ambient label passed to each.
			d_vent1Editor = new PyroComboBox<Vent>(d_domain.getObstructions(), amb, Vent.class);
			
			guiLabel lblVent2 = new guiLabel(Intl.intl("Vent 2: "));
			d_vent2Editor = new PyroComboBox<Vent>(d_domain.getObstructions(), amb, Vent.class);
			
			guiLabel lblLeakArea = new guiLabel(Intl.intl("Leak Area: "));
			// Leak area is range-checked against a lower bound of 0 expressed in square metres.
			d_leakArea = ValueFields.udFld(SIUS.getSource(79), UnitDoubleVR.above(0, SI.METER.multiply(SI.METER), true));
			
			guiLabel lblLoss = new guiLabel(Intl.intl("Flow Loss: "));
			d_loss = ValueFields.udFld(UnitSystem.getSource(28));
			
			d_enthalpy = new guiCheckBox(Intl.intl("Enable Leak Enthalpy"));
			
			// Each addRow adds one grid row in call order, and the enthalpy checkbox takes a row
			// alone; finalizeRows is called once after the last row.
			GridBagHelper helper = new GridBagHelper(propPanel, true);
			helper.addRow(lblVent1, d_vent1Editor);
			helper.addRow(lblVent2, d_vent2Editor);
			helper.addRow(lblLeakArea, d_leakArea);
			helper.addRow(lblLoss, d_loss);
			helper.addRow(d_enthalpy);
			helper.finalizeRows();
		}

		/**
		 * A null object is ignored. Otherwise every field is overwritten from the leak's getters,
		 * and the Advanced tab is cleared and reloaded with this leak alone.
		 */
		@Override
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacLeak hvacObj = (HvacLeak)dataObj;
				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				assert(dataObj instanceof HvacLeak);
				d_vent1Editor.setSelectedItem(hvacObj.getVent1());
				d_vent2Editor.setSelectedItem(hvacObj.getVent2());
				d_leakArea.setValue(hvacObj.getLeakArea());
				d_loss.setValue(hvacObj.getLoss());
				d_enthalpy.setSelected(hvacObj.isEnthalpyCalc());
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(hvacObj), new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(hvacObj.isForceWrite()), 1));
			}
		}

		@Override
		public boolean validateData(boolean throwExceptionOnFailure,
				boolean markFailure) {
			return super.validateData(throwExceptionOnFailure, markFailure);
		}
		
		/**
		 * Writes every field back on each save, because the leak editor has no model choice that
		 * would make some fields inactive.
		 */
		protected void save(IHvacObject dataObj, boolean skipNameChangeCheck) {
			HvacLeak hvacObj = (HvacLeak)dataObj;
			hvacObj.setDesc(d_fyi.getText());
			hvacObj.setVent1((Vent)d_vent1Editor.getSelectedItem());
			hvacObj.setVent2((Vent)d_vent2Editor.getSelectedItem());
			hvacObj.setLeakArea(d_leakArea.getValue());
			hvacObj.setLoss(d_loss.getValue());
			hvacObj.setEnthalpy(d_enthalpy.isSelected());
			d_customPnl.save(Collections.singleton((HvacLeak)hvacObj));
		}
		
		public IHvacObject commit(final IHvacObject dataObj)
		{
			AOneTimeTask task = new AOneTimeTask() {
				public void run() {
					save(dataObj, false);
				}
			}; 
			// Uses the task manager of the leak's own domain, not the application mediator's
			// manager used by the filter and aircoil editors.
			PyroMod domain = (PyroMod)dataObj.getDomain();
			domain.getTaskManager().exec(task, Intl.intl("Edit HVAC Leak"));
			this.setModified(false);
			return dataObj;
		}
		
		public guiPanel getEditorPanel()
		{
			return this;
		}
	}

	/**
	 * Edits an HvacFan: flow loss, an initial ramp-up time function, and one of three fan models
	 * (quadratic, constant flow, or a defined pressure-flow ramp).
	 */
	private static class FanEditor extends AHvacEditor {

		private static final long serialVersionUID = 3387938989345252781L;
		
		private final guiTextField d_idTF;
		private final guiTextField d_fyi;

		/**
		 * Initialized at its declaration, which Java runs before the constructor body, so it
		 * exists when the constructor adds it as the Advanced tab.
		 */
		private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);
		private final ValueField<UnitDouble> d_maxFlowFld;
		private final ValueField<UnitDouble> d_maxPressureFld;
		private final ValueField<UnitDouble> d_volFlowFld;
		private final ValueField<UnitDouble> d_lossFld;
		
		private final guiRadioButton d_quadBtn;
		private final guiRadioButton d_flowBtn;
		private final guiRadioButton d_rampBtn;
		
		private TimeFunctionEditor d_tauFan;
		private VariantEditor d_pressureFlowRamp;
		
		public FanEditor(final PyroMod domain, UnitSystem us) {
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));
			
			JTabbedPane tabs = new JTabbedPane();
			guiPanel propPanel = new guiPanel();
			propPanel.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[]5[]5[]5[]5[]5[]5[]5[]5[]"));
			tabs.addTab(Intl.intl("Properties"), propPanel);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			guiLabel idLabel = new guiLabel(Intl.intl("Fan Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			guiLabel descLabel = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			this.add(idLabel, "growx 0");
			this.add(d_idTF, "shrink 0, growx, span");
			this.add(descLabel, "growx 0");
			this.add(d_fyi, "shrink 0, growx, span");
			this.add(tabs, "span, growx, growy");
						
			// Three exclusive fan models. Each LinkStatus.link below ties one button to the label
			// and input components of that model.
			d_quadBtn = new guiRadioButton(Intl.intl("Quadratic"));
			d_flowBtn = new guiRadioButton(Intl.intl("Constant Flow"));
			d_rampBtn = new guiRadioButton(Intl.intl("Defined Ramp"));
			new guiButtonGroup(d_quadBtn, d_flowBtn, d_rampBtn);
			guiLabel lblMaxFlow = new guiLabel(Intl.intl("Maximum Flow Rate: "));
			guiLabel lblMaxPressure = new guiLabel(Intl.intl("Maximum Pressure: "));
			d_maxFlowFld = ValueFields.udFld(UnitSystem.getSource(24));
			d_maxPressureFld = ValueFields.udFld(UnitSystem.getSource(7));
			LinkStatus.link(d_quadBtn, new Component[] {lblMaxFlow, d_maxFlowFld, lblMaxPressure, d_maxPressureFld});
			
			guiLabel lblVolFlow = new guiLabel(Intl.intl("Volume Flow Rate: "));
			d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(24));
			LinkStatus.link(d_flowBtn, new Component[] { lblVolFlow, d_volFlowFld });
		
			d_pressureFlowRamp = new VariantEditor(Intl.intl("Fan Curve"), Intl.intl("Pressure Drop"), HvacFan.PRESSUREFLOW_PROFILE, false);
			LinkStatus.link(d_rampBtn, new Component[] {d_pressureFlowRamp.getLabel(), d_pressureFlowRamp.getCombo() , d_pressureFlowRamp.getEditor()});
			
			guiLabel lbl = new guiLabel(Intl.intl("Flow Loss: "));
			d_lossFld = ValueFields.udFld(UnitSystem.getSource(28));
			// The ramp-up time editor applies to every fan model, so save always writes it.
			d_tauFan = new TimeFunctionEditor(Intl.intl("Initial Ramp up time"), 13);
			propPanel.add(lbl, "split 2, span");
			propPanel.add(d_lossFld, "wrap");
			propPanel.add(new guiLabel(Intl.intl("Fan Model")), "split 2, span");
			propPanel.add(new JSeparator(), "growx, wrap");
			propPanel.add(d_tauFan.getLabel(), "gapleft 10");
			propPanel.add(d_tauFan.getCombo(), "split 2, span");
			propPanel.add(d_tauFan.getEditor(), "wrap");
			
			// Each model button sits 10 pixels in, with its inputs indented further beneath it.
			propPanel.add(d_quadBtn, "gapleft 10, span, wrap");
			propPanel.add(lblMaxFlow, "gapleft 28"); //28-10 = 18
			propPanel.add(d_maxFlowFld, "wrap");
			propPanel.add(lblMaxPressure, "gapleft 28");
			propPanel.add(d_maxPressureFld, "wrap");
			
			propPanel.add(d_flowBtn, "gapleft 10, span, wrap");
			propPanel.add(lblVolFlow, "gapleft 28");
			propPanel.add(d_volFlowFld, "wrap");
			
			propPanel.add(d_rampBtn, "gapleft 10, span, wrap");
			propPanel.add(d_pressureFlowRamp.getLabel(), "gapleft 28");
			propPanel.add(d_pressureFlowRamp.getEditor(), "span, wrap");
		}
		
		/**
		 * A null object is ignored. The fields for all three models are filled whichever model is
		 * active, so switching buttons shows the values already stored on the fan.
		 */
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacFan hvacObj = (HvacFan)dataObj;
				d_idTF.setText(hvacObj.getName());
				d_fyi.setText(hvacObj.getDesc());
				d_tauFan.loadFunction(hvacObj.getTauFunc());
				d_pressureFlowRamp.init(hvacObj.getPressureFlow(), true);
				d_maxFlowFld.setValue((UnitDouble)dataObj.getProp("MAX_FLOW"));
				d_maxPressureFld.setValue((UnitDouble)dataObj.getProp("MAX_PRESSURE"));
				d_volFlowFld.setValue((UnitDouble)dataObj.getProp("VOLUME_FLOW"));
				// opt_fan_model is compared with equals against the three model constants; any
				// other value leaves every button as it was.
				if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_QUADRATIC)) {
					d_quadBtn.setSelected(true);
				} else if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
					d_rampBtn.setSelected(true);
				} else if (dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_VOLFLOW)) {
					d_flowBtn.setSelected(true);
				}		
				// Same rule as the filter: the first LOSS entry is shown, or 0 with Unit.ONE when
				// the list is empty.
				List<UnitDouble> loss = (List<UnitDouble>)dataObj.getProp("LOSS");
				if (!loss.isEmpty()) {
					d_lossFld.setValue(loss.get(0));
				} else {
					d_lossFld.setValue(new UnitDouble(0, Unit.ONE));
				}
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(hvacObj), new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(hvacObj.isForceWrite()), 1));
			}
		}
		
		/**
		 * The pressure-flow ramp is validated only when Defined Ramp is selected.
		 */
		@Override
		public boolean validateData(boolean throwExceptionOnFailure,
				boolean markFailure) {
			if (!super.validateData(throwExceptionOnFailure, markFailure)) {
				return false;
			}
			if (d_rampBtn.isSelected()) {
				if (!d_pressureFlowRamp.validateData(throwExceptionOnFailure, markFailure)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * LOSS (as a one-element list), the description and the ramp-up function are always
		 * written; the other properties depend on the selected model.
		 */
		protected void save(IHvacObject dataObj, boolean skipNameChangeCheck) {
			HvacFan hvacObj = (HvacFan)dataObj;
			HvacFan f = (HvacFan)hvacObj;
			f.setProp("LOSS", Arrays.asList(d_lossFld.getValue()));
			f.setDesc(d_fyi.getText());
			f.setTauFunc(this.d_tauFan.saveFunction());
			// Only the selected model's properties change. Switching from Quadratic to Constant
			// Flow sets VOLUME_FLOW but leaves MAX_FLOW and MAX_PRESSURE with their old values.
			if (d_quadBtn.isSelected()) {
				f.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
				f.setProp("MAX_FLOW", d_maxFlowFld.getValue());
				f.setProp("MAX_PRESSURE", d_maxPressureFld.getValue());
			}
			if (d_flowBtn.isSelected()) {
				f.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
				f.setProp("VOLUME_FLOW", d_volFlowFld.getValue());
			}
			if (d_rampBtn.isSelected()) {
				f.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
				f.setPressureFlow(d_pressureFlowRamp.getValue());
			}
			d_customPnl.save(Collections.singleton((HvacFan)hvacObj));
		}

		public IHvacObject commit(final IHvacObject dataObj)
		{
			AOneTimeTask task = new AOneTimeTask() {
				public void run() {
					save(dataObj, false);
				}
			};
			// As with the leak editor, the task goes to the fan's own domain task manager.
			PyroMod domain = (PyroMod)dataObj.getDomain();
			domain.getTaskManager().exec(task, Intl.intl("Edit HVAC Fan"));
			this.setModified(false);
			return dataObj;
		}
		
		public guiPanel getEditorPanel()
		{
			return this;
		}
	}

	/**
	 * Edits an HvacAircoil with one of two heat-transfer models: Direct, a fixed heat exchange
	 * rate with a ramp-up time function, or Coolant Properties, from specific heat, mass flow,
	 * temperature and efficiency.
	 */
	private static class AircoilEditor extends AHvacEditor {
		
		private final guiTextField d_id;
		
		private final guiTextField d_fyi;
		
		private final CustomFDSPanel d_customPnl = new CustomFDSPanel(7);
		
		/**
		 * Holds the ramp-up function that save pairs with the heat rate field into the aircoil's
		 * fixed-Q value.
		 */
		private TimeFunctionEditor d_heatRate;
		
		private final ValueField<UnitDouble> d_heatRateFld; 
		
		private final ValueField<UnitDouble> d_coolCpFld;
		
		private final ValueField<UnitDouble> d_coolMassFlowRateFld;
		
		private final ValueField<UnitDouble> d_coolTempFld;
		
		private final ValueField<UnitDouble> d_efficiencyFld;
		
		private final guiRadioButton d_directBtn;

		private final guiRadioButton d_coolantBtn;
		
		private static final long serialVersionUID = 7453401206554491498L;

		public AircoilEditor(final PyroMod domain, UnitSystem us)
		{
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]10[grow]"));
			
			JTabbedPane tabs = new JTabbedPane();
			guiPanel propPanel = new guiPanel();
			propPanel.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[][][][]"));
			tabs.addTab(Intl.intl("Properties"), propPanel);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			guiLabel idLabel = new guiLabel(Intl.intl("Aircoil Id: "));
			guiLabel descLabel = new guiLabel(Intl.intl("Description: "));
			d_id = new guiTextField();
			d_id.setEditable(false);
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			this.add(idLabel, "growx 0");
			this.add(d_id, "shrink 0, growx, span");
			this.add(descLabel, "growx 0");
			this.add(d_fyi, "shrink 0, growx, span");
			this.add(tabs, "span, growx, growy");
			
			// Direct maps to the FIXEDQ model and Coolant Properties to COOLANT, both in init and
			// in save.
			d_directBtn = new guiRadioButton(Intl.intl("Direct"));
			d_coolantBtn = new guiRadioButton(Intl.intl("Coolant Properties"));
			new guiButtonGroup(d_directBtn, d_coolantBtn);
			
			guiPanel directPanel = new guiPanel();
			directPanel.setLayout(new MigLayout("insets 0 8 0 0"));
			guiLabel directLabel = new guiLabel(Intl.intl("Heat Exchange Rate: "));
			d_heatRate = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), 29);
			
			d_heatRateFld = ValueFields.udFld(UnitSystem.getSource(78));
			directPanel.add(directLabel);
			directPanel.add(d_heatRateFld, "span, wrap");
			directPanel.add(d_heatRate.getLabel());
			directPanel.add(d_heatRate.getCombo());
			directPanel.add(d_heatRate.getEditor());
			
			// Links each model button to the panel holding that model's inputs.
			LinkStatus.link(d_directBtn, directPanel);
			
			guiPanel coolantPanel = new guiPanel();
			coolantPanel.setLayout(new MigLayout("insets 0 8 0 0, wrap 2"));
			guiLabel coolCpLabel = new guiLabel(Intl.intl("Coolant Specific Heat: "));
			guiLabel coolMassRateLabel = new guiLabel(Intl.intl("Coolant Mass Flow Rate: "));
			guiLabel coolantTempLabel = new guiLabel(Intl.intl("Coolant Temperature: "));
			guiLabel efficiencyLabel = new guiLabel(Intl.intl("Heat Exchanger Efficiency: "));
			d_coolCpFld = ValueFields.udFld(UnitSystem.getSource(11));
			d_coolMassFlowRateFld = ValueFields.udFld(UnitSystem.getSource(38));
			d_coolTempFld = ValueFields.udFld(UnitSystem.getSource(1));
			d_efficiencyFld = ValueFields.udFld(UnitSystem.getSource(28));
			coolantPanel.add(coolCpLabel);
			coolantPanel.add(d_coolCpFld);
			coolantPanel.add(coolMassRateLabel);
			coolantPanel.add(d_coolMassFlowRateFld);
			coolantPanel.add(coolantTempLabel);
			coolantPanel.add(d_coolTempFld);
			coolantPanel.add(efficiencyLabel);
			coolantPanel.add(d_efficiencyFld);
			
			LinkStatus.link(d_coolantBtn, coolantPanel);
			
			propPanel.add(new guiLabel(Intl.intl("Heat Transfer Model")));
			propPanel.add(new JSeparator(), "wrap, growx");
			propPanel.add(d_directBtn, "span 2, wrap");
			propPanel.add(directPanel, "span, gapleft 10, wrap");
			propPanel.add(d_coolantBtn, "span 2, wrap");
			propPanel.add(coolantPanel, "span, gapleft 10, wrap");
		}
		
		/**
		 * A null object is ignored. Both models' fields are filled; FIXEDQ selects Direct and
		 * COOLANT selects Coolant Properties.
		 */
		public void init(IHvacObject dataObj) {
			if (dataObj != null) {
				HvacAircoil hvacObj = (HvacAircoil)dataObj;
				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				// The fixed-Q value holds a number (val) and a time function (func); the number
				// goes to the rate field and the function to the ramp-up editor.
				d_heatRateFld.setValue(hvacObj.getFixedQ().val);
				d_heatRate.loadFunction(hvacObj.getFixedQ().func);
				d_coolCpFld.setValue((UnitDouble)dataObj.getProp("COOLANT_SPECIFIC_HEAT"));
				d_coolMassFlowRateFld.setValue((UnitDouble)dataObj.getProp("COOLANT_MASS_FLOW"));
				d_coolTempFld.setValue((UnitDouble)dataObj.getProp("COOLANT_TEMPERATURE"));
				d_efficiencyFld.setValue((UnitDouble)dataObj.getProp("EFFICIENCY"));
				HvacAircoil.Model model = (HvacAircoil.Model)dataObj.getProp("opt_aircoil_model");
				switch (model) {
				case FIXEDQ:
					d_directBtn.setSelected(true);
					break;
				case COOLANT:
					d_coolantBtn.setSelected(true);
					break;
				}
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton(hvacObj), new CustomFDSPanel.AdvPropWrapper(Boolean.valueOf(hvacObj.isForceWrite()), 1));
			}
		}
		
		/**
		 * The ramp-up function is validated whichever model is selected, and the && skips it when
		 * base validation already failed.
		 */
		@Override
		public boolean validateData(boolean throwExceptionOnFailure,
				boolean markFailure) {
			return super.validateData(throwExceptionOnFailure, markFailure) && d_heatRate.validateData(throwExceptionOnFailure, markFailure);
		}

		/**
		 * changedEvt is raised before any setter runs. After that only the selected model's data
		 * is written, along with opt_aircoil_model.
		 */
		protected void save(IHvacObject dataObj, boolean skipNameChangeCheck) {
			HvacAircoil hvacObj = (HvacAircoil)dataObj;
			((HvacAircoil) hvacObj).changedEvt();
			hvacObj.setDesc(d_fyi.getText());
			// The else-if means Direct takes precedence; with neither button selected only the
			// description and advanced properties change.
			if (d_directBtn.isSelected()) {
				UnitDouble hrr = d_heatRateFld.getValue();
				TimeFunction func = d_heatRate.saveFunction();
				// A fresh TimeBasedValue pairs the current rate with the function just built,
				// replacing the whole fixed-Q value rather than changing its parts.
				TimeBasedValue<UnitDouble> fixedQ = new TimeBasedValue<UnitDouble>(hrr, func);
				hvacObj.setFixedQ(fixedQ);
				hvacObj.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
			} else if (d_coolantBtn.isSelected()) {
				hvacObj.setProp("COOLANT_SPECIFIC_HEAT", d_coolCpFld.getValue());
				hvacObj.setProp("COOLANT_MASS_FLOW", d_coolMassFlowRateFld.getValue());
				hvacObj.setProp("COOLANT_TEMPERATURE", d_coolTempFld.getValue());
				hvacObj.setProp("EFFICIENCY", d_efficiencyFld.getValue());
				hvacObj.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
			}
			d_customPnl.save(Collections.singleton((HvacAircoil)hvacObj));
		}
		
		/**
		 * Same pattern as the filter: save runs inside a one-time task on the application
		 * mediator's task manager.
		 */
		public IHvacObject commit(final IHvacObject dataObj)
		{
			AOneTimeTask task = new AOneTimeTask() {
				public void run() {
					save(dataObj, false);
				}
			};
			EltaBex.getApp().getMediator().getTaskManager().exec(task, Intl.intl("Edit HVAC Aircoil"));
			this.setModified(false);
			return dataObj;
		}
		
		public guiPanel getEditorPanel()
		{
			return this;
		}
	}
	
	/**
	 * Base for the four card editors. It supplies preview on top of each subclass's save, while
	 * subclasses supply init, save and commit.
	 */
	public static abstract class AHvacEditor extends guiPanel implements IEditor<IHvacObject>
	{
		private static final long serialVersionUID = 5816966357452647969L;

		/**
		 * Writes the editor's current field values into dataObj, which is expected to be the
		 * concrete class matching the subclass.
		 */
		protected abstract void save(IHvacObject dataObj, boolean skipNameChangeCheck);
		
		/**
		 * Validates without throwing or marking any failure, then saves directly into the given
		 * object with skipNameChangeCheck set, outside any task. Returns null if validation fails.
		 */
		public IHvacObject preview(IHvacObject dataObj)
		{
			if (!validateData(false, false)) {
				return null;
			}
			save(dataObj, true);
			return dataObj;
		}
	}
}
