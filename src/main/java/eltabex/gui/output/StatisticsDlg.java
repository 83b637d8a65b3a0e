/*
 * Manages a list of statistics held by a StatisticMgr. init binds the manager to the rename action
 * and hands the manager, editor panel and actions to the base dialog. After init and on each list
 * selection change, updateActions enables or disables the actions. NewAction runs a creation
 * dialog and adds the result through the task manager.
 */
package eltabex.gui.output;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class StatisticsDlg extends ManagerDlg<IMeasurementStat, StatisticMgr>
{
	private static final long serialVersionUID = 3696969351649941166L;
	
	private final PyroMod d_model = EltaBex.getApp().getMediator();
	/**
	 * The order is fixed: init and updateActions address this array by index as new, rename and
	 * delete.
	 */
	private final Action d_actions[] = new Action[] { new NewAction(),
				new RenameAction<IMeasurementStat>(this, Intl.intl("statistic")), new DeleteAction() };
	private final IEditor<IMeasurementStat> d_editor = new StatisticsPanel(d_model);
	private StatisticMgr d_mgr;
	
	public StatisticsDlg(final JFrame frame)
	{
		super(frame, Intl.intl("Edit Statistics"), true);
	}

	public void init(final StatisticMgr mgr, IMeasurementStat stat)
	{
		// Stored before updateActions runs, because the action states depend on it being non-null.
		d_mgr = mgr;
		((RenameAction) d_actions[1]).init(mgr);

		super.init(d_mgr, d_editor, d_actions, stat);
		updateActions();
	}
	
	private void updateActions()
	{
		d_actions[0].setEnabled(d_mgr != null);
		// A selected index of -1 or below disables rename and delete.
		d_actions[1].setEnabled((d_mgr != null) && (getList().getSelectedIx() > -1));
		d_actions[2].setEnabled((d_mgr != null) && (getList().getSelectedIx() > -1));
	}
	
	public void valueChanged(final ListSelectionEvent e)
	{
		super.valueChanged(e);
		updateActions();
	}

	/**
	 * Create a new statistic and select it
	 */
	private class NewAction extends guiAction
	{
		private static final long serialVersionUID = 2732237473459878619L;

		public NewAction()
		{
			super(Intl.intl("New..."));
		}

		public void actionPerformed(ActionEvent e)
		{
			// If preSave returns false, the action stops before the creation dialog opens.
			if (!preSave())
			{
				return;
			}

			NewStatDlg dialog = new NewStatDlg(StatisticsDlg.this, d_model);

			if (dialog.doModal() == 1)
			{
				IMeasurementStat stat = dialog.createStat();
				AddTask<IMeasurementStat> addTask = new AddTask<>(d_mgr, stat);

				d_model.getTaskManager().exec(addTask, Intl.intl("New Statistic"));

				// The view is refreshed from d_mgr before select, so the new statistic is in the
				// list when it is selected.
				getList().updateModelView(d_mgr);
				getList().select(stat);
				updateActions();
			}
		}
	}
}
