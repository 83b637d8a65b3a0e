/*
 * Dialog for choosing which boundary quantities the model outputs, extending the shared
 * quantity-set dialog with extra fields for some quantities. The characteristic velocity field is
 * tied to the pressure coefficient, and the gauge temperature and emissivity fields to gauge heat
 * flux. A table-model listener re-runs updateSelection whenever the selection changes, so each
 * group of fields is visible only while its quantity is checked. taskSaveValues wraps the base
 * save task together with replace tasks for those values, writing them only for quantities still
 * selected.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;

public class BoundariesDlg extends QuantitySetDlg {
	private static final long serialVersionUID = -271997241733077513L;
	/**
	 * Same object handed to the superclass as its quantity set, so its extra values are read and
	 * written here.
	 */
	private final Boundaries d_boundaries;
	
	private final ValueField<UnitDouble> d_charVelFld;
	private final ValueField<UnitDouble> d_gaugeTempFld;
	private final ValueField<Double> d_gaugeEmissivityFld;
	
	private final ComponentGroup d_charVelGroup;
	private final ComponentGroup d_gaugeTempGroup;
	
	public BoundariesDlg(JFrame owner, PyroMod pyroMod) {
		super(owner, Intl.intl("Animated Boundary Quantities"), pyroMod.getBoundaryOutput(),
				Integer.MAX_VALUE, PyroPrefs.LastBndfDlgSizeX, PyroPrefs.LastBndfDlgSizeY);
		
		d_boundaries = pyroMod.getBoundaryOutput();
		
		// unit type 8: velocity
		d_charVelFld = ValueFields.udFld(UnitSystem.getSource(8));
		
		// unit type 1: temperature
		d_gaugeTempFld = ValueFields.udFld(UnitSystem.getSource(1));
		ValueFields.getFormat(d_gaugeTempFld).alias(null, new String[]{"TMPA"});
		// Allowing null lets loadBoundariesValues clear the temperature when gauge heat flux is
		// not stored.
		d_gaugeTempFld.setNullAllowed(true);
		// Emissivity is restricted to the range between 0 and 1.
		d_gaugeEmissivityFld = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, false, true));

		guiLabel charVelLbl = new guiLabel(Intl.intl("Characteristic Velocity for Pressure Coefficient:"));
		guiLabel gaugeTempLbl = new guiLabel(Intl.intl("Temperature for Measuring Gauge Heat Flux:"));
		guiLabel gaugeEmissivityLbl = new guiLabel(Intl.intl("Emissivity for Measuring Gauge Heat Flux:"));
		
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		
		int r = 0;
		GridBagUtil.add(pane, getResetButton(), 2, r++, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 13);
		
		// add the main contents
		GridBagUtil.add(pane, getspEnabledQuantities(), 0, r++, 3, 1, 0, 0, 6, 12, 1, 1.0, 1.0, 17);
		GridBagUtil.add(pane, getNumberQuansChosen(), 2, r++, 1, 1, 0, 12, 6, 12, 0, 1.0, 0.0, 13);
		if (containsQauntity(Quantity.VELOCITY.create())) {
			GridBagUtil.add(pane, getVelSignLbl(), 0, r, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(pane, getVelSignCB(), 1, r++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		}
		
		// GridBagLayout gives empty rows no height, so starting at row 50 just puts these fields
		// below however many rows were added above.
		r = 50;
		GridBagUtil.add(pane, charVelLbl, 0, r, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, d_charVelFld, 1, r++, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, gaugeTempLbl, 0, r, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, d_gaugeTempFld, 1, r++, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, gaugeEmissivityLbl, 0, r, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pane, d_gaugeEmissivityFld, 1, r++, 1, 1, 0, 6, 6, 6, 0, 0.0, 0.0, 17);
		
		d_charVelGroup = new ComponentGroup(new Component[]{charVelLbl, d_charVelFld});
		d_gaugeTempGroup = new ComponentGroup(new Component[]{gaugeTempLbl, d_gaugeTempFld,
				gaugeEmissivityLbl, d_gaugeEmissivityFld});

		pack();
		// The packed preferred size becomes the floor, so the dialog cannot be shrunk past its
		// initial layout.
		setMinimumSize(getPreferredSize());
		
		// Checking or unchecking a quantity changes the table model, which re-runs updateSelection
		// to show or hide the matching groups.
		getQuantitiesTable().getModel().addTableModelListener(evt -> {
			updateSelection();
		});
		
		// Must run after both groups exist, because it ends by calling updateSelection.
		loadBoundariesValues();
	}

	@Override
	protected String getTaskDesc() {
		return Intl.intl("Save Boundary Quantities");
	}
	
	protected void updateSelection() {
		// Decided by the table's current check state, not by what Boundaries holds, so the groups
		// follow unsaved edits.
		d_gaugeTempGroup.setVisible(isMsrSelected(Quantity.GAUGE_HEAT_FLUX.create()));
		d_charVelGroup.setVisible(isMsrSelected(Quantity.PRESSURE_COEFFICIENT.create()));
	}

	/**
	 * Fills the fields from Boundaries, using defaults for absent quantities: a velocity of 1.0 in
	 * unit type 8, no temperature, and emissivity 0.9.
	 */
	public void loadBoundariesValues() {
		// set the charateristic velocity if there is one
		if (d_boundaries.getQuantities().contains(Quantity.PRESSURE_COEFFICIENT.create()))
			d_charVelFld.setValue(d_boundaries.getPressCoeffCharVel());
		else
			d_charVelFld.setValue(SIUS.newud(1.0, 8));

		// set the gauge temperature if there is one
		if (d_boundaries.getQuantities().contains(Quantity.GAUGE_HEAT_FLUX.create())) {
			// Only read when gauge heat flux is stored, since otherwise the defaults in the else
			// branch apply.
			d_gaugeTempFld.setValue(d_boundaries.getGaugeTemperature());
			d_gaugeEmissivityFld.setValue(d_boundaries.getGaugeEmissivity());
		} else {
			d_gaugeTempFld.setValue(null);
			d_gaugeEmissivityFld.setValue(0.9);
		}
		
		updateSelection();
	}

	/**
	 * Creates a task to save any changes the user
	 * made to the dialog
	 */
	public Task taskSaveValues() {
		// The superclass save task runs first, then any value replacements, together as one task.
		CompositeTask task = new CompositeTask(getPyroMod());
		task.addTask(super.getSaveTask());
		
		// A hash set gives quick contains checks against the currently checked quantities.
		Set<IQuantity> selected = new HashSet<>(getSelectedQuantities());
		
		// save char velocity if selected
		if (selected.contains(Quantity.PRESSURE_COEFFICIENT.create())) {
			// Only added for a checked pressure coefficient; an unchecked one leaves the stored
			// velocity unchanged whatever the field shows.
			task.addTask(new AReplaceRefTask<UnitDouble>(d_boundaries.getPressCoeffCharVel(), d_charVelFld.getValue()) {
				protected void set(UnitDouble ud) {
					d_boundaries.setPressCoeffCharVel(ud);
				}
			});
		}
		
		// save gauge temperature if selected
		if (selected.contains(Quantity.GAUGE_HEAT_FLUX.create())) {
			// The temperature and emissivity tasks are added together and only when gauge heat
			// flux is checked.
			task.addTask(new AReplaceRefTask<UnitDouble>(d_boundaries.getGaugeTemperature(), d_gaugeTempFld.getValue()) {
				protected void set(UnitDouble ud) {
					d_boundaries.setGaugeTemperature(ud);
				}
			});
			
			task.addTask(new AReplaceRefTask<Double>(d_boundaries.getGaugeEmissivity(),
					d_gaugeEmissivityFld.getValue()) {
				protected void set(Double val) {
					d_boundaries.setGaugeEmissivty(val);
				}
			});
		}
		
		return task;
	}
}
