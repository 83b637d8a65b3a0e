/*
 * Runs a modal dialog that lists the domain's heat link models, edits the selected one in a
 * HeatLinkModelPanel, and offers New, Library, Rename and Delete actions. The dialog holds no
 * manager until init supplies one. init also rebinds the Rename action and hands manager, editor
 * and actions to the ManagerDlg base. Each list selection change and each model creation re-runs
 * updateActions. That method enables the actions by their fixed positions in d_actions, so the
 * array order is part of the contract.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

///////////////////////////////////////////////////
//                                               //
//  HeatLinkModelManagerDlg.java                 //
//                                                    //
///////////////////////////////////////////////////

@SuppressWarnings("serial")
public class HeatLinkModelManagerDlg extends ManagerDlg
{
	private static final long serialVersionUID = -7747337896907429802L;

	////////////////////////////////
	//
	//  HeatLinkModelManagerDlg private data
	//
	////////////////////////////////

	private JFrame			d_owner;
	/**
	 * Stays null between construction and the first init call. updateActions keeps New, Rename and
	 * Delete disabled while it is null.
	 */
	private HeatLinkModelMgr 	d_heatMgr;
	/**
	 * Order matters: 0 New, 1 Library, 2 Rename, 3 Delete. updateActions and init address the
	 * entries by these indexes.
	 */
	private final Action[]		d_actions;
	private final IEditor d_editor;

	////////////////////////////////
	//
	//  HeatLinkModelManagerDlg local actions
	//
	////////////////////////////////

	private class NewAction extends guiAction
	{
		private static final long serialVersionUID = 2455904156008757164L;

		public NewAction()
		{
			super(Intl.intl("New") + "...");
		}

		public void actionPerformed(ActionEvent evt)
		{
			// Stops here if the base dialog cannot first save any pending edits of the current
			// model.
			if (!preSave())
				return;

			PyroMod domain = (PyroMod)d_heatMgr.getDomain();
			NewHeatLinkModelDlg dlg = new NewHeatLinkModelDlg(domain);
			// The new model is built only when the dialog returns 1. Any other result leaves the
			// list untouched.
			if (dlg.doModal() == 1)
			{
				HeatLinkModel heatLink = new HeatLinkModel(dlg.getHeatLinkName());
				AddTask addTask = new AddTask(d_heatMgr, heatLink);
				SelectTask selectTask = new SelectTask(domain, heatLink);
				// The add task is nested inside the select task, so a single exec both adds and
				// selects the model under one task label.
				selectTask.addTask(addTask);
				domain.getTaskManager().exec(selectTask, Intl.intl("New Heat Detector Link Model"));

			 	// manually reset and select the new heat link model
				getList().updateModelView(d_heatMgr);
				// The list is refreshed and the new model selected by hand after the task runs.
				getList().select(heatLink);
				// The editor was just loaded with an untouched model, so it is marked unmodified.
				// Otherwise it would count as a pending edit.
				d_editor.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}

	////////////////////////////////
	//
	//  HeatLinkModelManagerDlg constructor
	//
	////////////////////////////////

	public HeatLinkModelManagerDlg(JFrame parent)
	{
		super(parent, Intl.intl("Heat Detector Models"), true);
		d_owner = parent;
		d_actions = new Action[] {
			new NewAction(),
			new ManagerDlg.LibraryAction(HeatLinkModel.class),
			new RenameAction<HeatLinkModel>(this, Intl.intl("heat link model")),
			new DeleteAction()
		};
		d_editor = new HeatLinkModelPanel(this);
		setPreviewTypes("PROP", "RAMP");
	}
	
	////////////////////////////////
	//
	//  HeatLinkModelManagerDlg support functions
	//
	////////////////////////////////

	private void updateActions()
	{
		int index = getList().getSelectedIx();
		d_actions[0].setEnabled(d_heatMgr != null);
		// Rename and Delete need both a manager and a selected row. For example, index -1 means no
		// selection, so both are disabled. Library at position 1 is never toggled here.
		d_actions[2].setEnabled(d_heatMgr != null && index > -1);
		d_actions[3].setEnabled(d_heatMgr != null && index > -1);
	}

	public void valueChanged(ListSelectionEvent e)
	{
		super.valueChanged(e);
		updateActions();
	}

	public void init(HeatLinkModelMgr hlmMgr, HeatLinkModel activeHeatLinkModel)
	{
		d_heatMgr = hlmMgr;
		// also want to re-init Rename action with new manager...
		RenameAction<HeatLinkModel> rename = (RenameAction<HeatLinkModel>)d_actions[2];
		rename.init(d_heatMgr);
		// Rename is rebound before the base init runs, so the action already points at the new
		// manager when the base sets up the list.
		super.init(d_heatMgr, d_editor, d_actions, activeHeatLinkModel);
		updateActions();
	}

}
