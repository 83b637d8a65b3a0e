/*
 * Dialog with one labelled field for entering a snap-to-grid spacing. The caller builds it with a
 * starting spacing in Geometry.LU and reads the entered value back with getSpacing.
 */
package eltabex.mv.gui;

import java.awt.GridBagLayout;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

public class EditSnapToGridDlg extends guiDialog
{
	private static final long 							serialVersionUID = 151788149972902196L;
	private ValueField<UnitDouble> 						d_snapSpacing;

	public EditSnapToGridDlg(JFrame frame, double defSpacing)
	{
		super(frame, Intl.intl("Snap-to Grid"), 9);
		
		// The field holds a UnitDouble seeded in Geometry.LU, and getSpacing converts through that
		// same unit. The range rule is built from zero in metres.
		d_snapSpacing= ValueFields.udFld(new UnitDouble(defSpacing, Geometry.LU), UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));

		guiPanel pnl= getDialogPane();
		pnl.setLayout(new GridBagLayout());

		GridBagUtil.add(pnl, new guiLabel(Intl.intl("Snap Spacing:")), 0, 0, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(pnl, d_snapSpacing,                            1, 0, 1, 1, 0, 0, 0, 0);
	}
	
	public double getSpacing()
	{
		// getValue yields the field's current UnitDouble, and get converts it into Geometry.LU,
		// the same unit used to seed the field.
		UnitDouble udDistance= d_snapSpacing.getValue();
		return udDistance.get(Geometry.LU);
	}
}
