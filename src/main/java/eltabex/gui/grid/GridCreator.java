package eltabex.gui.grid;

import eltabex.domain.Grid;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.gui.guiPanel;

/**
 * One way of dividing a mesh's box into cells, with the panel where the user
 * gives the divisions (see {@link GridPanel}, which holds the box).
 */
public interface GridCreator {
	/** The panel of the divisions. */
	guiPanel getPanel();

	/** The name of the way, shown over its panel. */
	String getPanelName();

	/**
	 * Checks the divisions entered.
	 *
	 * @param showMessages whether to tell the user what is wrong
	 * @param highlight whether to put the focus on the field that is wrong
	 */
	boolean validateData(boolean showMessages, boolean highlight);

	/** Works out the sizes of the cells from the divisions entered. */
	void calcCellSizes();

	/** A mesh of the box between the corners, divided as entered. */
	Grid createGrid(UnitPoint3D min, UnitPoint3D max);

	/** Shows the divisions of the mesh (null: those of a new mesh). */
	void setValues(Grid grid);
}
