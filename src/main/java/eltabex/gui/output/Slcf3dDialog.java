package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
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
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/**
 * Dialog to edit the SLCF list with extra units
 * 
 */
public class Slcf3dDialog extends guiDialog
{
	/**
	 * Enum for the columns
	 */
	private enum COLUMN_IDS
	{
		/**
		 * Each constant's ordinal() is its column index in the table, so the declaration order is
		 * the column order. Reordering constants moves columns; adding one adds a column.
		 */
		ID(Intl.intl("Name"), String.class), MINX(Intl.intl("Min X"), UnitDouble.class), MAXX(Intl.intl("Max X"),
				UnitDouble.class), MINY(Intl.intl("Min Y"), UnitDouble.class), MAXY(Intl.intl("Max Y"),
						UnitDouble.class), MINZ(Intl.intl("Min Z"), UnitDouble.class), MAXZ(Intl
								.intl("Max Z"), UnitDouble.class), GASPHASE(
								Intl.intl("Gas Phase Quantity"), IQuantity.class), USEVEC(Intl
										.intl("Use Vector?"), String.class), CELLCENTER(Intl
												.intl("Cell Centered?"), String.class);
		public final String name;
		public final Class<?> clazz;

		COLUMN_IDS(final String name, final Class<?> clazz)
		{
			this.name = name;
			this.clazz = clazz;
		}
	};

	private static final long serialVersionUID = 1L;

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
	public Slcf3dDialog(final JFrame frame)
	{
		super(frame, Intl.intl("Animated 3D Slices"), 9);
		d_pyroMod = ((EltaBex) (Application.getApp())).getMediator();

		// get the units
		d_lengthUnit = ((EltaBex) (Application.getApp())).getUnitSystem().getLengthUnit();

		final guiPanel dialogPane = getDialogPane();
		dialogPane.setLayout(new GridBagLayout());

		// The names and classes arrays are both built in enum order, so entry i lines up with the
		// column whose ordinal is i.
		final String[] names = Stream.of(COLUMN_IDS.values()).map(ids -> ids.name).toArray(i -> new String[i]);
		final Class[] classes = Stream.of(COLUMN_IDS.values()).map(ids -> ids.clazz).toArray(i -> new Class[i]);

		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(names, classes), 30);
		table = d_editor.getTable();
		table.setNullValuesAllowed(false);

		// add custom table editor for coords bounds
		Stream.of(COLUMN_IDS.values()).filter(ids -> ids.clazz.isAssignableFrom(UnitDouble.class)).forEach(ids -> {
			table.getColumnModel().getColumn(ids.ordinal()).setCellEditor(
					new guiTable.UnitDoubleEditor(d_lengthUnit));
			table.getColumnModel().getColumn(ids.ordinal()).setCellRenderer(new guiTable.UnitDoubleRenderer());
		});

		// add a clipboard listener for the quantities
		final QuantityComboBox box = new QuantityComboBox(128, QuantityType.GAS);
		final ComboBoxTableCell cell = new ComboBoxTableCell(box);
		// The filter takes the same arguments as the combobox, so pasted quantities are limited to
		// the kind the combobox offers.
		final QuantityUtil.TypeFilter filter = new QuantityUtil.TypeFilter(128,
				QuantityType.GAS);

		table.setClipboard(COLUMN_IDS.GASPHASE.ordinal(), new QuantityClipboard(filter));

		// both a renderer and editor to avoid the combobox fighting us
		table.getColumnModel().getColumn(COLUMN_IDS.GASPHASE.ordinal()).setCellRenderer(cell);
		table.getColumnModel().getColumn(COLUMN_IDS.GASPHASE.ordinal()).setCellEditor(cell);

		// flow vector option
		table.setColumnOptions(COLUMN_IDS.USEVEC.ordinal(), new String[] { OPT_YES, OPT_NO });
		// cell centered
		table.setColumnOptions(COLUMN_IDS.CELLCENTER.ordinal(), new String[] { OPT_YES, OPT_NO });
		
