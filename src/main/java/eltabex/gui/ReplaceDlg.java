/*
 * Asks the user to pick a replacement for an object that is in use, from a combo of the given
 * options sorted by Util.sort and shown by name. The short constructor builds the title and
 * warning text from a kind description and the object's name, then passes button code 9 to the
 * full constructor. After the dialog runs, getReplacer returns the combo's selection.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class ReplaceDlg<E extends IPyroObject> extends guiDialog {
	
	private static final long serialVersionUID = 6661616822406494505L;

	private Collection<E> d_replacementOptions = null;
	
	private E d_toReplace = null;
	
	private guiComboBox<E> d_combo = null;
	
	public ReplaceDlg(final String delPrompt, final E obj, Collection<E> replacementOptions) {
		// The warning names the kind of object and the object itself through two numbered format
		// arguments.
		this(String.format(Intl.intl("Replace %s"), delPrompt),
				String.format(Intl.intl("Warning!  The %1$s, %2$s, is in use."), delPrompt, Util.getName(obj)), 
				obj,
				replacementOptions,
				9);
	}
	
	public ReplaceDlg(final String title, final String msg, final E toReplace, 
			Collection<E> replacementOptions, int buttons) {
		super(Application.getApp().getMainFrame(), title, buttons);
		
		d_replacementOptions = replacementOptions;
		d_toReplace = toReplace;
		
		d_combo = getCombo(replacementOptions);
		
		MultiLineLabel prompt = new MultiLineLabel(msg);
		prompt.setColumns(40);
		guiLabel lCombo = new guiLabel(Intl.intl("Replace with:"));
		
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		
		// The prompt spans both columns of row 0, and the combo takes the horizontal weight in row
		// 1, so it widens with the dialog.
		GridBagUtil.add(pane, prompt, 		0, 0, 2, 1, 0, 0, 12, 0,  GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, lCombo,		0, 1, 1, 1, 0, 0, 0,  12, GridBagConstraints.NONE,       0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_combo,		1, 1, 1, 1, 0, 0, 0,  0,  GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		
	}

	/**
	 * Null when nothing is selected, as happens with an empty option list.
	 */
	public E getReplacer() {
		return (E) d_combo.getSelectedItem();
	}
	
	private guiComboBox<E> getCombo(Collection<E> options) {
		List<E> s = Util.sort(options);
		guiComboBox<E> combo = new guiComboBox<E>(s);
		combo.setRenderer(new CellRenderer());
		// With no options nothing is selected, which the renderer shows as None.
		if (!options.isEmpty())
			combo.setSelectedIndex(0);
		return combo;
	}
	
		
	private class CellRenderer extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = 1305437490239228566L;

		@Override
		public Component getListCellRendererComponent(JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
			Component obj = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel lab = (JLabel)obj;
			
			// A null value, such as an empty selection, shows as None; any other value must be an
			// IPyroObject and shows its name.
			if (value == null)
				lab.setText(Intl.intl("None"));
			else
				lab.setText(Util.getName((IPyroObject)value));
			
			return obj;
		}
		
	}

}
