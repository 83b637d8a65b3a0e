package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ComboBoxTableCell;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/**
 * Dialog to edit the SLCF list with extra units
 * 
 */
public class SlcfDialog extends guiDialog
{

	private static final long serialVersionUID = -281526882433842190L;

	private PyroMod d_pyroMod = null;

	private guiTableEditor d_editor;

	private guiTable table;

	private Unit d_lengthUnit;

	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO = Intl.intl("NO");

	/**
	 * constructor
	 * 
	 * @param frame
	 */
	public SlcfDialog(final JFrame frame)
	{
		super(frame, Intl.intl("Animated Planar Slices"), 9);
		d_pyroMod = ((EltaBex) Application.getApp()).getMediator();

		// get the units
		d_lengthUnit = ((EltaBex) Application.getApp()).getUnitSystem().getLengthUnit();

		guiPanel dialogPane = getDialogPane();
		dialogPane.setLayout(new GridBagLayout());

		// Titles and classes must stay in step with the fixed indices 0 to 4 used throughout this
		// class.
		String[] tableTitles = new String[] { Intl.intl("XYZ Plane"), Intl.intl("Plane Value"),
				Intl.intl("Gas Phase Quantity"), Intl.intl("Use Vector?"), Intl.intl("Cell Centered?") };
		// class for each table column
		Class[] classes = new Class[] { String.class, UnitDouble.class, IQuantity.class, String.class, String.class };

		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(tableTitles, classes), 30);
		table = d_editor.getTable();
		table.setNullValuesAllowed(false);