		// load the data
		loadData();
		// Sizing runs after loadData so the widths account for the loaded values.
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
	public boolean validateData(final boolean editorInUse, final boolean currentFocus)
	{
		// The base checks run first; the slice checks only see rows that passed them.
		if (!super.validateData(editorInUse, currentFocus))
		{
			return false;
		}

		// check that every 3d slice is independent of all others
		final VolumeSlice[] slices = getSlices();
		if (!noTwo3DSlicesSame(slices))
		{
			doWarn(Intl.intl("Error: Duplicate values of the same quantity are not permitted."));
			return false;
		}

		// ensure all IDs are unique
		final Set<String> ids = Stream.of(slices).map(slice -> slice.getName()).collect(Collectors.toSet());
		if (ids.size() != slices.length)
		{
			doWarn(Intl.intl("Error: All slice IDs must be unique."));
			return false;
		}

		return true;
	}

	/**
	 * helper method to showMessageBox and ask for focus after
	 * 
	 * @param message
	 */
	private void doWarn(final String message)
	{
		showMessageBox(message);
		requestFocusHack();
	}

	/**
	 * @return a collection of all the existing 3d slices
	 */
	private Collection<VolumeSlice> getAll3DSlices()
	{
		return d_pyroMod.getSlcf3dList().flatten(VolumeSlice.class);
	}

