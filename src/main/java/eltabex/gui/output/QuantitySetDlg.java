package eltabex.gui.output;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.gui.SplitButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.TypedProp;

/**
 * The base of the dialogs that choose the quantities of one of the model's
 * outputs written over the whole domain (boundary files, Plot3D files): a
 * table of the quantities the output can be written for, each with a check
 * box, in the order they are chosen; how many are chosen; the sign of the
 * velocity when it is among them; a Reset button that clears the choice (its
 * menu offers the subclass's other choices, e.g. FDS's defaults). The
 * subclass lays the components out in the dialog pane, and adds its own
 * settings to {@link #taskSaveValues()}; OK saves them into the model.
 * <p>
 * The actions given to the constructor are shown in the Reset button's menu;
 * each is given the dialog as its "QuantityDlg" value.
 */
public abstract class QuantitySetDlg extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** The value of the extra actions that holds the dialog. */
	private static final String DLG_KEY = "QuantityDlg";

	private final PyroMod d_pyroMod;
	private final AMeasurementSet d_measurements;
	private final int d_maxQuantities;
	private final TypedProp<Integer> d_widthProp;
	private final TypedProp<Integer> d_heightProp;
	/** The output the quantities are written to (a QuantityUtil OUT_ bit). */
	private final int d_output;

	/** The quantities listed, in the table's order. */
	private final List<IQuantity> d_available = new ArrayList<IQuantity>();
	/** The quantities chosen, in the order they were chosen. */
	private final LinkedHashSet<IQuantity> d_selected = new LinkedHashSet<IQuantity>();

	private final QuantityTableModel d_tableModel = new QuantityTableModel();
	private final guiTable d_table;
	private final JScrollPane d_tablePane;
	private final guiLabel d_numChosenLbl = new guiLabel();
	private final JButton d_resetBtn;
	private final guiLabel d_velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
	private final guiComboBox<VelocitySign> d_velSignCB = new guiComboBox<VelocitySign>((Object[]) VelocitySign.values());

	/**
	 * @param measurements the output whose quantities are chosen
	 * @param maxQuantities the most quantities that may be chosen
	 * @param widthProp the preference keeping the dialog's width
	 * @param heightProp the preference keeping the dialog's height
	 * @param actions other choices of quantities, offered in the Reset
	 *            button's menu
	 */
	protected QuantitySetDlg(JFrame owner, String title, AMeasurementSet measurements, int maxQuantities,
			TypedProp<Integer> widthProp, TypedProp<Integer> heightProp, guiAction... actions)
	{
		super(owner, title, OK | CANCEL);
		d_pyroMod = EltaBex.getApp().getMediator();
		d_measurements = measurements;
		d_maxQuantities = maxQuantities;
		d_widthProp = widthProp;
		d_heightProp = heightProp;
		// Any output other than Plot3D is treated as boundary file output.
		d_output = measurements instanceof Plot3d ? QuantityUtil.OUT_PL3D : QuantityUtil.OUT_BNDF;

		// The list is filled before the table is built, because the table model reads d_available.
		listQuantities();
		// The choice starts as the quantities the output holds, in its order.
		d_selected.addAll(measurements.getQuantities());

		d_table = new guiTable(d_tableModel, 0);
		// With no sorter, the table keeps d_available's order.
		d_table.setRowSorter(null);
		TableColumn outputCol = d_table.getColumnModel().getColumn(0);
		// The check-box column is capped at its preferred width, so the quantity text gets the
		// rest of the space.
		outputCol.setMaxWidth(outputCol.getPreferredWidth());
		d_table.autoSizeColumns(true);
		d_tablePane = new JScrollPane(d_table);

		d_velSignLbl.setToolTipText("VELO_INDEX");
		d_velSignCB.setSelectedItem(measurements.getVelocitySign());

		if (actions.length == 0)
		{
			// With no extra actions, Reset is a plain button.
			d_resetBtn = new JButton(Intl.intl("Reset"));
		}
		else
		{
			SplitButton split = new SplitButton(Intl.intl("Reset"));
			JPopupMenu menu = new JPopupMenu();
			for (guiAction action : actions)
			{
				// Each action finds this dialog under DLG_KEY. An action shared by two dialogs
				// holds the one built last.
				action.putValue(DLG_KEY, this);
				menu.add(action);
			}
			split.setMenu(menu);
			d_resetBtn = split;
		}
		d_resetBtn.setToolTipText(Intl.intl("Clear the chosen quantities"));
		// Pressing Reset clears the choice.
		d_resetBtn.addActionListener((ActionEvent e) -> clearSelection());

		setResizable(true);
		updateNumQuansSelected();
		updateVelSign();
	}

	/** Lists the quantities the output can be written for, and those it holds that it can't (to be unchosen). */
	private void listQuantities()
	{
		d_available.clear();
		d_available.addAll(QuantityUtil.generateAllQuantities(d_pyroMod, new QuantityUtil.TypeFilter(d_output), true));
		// Quantities the output holds but can't be listed are appended at the end, so they show
		// checked and can be unchosen. validateData refuses any chosen quantity that the output
		// can't take.
		for (IQuantity q : d_measurements.getQuantities())
			if (!d_available.contains(q))
				d_available.add(q);
	}

	/** Lists the quantities again (e.g. after species were added), keeping those chosen. */
	protected void updateMeasurementTableModel()
	{
		listQuantities();
		// The whole table is refreshed because rows may have been added.
		d_tableModel.fireTableDataChanged();
		updateNumQuansSelected();
		updateVelSign();
	}

	public PyroMod getPyroMod()
	{
		return d_pyroMod;
	}

	/** The model's file output parameters (how often the output files are written). */
	protected SimParams.FileOutput getFileOutput()
	{
		return d_pyroMod.getSimParams().getFileOutput();
	}

	/** The table of the quantities, with their check boxes. */
	public guiTable getQuantitiesTable()
	{
		return d_table;
	}

	/** The table of the quantities in its scroll pane, to be laid out. */
	protected JScrollPane getspEnabledQuantities()
	{
		return d_tablePane;
	}

	/** The label telling how many quantities are chosen. */
	protected guiLabel getNumberQuansChosen()
	{
		return d_numChosenLbl;
	}

	/** The button that clears the choice of quantities. */
	protected JButton getResetButton()
	{
		return d_resetBtn;
	}

	protected guiLabel getVelSignLbl()
	{
		return d_velSignLbl;
	}

	/** The sign of the velocity (VELO_INDEX), when the velocity is chosen. */
	protected guiComboBox<VelocitySign> getVelSignCB()
	{
		return d_velSignCB;
	}

	/** Whether the quantity is listed (the output can be written for it). */
	protected boolean containsQauntity(IQuantity quantity)
	{
		return d_available.contains(quantity);
	}

	/** Whether the quantity is chosen. */
	public boolean isMsrSelected(IQuantity quantity)
	{
		return d_selected.contains(quantity);
	}

	/** The quantities chosen, in the order they were chosen. */
	public List<IQuantity> getSelectedQuantities()
	{
		// This is a copy, so callers can't change the choice through it.
		return new ArrayList<IQuantity>(d_selected);
	}

	/** Unchooses all the quantities. */
	public void clearSelection()
	{
		d_selected.clear();
		updateUI();
		updateNumQuansSelected();
	}

	/** Chooses the quantities that are listed, after those chosen. */
	public void selectQuantities(Collection<IQuantity> quantities)
	{
		// Quantities that aren't listed are skipped. Already chosen ones keep their place, since
		// the set ignores duplicates. The limit isn't checked here; validateData checks it on OK.
		for (IQuantity q : quantities)
			if (d_available.contains(q))
				d_selected.add(q);
		updateUI();
		updateNumQuansSelected();
	}

	/** Shows the choice of quantities again. */
	protected void updateUI()
	{
		// Math.max keeps the row range at 0 to 0 when the list is empty.
		d_tableModel.fireTableRowsUpdated(0, Math.max(d_available.size() - 1, 0));
		updateVelSign();
	}

	/** Tells how many quantities are chosen (and how many may be). */
	protected void updateNumQuansSelected()
	{
		int n = d_selected.size();
		// Integer.MAX_VALUE means no limit, so only the count is shown.
		if (d_maxQuantities == Integer.MAX_VALUE)
			d_numChosenLbl.setText(String.format(Intl.intl("%d quantities chosen"), n));
		else
			d_numChosenLbl.setText(String.format(Intl.intl("%d of %d quantities chosen"), n, d_maxQuantities));
	}

	/** Enables the velocity sign only while the velocity is chosen. */
	protected void updateVelSign()
	{
		// contains relies on a newly created VELOCITY quantity being equal to a chosen one.
		boolean enable = isMsrSelected(Quantity.VELOCITY.create());
		d_velSignLbl.setEnabled(enable);
		d_velSignCB.setEnabled(enable);
	}

	/** What the dialog's OK does, in words (for undoing). */
	protected String getTaskDesc()
	{
		return Intl.intl("Save Quantities");
	}

	/** A task that gives the output the quantities chosen and the velocity sign. */
	protected Task getSaveTask()
	{
		CompositeTask task = new CompositeTask(d_pyroMod);
		// The output's present quantities are copied as the old value, and the choice is the new
		// value; set applies either one to the output.
		task.addTask(new AReplaceRefTask<Collection<IQuantity>>(new ArrayList<IQuantity>(d_measurements.getQuantities()),
				getSelectedQuantities())
		{
			@Override
			protected void set(Collection<IQuantity> quantities)
			{
				d_measurements.setQuantities(quantities);
			}
		});
		// The velocity sign is saved only while the velocity is chosen. Otherwise the output keeps
		// its old sign.
		if (isMsrSelected(Quantity.VELOCITY.create()))
		{
			task.addTask(new AReplaceRefTask<VelocitySign>(d_measurements.getVelocitySign(), d_velSignCB.getSelectedItem())
			{
				@Override
				protected void set(VelocitySign sign)
				{
					d_measurements.setVelocitySign(sign);
				}
			});
		}
		return task;
	}

	/** A task that saves all the dialog's settings into the model. */
	public Task taskSaveValues()
	{
		// Subclasses add their own settings here; doModal runs the result on OK.
		return getSaveTask();
	}

	/** Refuses more quantities than the output takes, and quantities it can't be written for. */
	@Override
	public boolean validateData(boolean showMessage, boolean goToFirstBadFld)
	{
		if (!super.validateData(showMessage, goToFirstBadFld))
			return false;
		// The table refuses checks past the limit, but selectQuantities doesn't, so the count is
		// checked again here.
		if (d_selected.size() > d_maxQuantities)
		{
			if (showMessage)
				showMessageBox(String.format(Intl.intl("At most %d quantities may be chosen."), d_maxQuantities));
			return false;
		}
		for (IQuantity q : d_selected)
		{
			// This also catches the quantities that listQuantities appended because the output
			// holds them.
			if (!QuantityUtil.canOutputAll(q.get(), d_output))
			{
				if (showMessage)
					showMessageBox(String.format(Intl.intl("%s can't be written to this output: please unselect it."),
							q.getDescription()));
				return false;
			}
		}
		return true;
	}

	/** Shows the dialog; OK saves the settings into the model. */
	@Override
	public int doModal()
	{
		// The size is restored before the dialog shows and stored after it closes, whether the
		// result is OK or Cancel.
		loadPreferredSize(d_widthProp.key, d_heightProp.key);
		int result = super.doModal();
		savePreferredSize(d_widthProp.key, d_heightProp.key);
		// Everything is saved as one task through the model's task manager, described by
		// getTaskDesc.
		if (result == OK)
			d_pyroMod.getTaskManager().exec(taskSaveValues(), getTaskDesc());
		return result;
	}

	/** The quantities, each with its check box, its text and its unit. */
	private class QuantityTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		public int getRowCount()
		{
			return d_available.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int col)
		{
			return col == 0 ? Intl.intl("Output") : Intl.intl("Quantity");
		}

		@Override
		public Class<?> getColumnClass(int col)
		{
			return col == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return col == 0;
		}

		public Object getValueAt(int row, int col)
		{
			IQuantity q = d_available.get(row);
			return col == 0 ? (Object) d_selected.contains(q) : q.getDescription();
		}

		/** Chooses or unchooses the quantity; no more than the most allowed may be chosen. */
		@Override
		public void setValueAt(Object value, int row, int col)
		{
			// Only check-box edits in column 0 are taken.
			if (col != 0 || !(value instanceof Boolean))
				return;
			IQuantity q = d_available.get(row);
			if ((Boolean) value)
			{
				// Checking a quantity already chosen, or unchecking one not chosen, returns
				// without firing any event.
				if (d_selected.contains(q))
					return;
				// For example, with a limit of 5 and 5 chosen, checking a sixth shows the message
				// and leaves its box unchecked.
				if (d_selected.size() >= d_maxQuantities)
				{
					showMessageBox(String.format(Intl.intl("At most %d quantities may be chosen."), d_maxQuantities));
					return;
				}
				d_selected.add(q);
			}
			else if (!d_selected.remove(q))
			{
				return;
			}
			// Only this cell is redrawn; the count label and the velocity sign are updated to
			// match.
			fireTableCellUpdated(row, col);
			updateNumQuansSelected();
			updateVelSign();
		}
	}
}
