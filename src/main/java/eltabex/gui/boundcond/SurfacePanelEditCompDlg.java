/*
 * Edits the components of one surface layer as a table with two columns: mass fraction and
 * material name. Material names are limited to the materials the manager holds, in the order
 * Util.sort returns them. The constructor fills the table from the given components. validateData
 * rejects a table that names a material twice or whose fractions do not sum to 1. getSurfComponent
 * turns the rows back into new components by looking each name up in the material manager.
 */
package eltabex.gui.boundcond;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;

public class SurfacePanelEditCompDlg extends guiDialog {
	private static final long serialVersionUID = 6170676201237742926L;
	private guiTableEditor d_editor;
	private guiTable d_table;
	private final Collection<SurfComposition.SurfLayer.SurfComponent> d_surfComp;
	private final MaterialManager d_matMgr;
	/**
	 * setRowLimit uses this value to cap the table at 20 rows.
	 */
	private final int d_rowLimit = 20;

	public SurfacePanelEditCompDlg(Collection<SurfComposition.SurfLayer.SurfComponent> surfComp, MaterialManager matMgr) {
		super(Application.getApp().getActiveFrame(), Intl.intl("Composition"), 9);
		d_surfComp = surfComp;
		d_matMgr = matMgr;
		String[] colNames = new String[] {Intl.intl("Mass Fraction"), Intl.intl("Material")};
		guiPanel panel = getDialogPane();
		panel.setLayout(new GridBagLayout());

		// Initialize shared table components.
		d_table = guiTableUtil.fixedColumnTable(colNames, new Class[] {Double.class, String.class});
		d_table.setRowLimit(d_rowLimit);

		// Initialize material column.
		List<Material> materialsList = Util.sort(d_matMgr);
		// The names are copied in order into an array used as the options of column 1, so a
		// material cell can only hold the name of a material in the manager.
		String[] materials = new String[materialsList.size()];
		int materialCount = 0;
		for (final Material material : materialsList)
			materials[materialCount++] = material.getName();
		d_table.setColumnOptions(1, materials);
		// Null cells are disallowed so that noDuplicates and massFracOne can read every cell
		// without null checks.
		d_table.setNullValuesAllowed(false);

		d_editor = new guiTableEditor(d_table, 30);
		d_editor.setPreferredSize(new Dimension(410, 250));
		GridBagUtil.add(panel, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
		d_editor.getTable().autoSizeColumns(200);
		loadData();
		setResizable(true);
		setMinimumSizeEnabled(true);
		loadPreferredSize(PyroPrefs.LastRampDlgSizeX.key.toString(), PyroPrefs.LastRampDlgSizeY.key.toString());
	}

	// Check for duplicates materials in the table model
	private boolean noDuplicates(TableModel model) {
		int rowCount = model.getRowCount();

		for (int i = 0; i < rowCount; i++) {
			Object val1 = model.getValueAt(i, 1);
			for (int j = 0; j < i; j++) {
				Object val2 = model.getValueAt(j, 1);
				if (val1.equals(val2))
					return false;
			}
		}
		return true;
	}

	// Check that the mass fractions add to 1.
	private boolean massFracOne(TableModel model) {
		int rowCount = model.getRowCount();
		double sumMassFrac = 0;

		for (int i = 0; i < rowCount; i++) {
			double massFrac = ((Double) model.getValueAt(i, 0)).doubleValue();
			sumMassFrac += massFrac;
		}
		
		if (sumMassFrac < 0.999999 || sumMassFrac > 1.000001)
			return false;
	
		return true;
	}

	/**
	 * A null collection leaves the table empty. Otherwise rows are appended in the collection's
	 * iteration order, each holding the fraction and the material's name.
	 */
	private void loadData() {
		if (d_surfComp == null)
			return;

		ResizableTableModel model2 = (ResizableTableModel) d_table.getModel();
		int i = 0;
		for (final SurfComposition.SurfLayer.SurfComponent comp: d_surfComp) {			
			final Object[] vals = new Object[] {comp.d_massFraction, comp.d_material.getName()};
			model2.insertRow(i++, vals);
		}
	}

	@Override
	public boolean validateData(boolean ignoreNull, boolean fromDlg) {
		if (!super.validateData(ignoreNull, fromDlg))
			return false;

		TableModel tb = d_editor.getTable().getModel();

		// Don't allow duplicate materials in the component list.
		if (!noDuplicates(tb)) {
			showMessageBox(Intl.intl("Error: Duplicate materials are not permitted."));
			requestFocusHack();
			return false;
		}
		
		if (!massFracOne(tb)) {
			showMessageBox(Intl.intl("Error: Mass fraction must add up to 1"));
			requestFocusHack();
			return false;
		}
		return true;
	}

	/**
	 * Rows with an empty cell are skipped rather than rejected. Each row becomes a new
	 * SurfComponent, so the collection given to the constructor is not changed by this dialog.
	 */
	public Collection<SurfComposition.SurfLayer.SurfComponent> getSurfComponent() {
		// Transform each row in the table to a SurfComponent,
		// if values of entry exist
		int rowCount = d_table.getRowCount();
		Collection<SurfComposition.SurfLayer.SurfComponent> result = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			if(d_table.getValueAt(i,0) != null && d_table.getValueAt(i, 1) != null ){
				double massFraction = ((Double)d_table.getValueAt(i, 0)).doubleValue();
				Material material = d_matMgr.get((String)d_table.getValueAt(i, 1));
				result.add(new SurfComposition.SurfLayer.SurfComponent(massFraction, material));	
			}
		}
		return result;
	}
}