		// set column 0 to editor to have x y z dropdown
		table.setColumnOptions(0, new String[] { "X", "Y", "Z" });
		// add custom table editor for the plane value
		table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_lengthUnit));
		table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.UnitDoubleRenderer());

		// set column 2 to have a quantity editor
		// add cut-and-paste stuff to the combobox renderer
		QuantityComboBox box = new QuantityComboBox(128, QuantityType.GAS);
		ComboBoxTableCell cell = new ComboBoxTableCell(box);
		// The filter takes the same arguments as the combobox, so pasted quantities match what the
		// combobox offers.
		final QuantityUtil.TypeFilter filter = new QuantityUtil.TypeFilter(128, QuantityType.GAS);

		table.setClipboard(2, new QuantityClipboard(filter));

		// both a renderer and editor to avoid the combobox fighting us
		table.getColumnModel().getColumn(2).setCellRenderer(cell);
		table.getColumnModel().getColumn(2).setCellEditor(cell);

		// set column 3 to have the use vector option
		table.setColumnOptions(3, new String[] { OPT_YES, OPT_NO });
		// set column 4 to have the cell centered option
		table.setColumnOptions(4, new String[] { OPT_YES, OPT_NO });
		
		loadData();
		table.autoSizeColumns(200);

		GridBagUtil.add(dialogPane, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0,
				GridBagConstraints.WEST);

		int rowHeight = table.getRowHeight();
		table.setRowHeight(rowHeight + 1);

		setResizable(true);
		setMinimumSizeEnabled(true);

		// restore old settings
		loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}

	@Override
	/**
	 * Validate that the new set of slices is valid
	 */
	public boolean validateData(boolean editorInUse, boolean currentFocus)
	{
		if (!super.validateData(editorInUse, currentFocus))
		{
			return false;
		}

		// check that every slice is independent of all others
		if (!noTwoPointsSame())
		{
			showMessageBox(Intl.intl("Error: Duplicate values of the same quantity are not permitted."));
			requestFocusHack();
			return false;
		}

		return true;
	}

	/**
	 * @return a collection of all the existing slices
	 */
	private Collection<PlanarSlice> getAllSlices()
	{
		return d_pyroMod.getSlcfList().flatten(PlanarSlice.class);
	}

	/**
	 * Set the initial selected slices
	 * 
	 * @param initSel
	 *            the initially selected slices
	 */
	public void setInitialSel(Collection<? extends PlanarSlice> initSel)
	{
		// select the currently displayed slices if there are any
		table.clearSelection();
		// Columns 0 to 4 are all five columns; this must change if a column is added.
		table.setColumnSelectionInterval(0, 4);

		for (Slice meas : initSel)
		{
			// A slice's index in getAllSlices equals its row because loadData writes rows in that
			// order. Slices not found are skipped.
			int ind = Util.indexOf(getAllSlices(), meas);
			if (ind < 0)
				continue;
			table.addRowSelectionInterval(ind, ind);
		}
	}

	/**
	 * Initialise the current list of slices
	 */
	public void loadData()
	{
		Collection<PlanarSlice> measurements = getAllSlices();
		if (measurements.size() <= 0)
			return;

		guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();

		int i = 0;
		String flow;
		String location;
		String cellCentered;
		for (PlanarSlice tempSlice : measurements)
		{

			flow = tempSlice.includeFlowVector() ? OPT_YES : OPT_NO;
			cellCentered = tempSlice.isCellCentered() ? OPT_YES : OPT_NO;

			// Planes 0, 1 and 2 map to X, Y and Z, the inverse of the mapping in getSlices.
			switch (tempSlice.getPlane())
			{
				case 0:
					location = "X";
					break;
				case 1:
					location = "Y";
					break;
				case 2:
					location = "Z";
					break;
				default:
					// An unknown plane shows as empty text, which getSlices and noTwoPointsSame
					// will then read as axis 2.
					location = "";
					break;

			}

			model.setValueAt(location, i, 0);
			// plane value double
			model.setValueAt(tempSlice.getLocation().convert(d_lengthUnit), i, 1);
			// quantity
			model.setValueAt(tempSlice.getQuantity(), i, 2);
			// use vector checkbox
			model.setValueAt(flow, i, 3);
			// cell centered
			model.setValueAt(cellCentered, i, 4);
			
			++i;
		}
	}

	/**
	 * Save the data and exec a task
	 */
	public void saveData()
	{
		List newChannelList = Arrays.asList(getSlices());

		// make a new task
		Task task = guiOutputUtil.taskReplaceObjs(d_pyroMod.getSlcfList(), newChannelList);

		d_pyroMod.getTaskManager().exec(task, Intl.intl("Save Slices"));
	}

	/**
	 * @return the slices that make up the data in the table
	 */
	private PlanarSlice[] getSlices()
	{
		TableModel model = d_editor.getTable().getModel();
		int numRows = model.getRowCount();

		PlanarSlice[] channels = new PlanarSlice[numRows];
		for (int i = 0; i < numRows; ++i)
		{
			int axis;
			String axisStr;
			boolean includeVec;
			boolean cellCentered;

			// The cell values are the receivers of equals, so they must not be null. Anything
			// other than OPT_YES counts as NO.
			includeVec = model.getValueAt(i, 3).equals(OPT_YES);
			cellCentered = model.getValueAt(i, 4).equals(OPT_YES);

			axisStr = (String) model.getValueAt(i, 0);

			// Any text other than X or Y, including an empty string, becomes axis 2.
			if (axisStr.equals("X"))
			{
				axis = 0;
			}
			else if (axisStr.equals("Y"))
			{
				axis = 1;
			}
			else
			{
				axis = 2;
			}

			channels[i] = new PlanarSlice(axis, (UnitDouble) model.getValueAt(i, 1),
					(IQuantity) model.getValueAt(i, 2), includeVec, cellCentered);
		}

		return channels;
	}

	/**
	 * @return true if no slices are duplicates of one another
	 */
	private boolean noTwoPointsSame()
	{
		Set<PlanarSlice.PlanarSliceHash> list = new HashSet<PlanarSlice.PlanarSliceHash>();

		TableModel model = d_editor.getTable().getModel();

		int axis;
		PlanarSlice.PlanarSliceHash tempHash;

		for (int i = 0; i < model.getRowCount(); ++i)
		{

			// workout axis
			if (((String) model.getValueAt(i, 0)).equals("X"))
			{

				axis = 0;
			}
			else if (((String) model.getValueAt(i, 0)).equals("Y"))
			{
				axis = 1;
			}
			else
			{
				axis = 2;
			}

			tempHash = new PlanarSlice.PlanarSliceHash(axis, (UnitDouble) model.getValueAt(i, 1),
					(IQuantity) model.getValueAt(i, 2));

			if (!list.add(tempHash))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Perform the modal action and save the data
	 */
	public int doModal()
	{
		int result = super.doModal();

		savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());

		// Only a result of 1 saves the table back to the model.
		if (result == 1)
		{
			saveData();
		}

		return result;
	}
}