	/**
	 * Set the initial selected slices
	 * 
	 * @param initSel
	 *            the initially selected slices
	 */
	public void setInitialSel(final Collection<? extends VolumeSlice> initSel)
	{
		// select the currently displayed slices if there are any
		table.clearSelection();
		// All columns are selected so that each added row interval highlights whole rows.
		table.setColumnSelectionInterval(0, COLUMN_IDS.values().length - 1);

		for (Slice slice : initSel)
		{
			// A slice's position in getAll3DSlices matches its row because loadData writes rows in
			// that same order. Slices not in the list are skipped.
			final int ind = Util.indexOf(getAll3DSlices(), slice);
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
		final Collection<VolumeSlice> slices = getAll3DSlices();
		// With no slices, nothing is written and the table keeps the rows it started with.
		if (slices.size() <= 0)
			return;

		final guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();

		int rowCtr = 0;
		for (VolumeSlice slice : slices)
		{
			// get name, min and max coords
			final String id = slice.getName();
			// Bounds are converted to the current length unit so the UnitDouble editors show and
			// edit values in the user's units.
			final UnitAABox bounds = GeomUtil.getUnitBounds(slice);
			final String useVector = slice.includeFlowVector() ? OPT_YES : OPT_NO;
			final String cellCentered = slice.isCellCentered() ? OPT_YES : OPT_NO;

			model.setValueAt(id, rowCtr, COLUMN_IDS.ID.ordinal());
			// min X double
			model.setValueAt(bounds.getMin().xu().convert(d_lengthUnit), rowCtr, COLUMN_IDS.MINX.ordinal());
			// max X double
			model.setValueAt(bounds.getMax().xu().convert(d_lengthUnit), rowCtr, COLUMN_IDS.MAXX.ordinal());
			// min Y double
			model.setValueAt(bounds.getMin().yu().convert(d_lengthUnit), rowCtr, COLUMN_IDS.MINY.ordinal());
			// max Y double
			model.setValueAt(bounds.getMax().yu().convert(d_lengthUnit), rowCtr, COLUMN_IDS.MAXY.ordinal());
			// min Z double
			model.setValueAt(bounds.getMin().zu().convert(d_lengthUnit), rowCtr, COLUMN_IDS.MINZ.ordinal());
			// max Z double
			model.setValueAt(bounds.getMax().zu().convert(d_lengthUnit), rowCtr, COLUMN_IDS.MAXZ.ordinal());
			// quantity
			model.setValueAt(slice.getQuantity(), rowCtr, COLUMN_IDS.GASPHASE.ordinal());
			// use vector checkbox
			model.setValueAt(useVector, rowCtr, COLUMN_IDS.USEVEC.ordinal());
			// cell centered
			model.setValueAt(cellCentered, rowCtr, COLUMN_IDS.CELLCENTER.ordinal());

			++rowCtr;
		}
	}

	/**
	 * Save the data and exec a task
	 */
	public void saveData()
	{
		// The list is rebuilt from the current table rows, not from the model.
		final List newObjs = Arrays.asList(getSlices());

		// make a new task
		final Task task = guiOutputUtil.taskReplaceObjs(d_pyroMod.getSlcf3dList(), newObjs);

		d_pyroMod.getTaskManager().exec(task, Intl.intl("Save 3D Slices"));
	}

	/**
	 * @return the 3d slices that make up the data in the table
	 */
	private VolumeSlice[] getSlices()
	{
		final TableModel model = d_editor.getTable().getModel();
		final int numRows = model.getRowCount();

		final VolumeSlice[] slices = new VolumeSlice[numRows];
		for (int i = 0; i < numRows; ++i)
		{
			// These casts depend on each column holding the class declared for it in COLUMN_IDS.
			final String name = (String) model.getValueAt(i, COLUMN_IDS.ID.ordinal());
			final UnitDouble minx = (UnitDouble) model.getValueAt(i, COLUMN_IDS.MINX.ordinal());
			final UnitDouble maxx = (UnitDouble) model.getValueAt(i, COLUMN_IDS.MAXX.ordinal());

			final UnitDouble miny = (UnitDouble) model.getValueAt(i, COLUMN_IDS.MINY.ordinal());
			final UnitDouble maxy = (UnitDouble) model.getValueAt(i, COLUMN_IDS.MAXY.ordinal());

			final UnitDouble minz = (UnitDouble) model.getValueAt(i, COLUMN_IDS.MINZ.ordinal());
			final UnitDouble maxz = (UnitDouble) model.getValueAt(i, COLUMN_IDS.MAXZ.ordinal());

			final IQuantity quantity = (IQuantity) model.getValueAt(i, COLUMN_IDS.GASPHASE.ordinal());
			final Object useVecOpt = model.getValueAt(i, COLUMN_IDS.USEVEC.ordinal());
			final Object cellCentered = model.getValueAt(i, COLUMN_IDS.CELLCENTER.ordinal());
			// The cell value is the receiver of equals, so it must not be null. Any value other
			// than OPT_YES counts as NO.
			final boolean includeVector = useVecOpt.equals(OPT_YES) ? true : false;
			final boolean isCellCentered = cellCentered.equals(OPT_YES) ? true : false; 
			
			slices[i] = new VolumeSlice(name, minx, maxx, miny, maxy, minz, maxz, quantity, includeVector, isCellCentered);
		}

		return slices;
	}

	/**
	 * @return true if no slices are duplicates of one another
	 */
	@SuppressWarnings("unused")
	private boolean noTwo3DSlicesSame()
	{
		return noTwo3DSlicesSame(getSlices());
	}

	/**
	 * Duplicates are judged by VolumeSlice equality through HashSet, and the method returns false
	 * at the first repeat. An empty array counts as having no duplicates.
	 */
	private static boolean noTwo3DSlicesSame(final VolumeSlice[] slices)
	{
		final Set<VolumeSlice> list = new HashSet<>();

		for (final VolumeSlice s : slices)
		{
			if (!list.add(s))
				return false;
		}

		return true;
	}

	/**
	 * Perform the modal action and save the data
	 */
	public int doModal()
	{
		int result = super.doModal();

		// The size is saved whatever the result, before any data is saved.
		savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());

		// Only a result of 1 writes the table back to the model.
		if (result == 1)
		{
			saveData();
		}

		return result;
	}
}
