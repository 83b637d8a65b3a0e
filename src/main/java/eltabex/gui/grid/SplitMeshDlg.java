package eltabex.gui.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Asks where to split the selected meshes: the axis the splitting plane is
 * across and its position along the axis, which must lie inside the meshes'
 * bounds. The middle of the bounds is offered.
 */
public class SplitMeshDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The box is in the geometry's length unit (Geometry.LU). The field shows the user's length
	 * unit, so values are converted going in and compared in Geometry.LU going out.
	 */
	private final AABox d_box;
	private final UnitSystem d_us;
	private final JComboBox<Geometry.Axis> d_axis = new JComboBox<Geometry.Axis>(Geometry.Axis.values());
	private final ValueField<UnitDouble> d_pos = ValueFields.udFld(UnitSystem.getSource(0));
	private final guiLabel d_range = new guiLabel();

	/**
	 * @param box the bounds of the meshes to split
	 */
	public SplitMeshDlg(JFrame owner, UnitSystem us, AABox box) {
		super(owner, Intl.intl("Split Meshes"), OK | CANCEL);
		d_box = box;
		d_us = us;
		d_pos.setColumns(10);
		d_axis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Choosing another axis resets the position to that axis's middle, which replaces
				// whatever the user had typed.
				showAxis();
			}
		});
		GridBagHelper helper = new GridBagHelper(getDialogPane());
		helper.addRow(new guiLabel(Intl.intl("Split Axis") + ":"), d_axis);
		helper.addRow(new guiLabel(Intl.intl("Split Position") + ":"), d_pos);
		helper.addRow(null, d_range);
		helper.finalizeRows();
		showAxis();
		pack();
		setLocationRelativeTo(owner);
	}

	private double min(Geometry.Axis axis) {
		return axis == Geometry.Axis.X ? d_box.getMinX() : axis == Geometry.Axis.Y ? d_box.getMinY() : d_box.getMinZ();
	}

	private double max(Geometry.Axis axis) {
		return axis == Geometry.Axis.X ? d_box.getMaxX() : axis == Geometry.Axis.Y ? d_box.getMaxY() : d_box.getMaxZ();
	}

	/** Offers the middle of the meshes along the axis chosen, and shows their extent. */
	private void showAxis() {
		Geometry.Axis axis = getAxis();
		// For example, bounds from 0 to 4 along the axis offer 2, shown in the user's length unit.
		d_pos.setValue(new UnitDouble((min(axis) + max(axis)) / 2, Geometry.LU).convert(d_us.getLengthUnit()));
		d_range.setText(String.format(Intl.intl("The meshes span %s to %s."),
				Global.format(new UnitDouble(min(axis), Geometry.LU).convert(d_us.getLengthUnit())),
				Global.format(new UnitDouble(max(axis), Geometry.LU).convert(d_us.getLengthUnit()))));
	}

	/** The axis the splitting plane is across. */
	public Geometry.Axis getAxis() {
		return (Geometry.Axis) d_axis.getSelectedItem();
	}

	/** The position of the splitting plane along the axis. */
	public UnitDouble getValue() {
		return d_pos.getValue();
	}

	/** The position must lie inside the meshes' bounds. */
	@Override
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld) {
		if (!d_pos.validateData(showMessage, true))
			return false;
		// The position is read in Geometry.LU so that it compares directly with the box.
		double pos = getValue().getValue(Geometry.LU);
		Geometry.Axis axis = getAxis();
		// The bounds themselves are refused: a plane at the minimum or maximum would leave nothing
		// on one side.
		if (pos <= min(axis) || pos >= max(axis))
			return invalidateFormattedFld(showMessage, goToFirstBadFld, d_pos,
					Intl.intl("The split position must lie inside the meshes."));
		return true;
	}
}
