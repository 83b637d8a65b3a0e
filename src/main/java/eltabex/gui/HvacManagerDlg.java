/*
 * Manager dialog for the HVAC components of an HvacList, plugging New, Rename and Delete actions
 * and an HvacEditor into the generic ManagerDlg. All actions stay disabled until init supplies a
 * list; Rename and Delete also need a selected row, which is checked again on each selection
 * change. New first runs preSave, then asks a type-and-name dialog that is created once, adds the
 * chosen component through the model's task manager, and selects it in the list.
 */
package eltabex.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.tasks.AddTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;

public class HvacManagerDlg extends ManagerDlg<IHvacObject, HvacList> {
	private static final long serialVersionUID = -3811235398216606102L;
	
	/**
	 * Each constant maps to a component class and a constructor; the class picks the name registry
	 * used for suggestions and duplicate checks.
	 */
	protected enum Type {
		AIRCOIL("AIRCOIL"), FAN("FAN"), FILTER("FILTER"), LEAK("LEAK");
		public final String fdsKey;
		
		private Type(String fdsKey) {
			this.fdsKey = fdsKey;
		}
		
		public Class<? extends IHvacObject> getType() {
			switch(this) {
			case AIRCOIL: return HvacAircoil.class;
			case FAN: return HvacFan.class;
			case FILTER: return HvacFilter.class;
			case LEAK: return HvacLeak.class;
			// Reached only if a constant is added without a matching case.
			default: assert false; return null;
			}
		}
		
		public IHvacObject createNewComponent(String name) {
			switch(this) {
			case AIRCOIL: return new HvacAircoil(name);
			case FAN: return new HvacFan(name);
			case FILTER: return new HvacFilter(name);
			case LEAK: return new HvacLeak(name);
			default: assert false; return null;
			}			
		}
	}

	/**
	 * Fixed positions: 0 New, 1 Rename, 2 Delete, which updateActions and init index directly.
	 */
	private final Action[] 		d_actions;
	private final IEditor		d_editor;
	
	private HvacList			d_mgr;
	
	private NewDlgHvac			d_newDlg;
	
	public HvacManagerDlg(JFrame owner, PyroMod mod, UnitSystem units) {
		super(owner, Intl.intl("Edit HVAC"), true);
		d_editor = new HvacEditor(mod, units);
		d_actions = new Action[] {
				new NewAction(),
				new RenameAction<>(this, Intl.intl("HVAC Component")),
				new DeleteAction()
				};

		d_mgr = null;
		updateActions();
	}
	
	public void updateActions() {
		d_actions[0].setEnabled(d_mgr != null);
		d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
		d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	}
	
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		updateActions();
	}
	
	public void init(HvacList hvacMgr, IHvacObject select) {
		d_mgr = hvacMgr;
		((RenameAction)d_actions[1]).init(hvacMgr);
		super.init(d_mgr, d_editor, d_actions, select);
		updateActions();
	}
	
	private class NewAction extends guiAction {
		private static final long serialVersionUID = -8429755501175962407L;
		public NewAction() { super(Intl.intl("New...")); }
		public void actionPerformed(ActionEvent e) {
			IHvacObject newComp;
			AddTask<?> task;
		
			// Stops when preSave returns false.
			if(!preSave())
				return;
			
			// Created on first use with the current list and reused after that.
			if(d_newDlg == null)
				d_newDlg = new NewDlgHvac(HvacManagerDlg.this, d_mgr);
		
			// Only a result of 1 goes on to create the component.
			if(d_newDlg.doModal() != 1)
				return;
		
			newComp = d_newDlg.createNewComponent();
			assert newComp != null;
		
			// The add runs as an AddTask through the model's task manager under the "New HVAC
			// Component" label rather than changing the list directly.
			task = new AddTask<>(d_mgr, newComp);
			((PyroMod)d_mgr.getDomain()).getTaskManager().exec(task, Intl.intl("New HVAC Component"));
		
			// Refreshes the list view first so that the new component can be selected.
			getList().updateModelView(d_mgr);
			getList().select(newComp);
			updateActions();
		}
	}
	
	// inside a dialog, Type alone would be java.awt.Window.Type
	private static class NewDlgHvac extends NewTypeDlg<IHvacObject, HvacManagerDlg.Type> {
		private static final long serialVersionUID = -1205262744754657282L;

		public NewDlgHvac(Window parent, HvacList hvacMgr) {
			super(parent, Intl.intl("New HVAC Component"), hvacMgr, Intl.intl("Type:"), new guiComboBox(HvacManagerDlg.Type.values()));
		}
		
		protected String getNameSuggestion(PyroMod mod, HvacManagerDlg.Type selectedType) {
			// Generates a name from the registry of the selected type's class, so each type has
			// its own suggestions.
			return mod.getNames(selectedType.getType()).generateName();
		}
		
		protected void validateName(PyroMod mod, HvacManagerDlg.Type selectedType, String name) throws Exception {
			// A name already registered for that class throws NameInUseException.
			if(mod.getNames(selectedType.getType()).isRegistered(name))
				throw new NameInUseException();
		}
		
		public IHvacObject createNewComponent() {
			return getSelectedType().createNewComponent(getSelectedName());
		}
	}
}
