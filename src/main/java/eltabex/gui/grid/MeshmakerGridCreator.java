package eltabex.gui.grid;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumnModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public abstract class MeshmakerGridCreator implements GridCreator {
    /**
     * TOL is expressed in Geometry.LU, and buildEntryList converts it to the requested unit before
     * comparing.
     */
    public static double TOL = 1e-4;  //Tolerance for merging cell layers along an axis

    protected guiTable d_table;
    private guiTableEditor d_editor;
    /**
     * The table has three columns: direction, cell count and cell size.
     */
    private guiDefaultTableModel d_mod = new guiDefaultTableModel(0, 3, true,
            1000, false, 5);
    
    //Cell sizes in each direction
    protected double[] d_XCells;
    protected double[] d_YCells;
    protected double[] d_ZCells;

    /**
     * Builds the cell table and its editor panel
     */
    public MeshmakerGridCreator() {
        // validateData and calcCellSizes cast column 1 to Integer and column 2 to Double, so these
        // classes must stay in step with those casts.
        d_mod.setColumnClass(0, String.class);
        d_mod.setColumnClass(1, Integer.class);
        d_mod.setColumnClass(2, Double.class);
        d_table = new guiTable(d_mod, 24);
        d_table.setNullValuesAllowed(false);
        TableColumnModel tcm = d_table.getColumnModel();
        tcm.getColumn(0).setHeaderValue(Intl.intl("Dir") + " (X, Y, Z)");
        tcm.getColumn(1).setHeaderValue(Intl.intl("Num Cells"));
        tcm.getColumn(2).setHeaderValue(Intl.intl("Size"));
        d_table.setColumnOptions(0, new String[] { "X", "Y", "Z" });
        d_editor = new guiTableEditor(d_table, 30);
        d_editor.setPreferredSize(new Dimension(400, 250));
    }

    // begin GridCreator interface

    /**
     * @return editor panel holding the cell table
     */
    @Override
    public guiPanel getPanel() {
        return d_editor;
    }

    /**
     * @return title of this pane
     */
    @Override
    public String getPanelName() {
        return "Meshmaker";
    }

    @Override
    public boolean validateData(boolean showMessages, boolean highlight) {
        // Checks stop at the first bad row, so at most one message is shown per call. An empty
        // table gives totals of 0 and fails on X.
        int nRows = d_mod.getRowCount();
        int totX = 0;
        int totY = 0;
        int totZ = 0;
        for (int i = 0; i < nRows; i++) {
            int count = (Integer) d_mod.getValueAt(i, 1);
            double len = guiTableUtil.getDouble(d_mod, i, 2);

            if (count <= 0) {
                if (showMessages) {
                    showMessageBox(Intl.intl("All cell counts must be greater than 0."));
                }
                return false;
            }
            if (len <= 0) {
                if (showMessages) {
                    showMessageBox(Intl.intl("All cell sizes must be greater than 0."));
                }
                return false;
            }

            String dir = (String) d_mod.getValueAt(i, 0);
            // Direction is matched case-insensitively, and "nx", "ny" and "nz" are accepted
            // alongside "x", "y" and "z". calcCellSizes uses the same matching.
            if (dir.equalsIgnoreCase("x") || dir.equalsIgnoreCase("nx")) {
                totX += count;
            } else if (dir.equalsIgnoreCase("y") || dir.equalsIgnoreCase("ny")) {
                totY += count;
            } else if (dir.equalsIgnoreCase("z") || dir.equalsIgnoreCase("nz")) {
                totZ += count;
            } else {
                if (showMessages) {
                    showMessageBox(String
                            .format(Intl.intl("In valid entry in direction column (row: %d)."),
                                    i + 1));
                }
                return false;
            }
        }
        // Totals are checked only after every row has passed, and X is reported before Y and Z.
        if (!validateCellCount(totX, "X", showMessages, highlight)
                || !validateCellCount(totY, "Y", showMessages, highlight)
                || !validateCellCount(totZ, "Z", showMessages, highlight)) {
            return false;
        }
        return true;
    }

    /**
     * Helper method which validates that the given cell count can be used to
     * specify cells in the given direction. Note that is the Y direction only,
     * a cell count of 1 is allowed without displaying an error message to
     * support 2-dimensional simulations.
     * 
     * @param cellCount
     *            Total number of cells in the given direction
     * @param dir
     *            String indicating the direction which the cell count is for.
     *            Only strings "X", "Y", or "Z" are valid.
     * @param showMessages
     *            flag which indicates that error messages should be displayed
     *            to the user.
     * @param highlight
     *            flag which indicates that problem fields should be highlighted
     * @return Flag which is true if the cell count is valid.
     */
    private boolean validateCellCount(int cellCount, String dir,
            boolean showMessages, boolean highlight) {
        // X and Z need at least 3 cells in total. Y also needs at least 3, except that exactly 1
        // is accepted for 2-D cases, so a Y total of 0 or 2 fails.
        if (cellCount < 3 && !dir.equals("Y")) {
            if (showMessages) {
                showMessageBox(String
                        .format(Intl.intl("The total cell count in the %s direction must be greater than 2."),
                                dir));
            }
            return false;
        }
        if (cellCount < 3 && dir.equals("Y") && cellCount != 1) {
            if (showMessages) {
                showMessageBox(String
                        .format(Intl.intl("The total cell count in the Y direction must be greater than 2 for 3-D simulations.")));
            }
            return false;
        }
        return true;
    }

    @Override
    public void calcCellSizes() {
        // This expands the table into one size per cell for each axis. Rows whose direction
        // matches no axis are skipped here because validateData rejects them.
        int nRows = d_mod.getRowCount();
        Vector nXVec = new Vector();
        Vector nYVec = new Vector();
        Vector nZVec = new Vector();
        Vector xLenVec = new Vector();
        Vector yLenVec = new Vector();
        Vector zLenVec = new Vector();
        String dir;
        for (int i = 0; i < nRows; i++) {
            dir = (String) d_mod.getValueAt(i, 0);
            if (dir.compareToIgnoreCase("X") == 0
                    || dir.compareToIgnoreCase("NX") == 0) {
                nXVec.add((Integer) d_mod.getValueAt(i, 1));
                xLenVec.add((Double) d_mod.getValueAt(i, 2));
            } else if (dir.compareToIgnoreCase("Y") == 0
                    || dir.compareToIgnoreCase("NY") == 0) {
                nYVec.add((Integer) d_mod.getValueAt(i, 1));
                yLenVec.add((Double) d_mod.getValueAt(i, 2));
            } else if (dir.compareToIgnoreCase("Z") == 0
                    || dir.compareToIgnoreCase("NZ") == 0) {
                nZVec.add((Integer) d_mod.getValueAt(i, 1));
                zLenVec.add((Double) d_mod.getValueAt(i, 2));
            }
        }
        d_XCells = calcSizes(nXVec, xLenVec);
        d_YCells = calcSizes(nYVec, yLenVec);
        d_ZCells = calcSizes(nZVec, zLenVec);
    }

    /**
     * counts and sizes are parallel, and entry i repeats sizes[i] counts[i] times in row order.
     * For counts [2, 1] and sizes [0.5, 1.0] the result is [0.5, 0.5, 1.0]. Empty vectors give an
     * empty array.
     */
    private double[] calcSizes(Vector counts, Vector sizes) {
        int totCells = 0;
        for (int i = 0; i < counts.size(); i++) {
            totCells += ((Integer) counts.elementAt(i)).intValue(); //Total number of cells
        }
        // The first pass sums the counts so the array can be sized once.
        double[] cellSizes = new double[totCells];
        int nProgress = 0;
        for (int i = 0; i < counts.size(); i++) {
            for (int j = 0; j < ((Integer) counts.elementAt(i)).intValue(); j++) {
                cellSizes[nProgress] = ((Double) sizes.elementAt(i))
                        .doubleValue();
                nProgress++;
            }
        }
        return cellSizes;
    }

    protected void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(d_table, msg, Intl
                .intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * This builds a multi-line message listing both axis lengths and the tolerance used for the
     * comparison.
     */
    protected void showDimensionError(String varName, double meshVal, double modelVal, double tol) {
        String errMsg = "";
        errMsg += String.format(Intl.intl("Mesh dimensions do not match model dimensions along the %s axis."), varName) + "\n";
        errMsg += Intl.intl("Mesh axis length") + ": " + meshVal + "\n";
        errMsg += Intl.intl("Model axis length") + ": " + modelVal + "\n";
        errMsg += Intl.intl("Tolerance") + ": " + tol;
        
        showMessageBox(errMsg);
    }

	/**
	 * Build a linked list describing the entries in an array of values,
	 * merging consecutive values that are equal within the tolerance.
	 * 
	 * @param coords
	 *            List of values.
	 * @param outputUnit
	 *            desired unit to reduce array into.
	 * @return Linked list representing the entry points.
	 */
	public static MeshmakerEntry buildEntryList(UnitDouble[] coords,
			Unit outputUnit) {
		// Each value is compared with the first value of the current run, not with the previous
		// value, so a slow drift starts a new run once it leaves the tolerance.
		double tolInOutUnit = UnitDouble.convert(TOL, Geometry.LU, outputUnit);
		// Empty coords returns null. For example, 0.1, 0.1, 0.2 in outputUnit gives (0.1, 2 cells)
		// followed by (0.2, 1 cell).
		MeshmakerEntry beg = null;
		MeshmakerEntry cur = null;
		for (int i = 0; i < coords.length; i++) {
			double thisValue = coords[i].getValue(outputUnit);
			if (i == 0) {
				cur = beg = new MeshmakerEntry(thisValue);
			} else if (theUtil.eq(cur.value, thisValue, tolInOutUnit)) {
				cur.numCells++;
			} else {
				MeshmakerEntry nEntry = new MeshmakerEntry(thisValue);
				cur.next = nEntry;
				cur = nEntry;
			}
		}
		return beg;
	}

    public static class MeshmakerEntry {
    	public final double value;
    	public int numCells;
    	public MeshmakerEntry next;
    	
    	public MeshmakerEntry(double value) {
    		this.value = value;
    		// Each entry starts as a run of one value, and buildEntryList increments numCells for
    		// each merged neighbour.
    		this.numCells = 1;
    		this.next = null;
    	}
    }
    
    //Removes all rows from the cell table
    public void clearTable() {
    	ResizableTableModel myMod = (ResizableTableModel) d_table.getModel();
    	// Rows are removed from the end so that no removal shifts the index of a row still to be
    	// removed.
    	for (int i = myMod.getRowCount() - 1; i >= 0; i--) {
    		myMod.removeRow(i);
    	}
    }
}
