package eltabex.gui.grid;

import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;

/**
 * Divides a mesh into cells of one size along each axis: the user gives the
 * number of cells along X, Y and Z (FDS's IJK) and sees the size of the cells
 * that makes in the box of the {@link GridPanel}.
 */
public class RegularGridCreator implements GridCreator {
	/** The numbers of cells of a new mesh. */
	private static final int DEF_CELLS = 10;

	private final GridPanel d_gridPanel;
	private final guiPanel d_panel = new guiPanel(new GridBagLayout());
	private final ValueField<Integer>[] d_cells;
	private final guiLabel[] d_sizes = new guiLabel[3];

	@SuppressWarnings("unchecked")
	public RegularGridCreator(GridPanel gridPanel) {
		d_gridPanel = gridPanel;
		// Java can't create a generic array, so a raw array is made and the unchecked warning is
		// suppressed.
		d_cells = new ValueField[3];
		String[] names = { Intl.intl("X Cells"), Intl.intl("Y Cells"), Intl.intl("Z Cells") };
		PropertyChangeListener update = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				calcCellSizes();
			}
		};
		for (int a = 0; a < 3; a++) {
			d_cells[a] = ValueFields.intFld(DEF_CELLS, IntVR.above(1, true));
			d_cells[a].setColumns(6);
			// The shown sizes follow edits to the numbers of cells here, and to the panel's box
			// below.
			d_cells[a].addValueChangeListener(update);
			d_sizes[a] = new guiLabel("");
			GridBagUtil.add(d_panel, new guiLabel(names[a] + ":"), 0, a, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(d_panel, d_cells[a], 1, a, 1, 1, 0, 0, 6, 12);
			GridBagUtil.add(d_panel, d_sizes[a], 2, a, 1, 1, 0, 0, 6, 0, 0, 1.0, 0.0, 17);
		}
		GridBagUtil.addGlue(d_panel);
		gridPanel.addBoundsValueChangeListener(update);
	}

	/** Whether the cells along each axis of the mesh are all of one size. */
	public static boolean isGridRegular(Grid grid) {
		Grid.GridGeom geom = (Grid.GridGeom) grid.getGeom().getLocalGeom();
		return geom.isUniform(0) && geom.isUniform(1) && geom.isUniform(2);
	}

	@Override
	public guiPanel getPanel() {
		return d_panel;
	}

	@Override
	public String getPanelName() {
		return Intl.intl("Uniform");
	}

	/**
	 * Each axis needs at least 3 cells, but for a single cell along Y (a 2-D
	 * simulation).
	 */
	@Override
	public boolean validateData(boolean showMessages, boolean highlight) {
		String[] axes = { "X", "Y", "Z" };
		for (int a = 0; a < 3; a++) {
			// A field that can't be read stops the check before its number is tested.
			if (!d_cells[a].validateData(showMessages, true))
				return false;
			int n = d_cells[a].getValue();
			// Along Y, 1 is allowed for a 2-D simulation. Along X and Z, 1 and 2 are refused;
			// along Y, only 2 is refused.
			if (n < 3 && !(a == 1 && n == 1))
				return PyroGuiUtil.invalidateFld(d_panel, showMessages, highlight, d_cells[a], String.format(
						a == 1 ? Intl.intl("The number of cells along %s must be 1 (2-D) or greater than 2.")
								: Intl.intl("The number of cells along %s must be greater than 2."), axes[a]));
		}
		return true;
	}

	/** Shows the size of the cells along each axis (when the box and the number are valid). */
	@Override
	public void calcCellSizes() {
		UnitDouble[] min = { d_gridPanel.tryGetMinX(), d_gridPanel.tryGetMinY(), d_gridPanel.tryGetMinZ() };
		UnitDouble[] max = { d_gridPanel.tryGetMaxX(), d_gridPanel.tryGetMaxY(), d_gridPanel.tryGetMaxZ() };
		// The sizes along every axis are shown in the unit of the minimum X field.
		Unit unit = min[0] == null ? null : min[0].getUnit();
		for (int a = 0; a < 3; a++) {
			// An invalid field shows no size rather than an error message, because this runs on
			// every edit.
			Integer n = d_cells[a].validateData(false, false) ? d_cells[a].getValue() : null;
			// n <= 0 keeps the division below from dividing by zero or giving a negative size.
			if (min[a] == null || max[a] == null || n == null || n <= 0) {
				d_sizes[a].setText("");
				continue;
			}
			// For example, a box from 0 to 6 m with 12 cells gives cells of 0.5 m.
			double size = (max[a].getValue(unit) - min[a].getValue(unit)) / n;
			d_sizes[a].setText(Intl.intl("Cell Size") + ": " + Global.format(size, unit));
		}
	}

	@Override
	public Grid createGrid(UnitPoint3D min, UnitPoint3D max) {
		return new Grid(Intl.intl("Mesh"), min, max, d_cells[0].getValue(), d_cells[1].getValue(),
				d_cells[2].getValue());
	}

	@Override
	public void setValues(Grid grid) {
		Grid.GridGeom geom = grid == null ? null : (Grid.GridGeom) grid.getGeom().getLocalGeom();
		for (int a = 0; a < 3; a++)
			d_cells[a].setValue(geom == null ? DEF_CELLS : geom.getDivisions(a));
		calcCellSizes();
	}
}
