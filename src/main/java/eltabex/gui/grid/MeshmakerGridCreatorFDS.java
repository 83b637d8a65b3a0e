package eltabex.gui.grid;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.Grid;

import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The Meshmaker way of dividing an FDS mesh: rows of (axis, number of cells,
 * cell size), so that the cells along an axis may differ in size (a stretched
 * mesh). The sizes are in the length unit of the {@link GridPanel}, and the
 * cells along each axis must fill the panel's box.
 */
public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator {
	/** The number of cells along each axis of the rows shown for a new mesh. */
	private static final int DEF_CELLS = 10;

	private final GridPanel d_gridPanel;

	public MeshmakerGridCreatorFDS(GridPanel gridPanel) {
		d_gridPanel = gridPanel;
	}

	/**
	 * As {@link MeshmakerGridCreator#validateData}, and the cells along each
	 * axis must add up to the box's length along it (within {@link #TOL}).
	 */
	@Override
	public boolean validateData(boolean showMessages, boolean highlight) {
		if (!super.validateData(showMessages, highlight))
			return false;
		// The cell arrays are recomputed from the table first, so the sums below check what the
		// rows say now.
		calcCellSizes();
		Unit unit = d_gridPanel.getUnit();
		double[][] cells = { d_XCells, d_YCells, d_ZCells };
		String[] axes = { "X", "Y", "Z" };
		// TOL is in the geometry's length unit. It is converted so that it can be compared with
		// sums taken in the panel's unit.
		double tol = UnitDouble.convert(TOL, eltabex.geom.Geometry.LU, unit);
		for (int a = 0; a < 3; a++) {
			double sum = 0;
			for (double c : cells[a])
				sum += c;
			double len = d_gridPanel.getMax(a).getValue(unit) - d_gridPanel.getMin(a).getValue(unit);
			// For example, a box from 0 to 5 along X with rows of 10 cells of 0.3 and 5 cells of
			// 0.4 sums to 5.0 and passes. A single row of 10 cells of 0.4 sums to 4.0 and fails.
			if (Math.abs(sum - len) > tol) {
				if (showMessages)
					showDimensionError(axes[a], sum, len, tol);
				return false;
			}
		}
		return true;
	}

	@Override
	public Grid createGrid(UnitPoint3D min, UnitPoint3D max) {
		// The sizes are recomputed here too, so the grid is made from the table's current rows.
		calcCellSizes();
		Unit unit = d_gridPanel.getUnit();
		return new Grid(Intl.intl("Mesh"), min, max, toUnit(d_XCells, unit), toUnit(d_YCells, unit),
				toUnit(d_ZCells, unit));
	}

	private static UnitDouble[] toUnit(double[] sizes, Unit unit) {
		UnitDouble[] ret = new UnitDouble[sizes.length];
		for (int i = 0; i < sizes.length; i++)
			ret[i] = new UnitDouble(sizes[i], unit);
		return ret;
	}

	/**
	 * Shows the mesh's cells as rows, consecutive cells of one size in one
	 * row; for no mesh, 10 cells along each axis of the panel's box.
	 */
	@Override
	public void setValues(Grid grid) {
		clearTable();
		ResizableTableModel mod = (ResizableTableModel) d_table.getModel();
		Unit unit = d_gridPanel.getUnit();
		String[] axes = { "X", "Y", "Z" };
		for (int a = 0; a < 3; a++) {
			if (grid == null) {
				UnitDouble lo = d_gridPanel.getMin(a), hi = d_gridPanel.getMax(a);
				// With no mesh, each axis gets one row of DEF_CELLS equal cells spanning the box.
				// For example, a 4 m box gives 10 cells of 0.4 m.
				mod.insertRow(mod.getRowCount(), new Object[] { axes[a], DEF_CELLS,
						(hi.getValue(unit) - lo.getValue(unit)) / DEF_CELLS });
				continue;
			}
			UnitDouble[] divs = a == 0 ? grid.getXDivisions() : a == 1 ? grid.getYDivisions() : grid.getZDivisions();
			// Each entry of the list becomes one row, in the list's order.
			for (MeshmakerEntry e = buildEntryList(divs, unit); e != null; e = e.next)
				mod.insertRow(mod.getRowCount(), new Object[] { axes[a], e.numCells, e.value });
		}
	}
}
