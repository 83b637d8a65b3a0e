/*
 * Edits the evacuation use and evacuation mesh of a selection of FDS objects through two combo
 * boxes. load reads each setting across the selection with Composite.getProperty and fills the
 * combos. When the objects disagree on a setting, it adds a MULTIPLE entry to that combo. save
 * reads the two selections back and writes EvacProps values to the objects. Two inner renderers
 * turn the raw combo values (integers, grids, null and MULTIPLE) into display text.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class EvacPanel extends guiPanel {
	private static final long serialVersionUID = 2541253062723710927L;
	// 0 = default, 1 = fire only, 2 = evac only
	private static final List<Integer> evacuationOpts = Arrays.
		asList(0, 2, 1);
	
	/**
	 * Sentinel compared by identity that stands for differing values; cbInit puts it first in a
	 * combo and both renderers show it as <multiple>.
	 */
	private static final Object MULTIPLE = new Object();
	
	private guiComboBox d_cbEvacuation;
	private guiComboBox d_cbMeshId;

	/**
	 * Property for the evacuation use of an object.
	 *
	 */
	public static final Composite.IObjectProp evacPropEvacuation = new Composite.AObjectProp<FDSObject, Integer>(FDSObject.class) {

		// Both props refuse to set; save writes through setEvac with EvacProps.get instead, so
		// these props serve only to read a common value.
		@Override
		public void set(FDSObject obj, Integer value) {
			throw new UnsupportedOperationException(Intl.intl("Use the direct setter to avoid cluttering the EvacProps pool."));
		}
		
		@Override
		public Integer get(FDSObject obj) {
			return obj.getEvac().evacuation;
		}
	};
	
	/**
	 * Property for the evacuation mesh of an object.
	 *
	 */
	public static final Composite.IObjectProp evacPropMeshId = new Composite.AObjectProp<FDSObject, Grid>(FDSObject.class) {
		@Override
		public void set(FDSObject obj, Grid value) {
			throw new UnsupportedOperationException(Intl.intl("Use the direct setter to avoid cluttering the EvacProps pool."));
		}
		
		@Override
		public Grid get(FDSObject obj) {
			// A null mesh corresponds to the Default entry at the top of the mesh combo.
			return obj.getEvac().mesh;
		}
	};
	
	public EvacPanel() {
		super();
		int row = 0;
		
		guiLabel lblEvac = new guiLabel(Intl.intl("Use In:"));
		lblEvac.setToolTipText("EVACUATION");
		d_cbEvacuation = new guiComboBox();
		d_cbEvacuation.setRenderer(new CbRendererEvacuation());
		
		guiLabel lblMesh = new guiLabel("Mesh:");
		lblMesh.setToolTipText("MESH_ID");
		d_cbMeshId = new guiComboBox();
		d_cbMeshId.setRenderer(new CbRendererMeshId());
		
		// layout
		setLayout(new GridBagLayout());
		
		GridBagUtil.add(this, lblEvac,        0, row, 1, 1, 0, 0, 6, 12, 0, 0d, 0d, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cbEvacuation, 1, row, 1, 1, 0, 0, 6, 0, 0, 0d, 0d, GridBagConstraints.WEST);
		row++;
		
		GridBagUtil.add(this, lblMesh,    0, row, 1, 1, 0, 0, 6, 12, 0, 0d, 0d, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cbMeshId, 1, row, 1, 1, 0, 0, 6, 0, 0, 0d, 0d, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(this);
	}
	
	public void load(PyroMod mod, Collection<? extends FDSObject> objs) {
		Vector<Object> evacuationData = new Vector<>(evacuationOpts);
		// Mesh options are the flattened grids of the model with null in front as Default; both
		// vectors are new on each call, so cbInit can insert MULTIPLE without touching
		// evacuationOpts.
		Vector<Object> meshData = new Vector<>(mod.getGridManager().flatten());
		meshData.add(0, null);
		
		Object evacuationVal = Composite.getProperty(evacPropEvacuation, objs);
		Object meshVal = Composite.getProperty(evacPropMeshId, objs);
		
		cbInit(d_cbEvacuation, evacuationData, evacuationVal);
		cbInit(d_cbMeshId, meshData, meshVal);
	}
	
	private void cbInit(guiComboBox cb, Vector<Object> data, Object value) {
		// When the selection disagrees, MULTIPLE is inserted at index 0 and selected, so
		// <multiple> shows until the user picks a concrete value.
		if (value == Composite.NON_UNIFORM) {
			data.add(0, MULTIPLE);
			value = MULTIPLE;
		}
		
		cb.setModel(new DefaultComboBoxModel<>(data));
		cb.setSelectedItem(value);
	}
	
	public void save(PyroMod mod, Collection<? extends FDSObject> objs) {
		Object evac = d_cbEvacuation.getSelectedItem();
		Object mesh = d_cbMeshId.getSelectedItem();
		
		// Both combos still at <multiple> means nothing was decided, so every object keeps its
		// settings.
		if (evac == MULTIPLE && mesh == MULTIPLE) {
			return;
		}
		else if (evac == MULTIPLE || mesh == MULTIPLE) {
			// Only one field was decided, so each object keeps its own value for the other; e.g.
			// evac at MULTIPLE and mesh grid G, an object with evacuation 2 gets EvacProps.get(2,
			// G).
			for (FDSObject obj : objs) {
				Integer evacVal = (evac == MULTIPLE) ? Integer.valueOf(obj.getEvac().evacuation) : (Integer)evac;
				Grid meshVal = (mesh == MULTIPLE) ? obj.getEvac().mesh : (Grid)mesh;
				
				obj.setEvac(EvacProps.get(evacVal, meshVal));
			}
		}
		else {
			// Both fields decided: one EvacProps is built once and set on every object through
			// FDSObject.evacProp.
			EvacProps props = EvacProps.get((Integer)evac, (Grid)mesh);
			Composite.setProperty(FDSObject.evacProp, props, objs);
		}
	}
	
	private class CbRendererEvacuation extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = 5860300054815079712L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The superclass call sets colours and a default text from the value before the text
			// is replaced below.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value == MULTIPLE) {
				setText(Intl.intl("<multiple>"));
			}
			else {
				// Values other than 0, 1 and 2 match no case and keep the text set by the
				// superclass call.
				switch ((Integer)value) {
				case 0:
					setText(Intl.intl("Default"));
					break;
				case 1:
					setText(Intl.intl("Fire Only"));
					break;
				case 2:
					setText(Intl.intl("Evac Only"));
					break;
				}
			}
			
			return this;
		}
	}
	
	private class CbRendererMeshId extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = 8666832609776817309L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value == MULTIPLE) {
				setText(Intl.intl("<multiple>"));
			}
			else if (value != null) {
				setText(((Grid)value).getName());
			}
			else {
				setText(Intl.intl("Default"));
			}
			
			return this;
		}
	}

}
