/*
 * Combo box listing a GridList's grids by name, with no null entry; the first grid starts
 * selected.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.Grid;
import eltabex.domain.GridList;

public class GridComboBox extends PyroComboBox<Grid> {
	private static final long serialVersionUID = -2348167595086596113L;

	public GridComboBox(GridList mgr) {
		super(mgr, Grid.class);
	}
}
