/*
 * Lets the user edit a ramp as a two-column table of input and function values. A combo picks the
 * ramp's input, and the dialog can also edit one extra constant value. The input combo's selection
 * drives column 0's header and the unit used to read and write column 0, while column 1 always
 * uses the function unit type given at construction. Callers build the dialog, fill it with
 * loadData, run doModal, and then read getRamp and getConstVal. Before a result is accepted,
 * validateData rejects empty tables, missing cells, repeated points and inputs that do not
 * strictly increase.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

public class RampFuncDlg extends guiDialog {

	private static final long serialVersionUID = 8555427952325986796L;

	/** Table Object */
	private guiTableEditor d_editor;
	/**
	 * Input choices; the selection sets column 0's header and the unit that column 0 is read and
	 * written in.
	 */
	private final guiComboBox<IRampInput> d_rampInputs;
	/** Receiving function unit type */
	private final int d_fUnitType;
	/**
	 * Input the dialog was opened with; it is selected at start, listed first when the choices are
	 * built here, and passed to every Ramp that getRamp builds.
	 */
	private final IRampInput d_defRampInput;
	
	/**
	 * Null when the constructor's constant unit type was not valid; the constant accessors then do
	 * nothing or return null.
	 */
	private ValueField<UnitDouble> d_constEditor;
	
	public RampFuncDlg(IRampInput def, int fUnitType, String fName, Collection<IRampInput> inputs) {
		// Passes the undefined unit type, so this form never shows the constant field.
		this(def, fUnitType, fName, inputs, UnitSystem.getUndefinedUnit(), "");
	}
	/**
	 * @param rampInputs if non-null, these objects will be selectable as the input for
	 * this ramp.  Otherwise, the default input, time and all available device inputs (sorted)
	 * are added as input options.
	 */
	public RampFuncDlg(IRampInput def, int fUnitType, String fName, Collection<IRampInput> rampInputs, int constUnitType, String constFldLabName) {
		super(Application.getApp().getActiveFrame(), Intl.intl("Ramping Function Values"), 9);
		
		d_defRampInput = def;
		// A null collection means the choices are built from the devices, with the default input
		// first.
		if (rampInputs == null)
			rampInputs = getRampInputs(d_defRampInput); 
		
		d_rampInputs	= createInputCombo(rampInputs);
		
		d_fUnitType = fUnitType;
		
		// Column 0 starts with an empty header because updateInputHeader fills it once an input is
		// selected.
		String[] headers = {"", formatColHeader(fName, fUnitType)};
		
		guiPanel dialogPane = getDialogPane();
		dialogPane.setLayout(new GridBagLayout());
		
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[]{Double.class, Double.class}), 30);
		d_editor.getTable().setNullValuesAllowed(false);
		d_editor.setPreferredSize(new Dimension(410, 250));
		
		GridBagHelper gbh = new GridBagHelper(dialogPane);
		// The constant row and its separator sit above the input combo only when a valid unit type
		// was given.
		if (UnitSystem.isValidUnit(constUnitType)) {
			guiLabel lConst = new guiLabel(constFldLabName);
			d_constEditor = ValueFields.udFld(UnitSystem.getSource(constUnitType));
			gbh.addRow(new Object[]{lConst, d_constEditor});
			gbh.addFilledRow(new JSeparator());
		} else {
			d_constEditor = null;
		}
		gbh.addRow(new Object[]{Intl.intl("Function Input:"), d_rampInputs});
		// The table takes the remaining rows with weights of 1 both ways, so it grows with the
		// dialog.
		gbh.addRow(new Object[]{d_editor, new double[] {1, 1}, GridBagHelper.REMAINING});
		
		d_editor.getTable().autoSizeColumns(200);
		d_rampInputs.setSelectedItem(d_defRampInput);
		// Also called directly, because selecting an item that is already current may not fire the
		// SELECTED event the combo listener waits for.
		updateInputHeader();
		setResizable(true);
		setMinimumSizeEnabled(true);
	}

	/**
	 * Creates a ramping function dialog configured for time fractions
	 */
	public static RampFuncDlg newTimeFracDlg(Ramp ramp) {
		// A null input list makes the dialog offer the ramp's default input, time and every device
		// output; the function column uses unit type 28 under the Fraction heading.
		RampFuncDlg dlg = new RampFuncDlg(ramp.getDefaultInput(), 28, Intl.intl("Fraction"), null);
		dlg.loadData(ramp);
		return dlg;
	}
	
	
	/**
	 * Builds the input combo with a renderer that labels signal inputs and a listener that
	 * refreshes column 0's header on each new selection.
	 */
	private guiComboBox<IRampInput> createInputCombo(Collection<IRampInput> inputs) {
		guiComboBox<IRampInput> combo = new guiComboBox<IRampInput>(inputs);
				
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -2828821800298865042L;

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component ret = super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				
				// Every item is cast to IRampInput, so the combo must hold only ramp inputs;
				// inputs that are not signal inputs show their own name.
				IRampInput r = (IRampInput)value;
				String txt = r.getName();
				if (r instanceof SignalInput) {
					SignalInput input = (SignalInput)r;
					// time-unit inputs attached to the time source or clock are shown as plain time
					if (input.getUnitType() == 2 &&
							(input.input.getAttachedSource() instanceof RampInputs.TimeInput ||
							 input.input.getAttachedSource() instanceof Clock)) {
						txt = RampInputs.TIME.getName();
					} else {
						txt = String.format(Intl.intl("Device: %s"), r.getName());
					}
				}
				
				setText(txt);
				return ret;
			}
		});
		
		combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				// Only SELECTED is handled, since a change of choice also fires a DESELECTED event
				// for the old item.
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					updateInputHeader();
				}
			}
		});
				
		return combo;
	}
	/**
	 * Collects one SignalInput per double-valued output pin of every signal-source device and
	 * sorts them by name, ignoring case. The list is the default input, then a clock input when
	 * the default's unit type is not 2, then the sorted device inputs. For example, pins named
	 * beta and Alpha under a default of unit type 2 give default, Alpha, beta.
	 */
	private Collection<IRampInput> getRampInputs(IRampInput defRampInput) {
		List<IRampInput> allInputs = new ArrayList<IRampInput>();
		
		for (IDevice d : EltaBex.getApp().getMediator().getDevices().flatten()) {
			if (d instanceof ISignalSource) {
				ISignalSource ss = (ISignalSource) d;
				for (IOutPin p : ss.getOutputPins()) {
					if (p instanceof IDoubleOutPin) {
						allInputs.add(new SignalInput((IDoubleOutPin)p));
					}
				}
			}
		}
		
		IRampInput[] inputs = allInputs.toArray(new IRampInput[allInputs.size()]);		
		Arrays.sort(inputs, new Comparator<IRampInput>() {
			@Override
			public int compare(IRampInput a, IRampInput b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		
		Collection<IRampInput> all = new ArrayList<IRampInput>();
		all.add(defRampInput);
		if (defRampInput.getUnitType() != 2) {
			// If default is not time unit, insert time as second option.
			IDoubleOutPin clockPin = (IDoubleOutPin)Clock.INSTANCE.getOutputPins().get(0);
			SignalInput timeInput = new SignalInput(clockPin);
			all.add(timeInput);
		}
		for (IRampInput in : inputs) all.add(in);
		
		return all;
	}
	
	/**
	 * Sets column 0's header from the selected input's name and unit, then repaints so the new
	 * header shows.
	 */
	private void updateInputHeader() {
		IRampInput in = (IRampInput) d_rampInputs.getSelectedItem();
		String lab = formatColHeader(in.getName(), in.getUnitType());
		TableColumnModel colModel = d_editor.getTable().getColumnModel();
		colModel.getColumn(0).setHeaderValue(lab);
		repaint();
	}
	/**
	 * The unit is added in parentheses only when it prints as non-empty: Temperature with a unit
	 * printing as C gives Temperature (C), and an empty unit name leaves just Temperature.
	 */
	private String formatColHeader(String baseHeader, int unitType) {
		String unitName = getUnit(unitType).toString();
		if (unitName.isEmpty()) return baseHeader;
		else return String.format("%s (%s)", baseHeader, unitName);
	}
	/**
	 * Follows the current combo selection, so the input must be selected before values are
	 * converted with this unit.
	 */
	private Unit getTUnit() {
		return getUnit(((IRampInput) d_rampInputs.getSelectedItem()).getUnitType());
	}
	private Unit getFUnit() {
		return getUnit(d_fUnitType);
	}
	private Unit getUnit(int unitType) {
		return EltaBex.getApp().getUnitSystem().getUnit(unitType);
	}
	
	@Override
	public int doModal() {
		// The size is saved under the two preference keys after the dialog closes, whatever result
		// it returns.
		int result = super.doModal();
		savePreferredSize(PyroPrefs.LastRampDlgSizeX.key.toString(),
				PyroPrefs.LastRampDlgSizeY.key.toString());
		return result;
	}

	@Override
	public boolean validateData(boolean showError, boolean showConfirm) {
		// Checks run in order and the first failure ends validation with its own message, so a
		// table with an empty cell reports the missing value rather than an ordering error.
		if (!super.validateData(showError, showConfirm))
			return false;
				
		TableModel mod = d_editor.getTable().getModel();
		
		if (mod.getRowCount() == 0) {
			return refuse(showError, Intl.intl("Error: At least one point must be entered for the function."));
		}
		
		if (!allValues(mod)) {
			return refuse(showError, Intl.intl("Error: Each point of the function needs both of its values."));
		}
		
		if (!noDuplicates(mod)) {
			return refuse(showError, Intl.intl("Error: Duplicate function time points are not permitted."));
		}
		
		if (!increasingInputs(mod)) {
			return refuse(showError, Intl.intl("Error: The function's input values must increase from each point to the next."));
		}
		return true;
	}

	/** Tells the user (when asked) why the values are refused; returns false. */
	private boolean refuse(boolean showError, String message) {
		// Focus is requested even when no message is shown.
		if (showError)
			showMessageBox(message);
		requestFocusHack();
		return false;
	}

	/**
	 * @return false if a cell of a row is empty
	 */
	private static boolean allValues(TableModel mod) {
		for (int i = 0; i < mod.getRowCount(); i++) {
			if (Double.isNaN(guiTableUtil.getDouble(mod, i, 0)) || Double.isNaN(guiTableUtil.getDouble(mod, i, 1)))
				return false;
		}
		return true;
	}

	/**
	 * @return false unless the input values (T) increase from row to row, as
	 *         FDS requires of a RAMP
	 */
	private static boolean increasingInputs(TableModel mod) {
		for (int i = 1; i < mod.getRowCount(); i++) {
			if (!(guiTableUtil.getDouble(mod, i, 0) > guiTableUtil.getDouble(mod, i - 1, 0)))
				return false;
		}
		return true;
	}

	/**
	 * @return false if two rows have the same input and function values
	 */
	private boolean noDuplicates(TableModel mod) {
		int n = mod.getRowCount();
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < i; j++) {
				double t0 = guiTableUtil.getDouble(mod, i, 0);
				double t1 = guiTableUtil.getDouble(mod, j, 0);
				
				double f0 = guiTableUtil.getDouble(mod, i, 1);
				double f1 = guiTableUtil.getDouble(mod, j, 1);
				
				if ((t0 == t1) && (f0 == f1))
					return false;
			}
		}
		return true;
	}

	/**
	 * The ramp's input is selected first because getTUnit reads the combo, and stored values must
	 * be converted into that input's unit. Rows are written from index 0 in record order. A null
	 * ramp leaves the table as it is and only refreshes the header.
	 */
	public void loadData(Ramp newRamp) {	
		guiDefaultTableModel mod = (guiDefaultTableModel) d_editor.getTable().getModel();
		if (newRamp != null) {
			d_rampInputs.setSelectedItem(newRamp.getInput());
			
			Unit tUnit = getTUnit();
			Unit fUnit = getFUnit();
			
			int kRow = 0;
			for (Ramp.Entry rec : newRamp.getRecords()) {
				UnitDouble t = rec.t;
				UnitDouble f = rec.f;
				mod.setValueAt(t.getValue(tUnit), kRow, 0);
				mod.setValueAt(f.getValue(fUnit), kRow, 1);
				kRow++;
			}
		}
		updateInputHeader();
	}
	
	/**
	 * Reads every row in the selected input's unit and the function unit, and returns null for an
	 * empty table; the Ramp keeps both the default input and the selected one.
	 */
	public Ramp	getRamp() {
		TableModel mod = d_editor.getTable().getModel();
		int n = mod.getRowCount();
				
		if (n > 0) {
			Vector<Ramp.Entry> ramp = new Vector<Ramp.Entry>(n);
			IRampInput input = (IRampInput) d_rampInputs.getSelectedItem();
			
			final Unit tUnit = getTUnit();
			final Unit fUnit = getFUnit();
			
			for (int i = 0; i < n; i++) {
				UnitDouble t = new UnitDouble(guiTableUtil.getDouble(mod, i, 0), tUnit);
				UnitDouble f = new UnitDouble(guiTableUtil.getDouble(mod, i, 1), fUnit);
				ramp.add(new Ramp.Entry(t, f));
			}
			
			return new Ramp(ramp, d_defRampInput, input, d_fUnitType);
		}
		return null;
	}

	
	/**
	 * Both constant accessors apply only when the dialog was built with a valid constant unit
	 * type; with assertions off they quietly do nothing or return null.
	 */
	public void loadData(UnitDouble constVal) {
		assert d_constEditor != null : "No editor specified for constant fields.";
		if (d_constEditor == null) return;
		d_constEditor.setValue(constVal);
	}
	public UnitDouble getConstVal() {
		assert d_constEditor != null : "No editor specified for constant fields.";
		if (d_constEditor == null) return null;
		return d_constEditor.getValue();
	}

}
