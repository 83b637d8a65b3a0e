package eltabex.gui.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import eltabex.Intl;
import eltabex.domain.Grid;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Asks how to refine or coarsen the selected meshes: refining splits each
 * cell into 2, 3 or 4 along each axis; coarsening makes cells 2, 3 or 4 times
 * as large. It shows how many cells the meshes have and will have, and warns
 * when a selected mesh touches one that is not selected (their cells will no
 * longer line up).
 */
public class RefineMeshDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** How far apart mesh faces may be and still touch (m). */
	private static final double TOUCH_TOL = 1e-6;

	/**
	 * This is kept for showCells, which recounts the cells whenever the mode or the factor
	 * changes.
	 */
	private final Collection<Grid> d_selected;
	private final JRadioButton d_refine = new JRadioButton(Intl.intl("Refine (smaller cells)"), true);
	private final JRadioButton d_coarsen = new JRadioButton(Intl.intl("Coarsen (larger cells)"));
	private final JComboBox<Integer> d_factor = new JComboBox<Integer>(new Integer[] { 2, 3, 4 });
	private final guiLabel d_cells = new guiLabel();

	/**
	 * @param selected the meshes to refine or coarsen
	 * @param unselected the model's other meshes
	 */
	public RefineMeshDlg(JFrame owner, Collection<Grid> selected, Collection<Grid> unselected) {
		super(owner, Intl.intl("Refine Meshes"), OK | CANCEL);
		d_selected = selected;
		ButtonGroup group = new ButtonGroup();
		group.add(d_refine);
		group.add(d_coarsen);
		// One listener serves both radio buttons and the factor box, so the counts follow any
		// change.
		ActionListener update = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showCells();
			}
		};
		d_refine.addActionListener(update);
		d_coarsen.addActionListener(update);
		d_factor.addActionListener(update);

		GridBagHelper helper = new GridBagHelper(getDialogPane());
		helper.addRow(d_refine);
		helper.addRow(d_coarsen);
		helper.addRow(new guiLabel(Intl.intl("Factor") + ":"), d_factor);
		helper.addRow(d_cells, GridBagHelper.REMAINING);
		// This is computed once, when the dialog is built. The warning row is added only when some
		// unselected mesh touches a selected one.
		List<String> touching = getTouching(selected, unselected);
		if (!touching.isEmpty())
			helper.addFilledRow(new guiLabel(String.format(
					Intl.intl("<html>The selected meshes touch meshes not selected (%s):<br>their cells will no longer line up.</html>"),
					String.join(", ", touching))));
		helper.finalizeRows();
		showCells();
		pack();
		setLocationRelativeTo(owner);
	}

	/** The names of the unselected meshes that touch or overlap a selected one. */
	private static List<String> getTouching(Collection<Grid> selected, Collection<Grid> unselected) {
		List<String> ret = new ArrayList<String>();
		for (Grid other : unselected) {
			AABox b = other.getBounds();
			for (Grid grid : selected) {
				AABox a = grid.getBounds();
				// Two boxes touch or overlap when their intervals meet on all three axes.
				// TOUCH_TOL lets faces count as touching when they are up to 1e-6 apart, e.g. one
				// box ending at 2.0 and another starting at 2.0000005.
				if (a.getMinX() <= b.getMaxX() + TOUCH_TOL && b.getMinX() <= a.getMaxX() + TOUCH_TOL
						&& a.getMinY() <= b.getMaxY() + TOUCH_TOL && b.getMinY() <= a.getMaxY() + TOUCH_TOL
						&& a.getMinZ() <= b.getMaxZ() + TOUCH_TOL && b.getMinZ() <= a.getMaxZ() + TOUCH_TOL) {
					ret.add(other.getName());
					// Each unselected mesh is named once, however many selected meshes it touches.
					break;
				}
			}
		}
		return ret;
	}

	/** Shows the number of cells of the meshes now and after. */
	private void showCells() {
		long now = 0, after = 0;
		for (Grid grid : d_selected) {
			Grid.GridGeom geom = (Grid.GridGeom) grid.getGeom().getLocalGeom();
			// the refining tried on a copy
			Grid copy = new Grid(grid.getName(), geom);
			// Only the copy is refined, so the selected mesh keeps its divisions; the "after"
			// count is read from the copy.
			copy.taskRefine(getValue()).run();
			Grid.GridGeom result = (Grid.GridGeom) copy.getGeom().getLocalGeom();
			// Cast to long before multiplying so that large meshes don't overflow int. For
			// example, 2000 × 2000 × 1000 = 4e9, which is past the int range.
			now += (long) geom.xDivs * geom.yDivs * geom.zDivs;
			after += (long) result.xDivs * result.yDivs * result.zDivs;
		}
		d_cells.setText(String.format(Intl.intl("Cells: %,d now, %,d after."), now, after));
	}

	/** Whether the meshes are to be coarsened (else refined). */
	public boolean isCoarsen() {
		return d_coarsen.isSelected();
	}

	/** The multiplier of the numbers of cells along each axis: the factor, or its inverse when coarsening. */
	public double getValue() {
		int factor = (Integer) d_factor.getSelectedItem();
		// Coarsening by 2 gives 0.5; refining by 3 gives 3.
		return isCoarsen() ? 1.0 / factor : factor;
	}
}
