package eltabex.gui.geom;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a flat polygon: a table of the points of its outer loop, one a row,
 * in the length unit shown, with rows to insert and remove. The holes of the
 * polygon loaded are kept as they are. When the objects edited have
 * different polygons the table starts empty and the polygons are left alone
 * unless points are entered.
 */
public class PolygonEditor extends guiPanel {
	private static final long serialVersionUID = 1L;

	/** How far off the plane of the polygon a point may lie, relative to the polygon's size. */
	private static final double PLANAR_TOL = 1e-6;

	private final PointModel d_model = new PointModel();
	private final JTable d_table = new JTable(d_model);
	private final guiLabel d_mixedLbl = new guiLabel(Intl.intl("The objects have different polygons."));
	/** The holes of the polygon loaded (in Geometry.LU). */
	private Point3d[][] d_holes = new Point3d[0][];

	public PolygonEditor() {
		super(new GridBagLayout());
		d_table.setPreferredScrollableViewportSize(new Dimension(300, 120));
		JButton insert = new JButton(new AbstractAction(Intl.intl("Insert Row")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				insertRow();
			}
		});
		JButton remove = new JButton(new AbstractAction(Intl.intl("Remove Row")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				removeRows();
			}
		});
		int y = 0;
		GridBagUtil.add(this, d_mixedLbl, 0, y++, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, new JScrollPane(d_table), 0, y++, 3, 1, 0, 0, 6, 0, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(this, insert, 0, y, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, remove, 1, y, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		d_mixedLbl.setVisible(false);
	}

	/** Shows the polygon's points; null (polygons that differ) empties the table. */
	public void load(IPolygon poly) {
		d_model.rows.clear();
		d_holes = new Point3d[0][];
		if (poly != null) {
			// loops[0] is taken as the outer loop, shown in the table; the other loops are kept as
			// holes, in Geometry.LU, and added back by save.
			Point3d[][] loops = PolyUtil.getLoops(poly, true);
			for (Point3d p : loops[0])
				d_model.rows.add(toShown(p));
			d_holes = new Point3d[loops.length - 1][];
			System.arraycopy(loops, 1, d_holes, 0, d_holes.length);
		}
		d_mixedLbl.setVisible(poly == null);
		d_model.fireTableDataChanged();
		// A load does not count as an edit.
		setModified(false);
	}

	/** The polygon entered; null when no point is (the objects keep their own polygons). */
	public IPolygon save() {
		// Ends a cell edit in progress, so the value being typed is in the rows before they are
		// read.
		stopEditing();
		// An empty table leaves each object its own polygon.
		if (d_model.rows.isEmpty())
			return null;
		Point3d[][] loops = new Point3d[1 + d_holes.length][];
		loops[0] = getOuterLoop();
		System.arraycopy(d_holes, 0, loops, 1, d_holes.length);
		return PolyUtil.newPoly(loops);
	}

	/**
	 * Checks the points entered: every coordinate given, at least three
	 * points, not all on a line, and all in one plane.
	 */
	public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean confirm, boolean quiet) {
		stopEditing();
		// An empty table saves nothing, so there is nothing to check.
		if (d_model.rows.isEmpty())
			return true;
		String error = null;
		for (Double[] row : d_model.rows)
			if (row[0] == null || row[1] == null || row[2] == null)
				error = Intl.intl("Each point of the polygon needs its X, Y and Z coordinates.");
		if (error == null && d_model.rows.size() < 3)
			error = Intl.intl("A polygon needs at least three points.");
		if (error == null)
			error = checkPlanar(getOuterLoop());
		if (error == null)
			return true;
		if (!quiet)
			JOptionPane.showMessageDialog(this, error, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** The number of edges of the polygon entered (its holes' too); 0 when there is none. */
	public int getNumSides() {
		if (d_model.rows.isEmpty())
			return 0;
		int n = d_model.rows.size();
		for (Point3d[] hole : d_holes)
			n += hole.length;
		return n;
	}

	/** Null when the loop has an area and lies in one plane, else what is wrong. */
	private static String checkPlanar(Point3d[] loop) {
		IPolygon poly = PolyUtil.newPoly(new Point3d[][] { loop });
		Vector3d normal = poly.getNormal(false);
		double size = 0;
		for (Point3d p : loop)
			size = Math.max(size, p.distance(loop[0]));
		// The limit grows with the size squared, so it does not depend on the unit: for points 10
		// apart the normal must be longer than 1e-10.
		if (size == 0 || normal.length() <= 1e-12 * size * size)
			return Intl.intl("The points of the polygon must not all lie on a line.");
		normal.normalize();
		for (Point3d p : loop) {
			Vector3d d = new Vector3d(p);
			d.sub(loop[0]);
			// The distance of each point from the plane through loop[0], measured along the unit
			// normal.
			if (Math.abs(d.dot(normal)) > PLANAR_TOL * size)
				return Intl.intl("The points of the polygon must all lie in one plane.");
		}
		return null;
	}

	private Point3d[] getOuterLoop() {
		Point3d[] loop = new Point3d[d_model.rows.size()];
		Unit shown = shownUnit();
		for (int i = 0; i < loop.length; i++) {
			Double[] row = d_model.rows.get(i);
			loop[i] = new Point3d(toLU(row[0], shown), toLU(row[1], shown), toLU(row[2], shown));
		}
		return loop;
	}

	private static double toLU(Double v, Unit shown) {
		// An empty cell counts as 0; validateData rejects empty cells before the loop is checked
		// for lying in a line or a plane.
		return v == null ? 0 : new UnitDouble(v, shown).getValue(Geometry.LU);
	}

	private static Double[] toShown(Point3d p) {
		Unit shown = shownUnit();
		return new Double[] { new UnitDouble(p.x, Geometry.LU).getValue(shown),
				new UnitDouble(p.y, Geometry.LU).getValue(shown), new UnitDouble(p.z, Geometry.LU).getValue(shown) };
	}

	/** The length unit the user works in. */
	private static Unit shownUnit() {
		return UnitSystem.getSource(0).getUnit();
	}

	/** Inserts a point after the selected row (at the end with none selected), a copy of that row. */
	private void insertRow() {
		stopEditing();
		int sel = d_table.getSelectedRow();
		// The new row goes just after the selected one.
		int at = sel < 0 ? d_model.rows.size() : sel + 1;
		Double[] like = d_model.rows.isEmpty() ? new Double[] { 0.0, 0.0, 0.0 }
				: d_model.rows.get(at == 0 ? 0 : at - 1).clone();
		d_model.rows.add(at, like);
		d_model.fireTableRowsInserted(at, at);
		d_table.getSelectionModel().setSelectionInterval(at, at);
		// Once a point is entered, the note that the polygons differ no longer holds.
		d_mixedLbl.setVisible(false);
		setModified(true);
	}

	private void removeRows() {
		stopEditing();
		int[] sel = d_table.getSelectedRows();
		// Rows are removed from the highest index down (getSelectedRows lists them in ascending
		// order), so a removal does not shift the rows still to go.
		for (int i = sel.length - 1; i >= 0; i--)
			d_model.rows.remove(sel[i]);
		d_model.fireTableDataChanged();
		setModified(true);
	}

	private void stopEditing() {
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
	}

	/** The points, one a row: X, Y and Z in the unit shown. */
	private class PointModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		final List<Double[]> rows = new ArrayList<Double[]>();

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int col) {
			// The header shows the length unit in use when it is drawn.
			return new String[] { "X", "Y", "Z" }[col] + " (" + shownUnit() + ")";
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}

		public Object getValueAt(int row, int col) {
			return rows.get(row)[col];
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			rows.get(row)[col] = (Double) value;
			fireTableCellUpdated(row, col);
			setModified(true);
		}
	}
}
