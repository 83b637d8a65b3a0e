package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.guiComboBox;

/**
 * This class is a ComboBox which shows the Composites below a root
 * Composite, arranged in a hierarchy and with a custom renderer.
 */
public class CompositeComboBox<T extends IPyroObject> extends guiComboBox<Composite<T>> {
	private static final long serialVersionUID = 2459551803233136512L;
	private Composite<T> d_root;
	
	/**
	 * Class to render a Composite ComboBox list.
	 */
	private class CompositeListRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 4709447998906858843L;
		/**
		 * Pixels of extra left indent per level below the root; a composite two levels down is
		 * shifted 2*16 = 32 pixels past the label's inset.
		 */
		private static final int OFFSET = 16;
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if(value instanceof Composite) {
			    Composite<?> c = (Composite<?>)value;
			    
			    label.setText(c.getName());
				
				// Assumes every listed composite belongs to a PyroMod domain; any other domain
				// type fails this cast.
				PyroMod mod = (PyroMod)c.getDomain();
				Icon[] icons = TVEntryPoints.ep(c).getIcons(mod, c);
				
				// Index 0 is shown when enabled and index 1 when disabled, so getIcons must return
				// at least two icons.
				label.setIcon(icons[0]);
				label.setDisabledIcon(icons[1]);
				
				// Indent each entry according to its depth below the root
				label.setBorder(
				        BorderFactory.createEmptyBorder(0, 
				                label.getInsets().left + getDepth(c)*OFFSET,
				                0,
				                0));
			}
			
			return label;
		}
	}
	
	/**
	 * The renderer is installed before update() builds the model, so the first rendering already
	 * indents.
	 */
	public CompositeComboBox(Composite<T> root) {
		// Tell the cb to use My renderer
		this.setRenderer(new CompositeListRenderer());
		
		d_root = root;
		this.update();
	}
	
	/**
	 * The selection is carried over only if the old composite is still in the new root's
	 * hierarchy.
	 */
	public void setRoot(Composite<T> root) {
		d_root = root;
		this.update();
		repaint();
	}
	
	/**
	 * Updates the CB's displayed items, flattening the Composite
	 * structure.
	 */
	public void update() {
		// Keep the currently selected composite
		Composite<?> currSelection = (Composite<?>)getSelectedItem();
		
		// The root itself is passed in, so it is flattened along with its descendants.
		Collection<Composite> d = Hierarchy.flatten
			(Arrays.asList(d_root), Composite.class);
		this.setModel(new DefaultComboBoxModel<Composite<T>>
		(d.toArray(new Composite[d.size()])));
		
		// Set the selected composite to what it was before.  This
		// may cause problems in the case that the selected composite
		// was removed from the composite hierarchy.  In that case,
		// nothing will be selected.
		if(currSelection != null)
			setSelectedItem(currSelection);
	}
	
	/**
	 * Widens to at least 150 pixels so short names do not leave a tiny box; the height is left
	 * unchanged.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		
		// Make sure the dimensions are large enough
		if(d.width < 150)
			d.width = 150;
		
		return d;
	}
	
	public void setSelectedComposite(Composite<T> c) {
		setSelectedItem(c);
	}
	
	@SuppressWarnings("unchecked")
    public Composite<T> getSelectedComposite() {
		return (Composite<T>)getSelectedItem();
	}
	
	/**
	 * Gets the depth of the specified composite, where 0 is 
	 * the root composite.
	 */
	private int getDepth(Composite<?> c) {
		// Counts parent steps until the root is reached, so the root is 0. A composite outside the
		// root's chain counts every step up to a null parent.
		int depth = 0;
		
		// Go up the chain and increment the depth
		for(IPyroObject o = c; o != d_root && o != null; o = o.getParent())
			++depth;
		
		return depth;
	}
}
