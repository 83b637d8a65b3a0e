/*
 * Shows a modal OK/Cancel warning that an element is in use and lets the user pick its replacement
 * from a sorted combo box. The constructor stores the options, builds the combo through getCombo
 * and lays out the labels. Once the dialog closes, callers read the choice through getReplacer.
 * When no default is given, a "None" entry is listed first and choosing it makes getReplacer
 * return null; a given default is preselected and drawn in bold by the inner renderer.
 */
package eltabex.legacy_2006_2;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.legacy_2006_2.domain.UniqueElement;
import eltabex.legacy_2006_2.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiComboBox;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiPanel;

import thunderheadeng.gui.Application;

public class ReplaceDlg<E extends UniqueElement> extends guiDialog {
	private static final long serialVersionUID = 5510642760911625135L;
	/**
	 * Added only when no default is supplied; as a String it fails every UniqueElement check, so
	 * it sorts first and yields a null replacer.
	 */
	private static final String NONE = "None";
	private Collection<E> d_replacementOptions = null;
	private E d_toReplace = null;
	private E d_defaultOption = null;
	/**
	 * Lets getReplacer turn the selected Object back into an E with a runtime check.
	 */
	private Class<E> d_type = null;
	private guiComboBox d_combo = null;

	public ReplaceDlg(final String title, final E toReplace,
			final Collection<E> replacementOptions, final E defaultOption,
			final Class<E> type) {
		// OK | CANCEL makes guiDialog add both buttons, with OK as the default button.
		super(Application.getApp().getMainFrame(), title, guiDialog.OK
				| guiDialog.CANCEL);
		
		d_type = type;
		
		// Store the set of replacement options.
		d_replacementOptions = replacementOptions;

		// Store the object to replace.
		d_toReplace = toReplace;

		// Store the default object to select for use.
		d_defaultOption = defaultOption;
		
		// Create the combo box.
		d_combo = getCombo(replacementOptions, defaultOption);

		// Create the type description.
		String typeDescription = toReplace.getTypeDescription();

		// Create GUI components.
		guiLabel label0 = new guiLabel("Warning!  The " + typeDescription
				+ ", " + toReplace.getUniqueID() + ", is in use.");
		
		guiLabel label1 = null;
		// Only lowercase vowels count, so "element" gives "an element" while "Element" or
		// "material" gives "a". An empty description skips the charAt calls and gets "a".
		if (typeDescription.length() > 0 &&
				   (typeDescription.charAt(0) == 'a' ||
					typeDescription.charAt(0) == 'e' ||
					typeDescription.charAt(0) == 'i' ||
					typeDescription.charAt(0) == 'o' ||
					typeDescription.charAt(0) == 'u'))
			label1 = new guiLabel("Please select an " + typeDescription
					+ " that will replace " + toReplace.getUniqueID() + ".");
		else
			label1 = new guiLabel("Please select a " + typeDescription
					+ " that will replace " + toReplace.getUniqueID() + ".");
		
		guiLabel blankLabel = new guiLabel("Replace with:");

		// Add the GUI components to the dialog.
		guiPanel dialogPane = getDialogPane();
		dialogPane.setLayout(new GridBagLayout());
		GridBagUtil.add(dialogPane, label0, 0, 0, 2, 1, 0, 0, 6, 0, 0,
				0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(dialogPane, label1, 0, 1, 2, 1, 0, 0, 12, 0, 0,
				0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(dialogPane, blankLabel, 0, 2, 1, 1, 0, 0, 0, 12, 0,
				0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(dialogPane, d_combo, 1, 2, 1, 1, 0, 0, 0, 0, 0,
				0.0, 0.0);
	}
	
	public E getReplacer() {
		// Selecting "None", or having nothing selected, gives null; d_type.cast throws
		// ClassCastException if the element is not an E.
		Object o = d_combo.getSelectedItem();
		if (o instanceof UniqueElement)
			return d_type.cast(o);
		else
			return null;
	}

	private guiComboBox getCombo(Collection<E> replacers,
			E defaultOption) {
		Vector options = new Vector(replacers.size());
		
		// With a default present there is no "None" entry, so the user must pick a real element.
		if (defaultOption == null)
			options.add(NONE);
		
		Iterator it = replacers.iterator();
		while(it.hasNext()) {
			E option = (E)it.next();
			
			options.add(option);
		}
		
		Object[] optionArray = options.toArray();
		
		// Non-elements, here only "None", sort first and elements sort by unique ID. For example,
		// IDs "B" and "A" with no default give ["None", "A", "B"].
		Arrays.sort(optionArray, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof UniqueElement == false &&
					o2 instanceof UniqueElement == false)
					return 0;
				else if (o1 instanceof UniqueElement == false)
					return -1;
				else if (o2 instanceof UniqueElement == false)
					return 1;
				else {
					return ((UniqueElement)o1).getUniqueID().compareTo(
							((UniqueElement)o2).getUniqueID());
				}
			}});
		
		guiComboBox combo = new guiComboBox(optionArray);
		combo.setRenderer(new UniqueElementCellRenderer());
		
		// Without a default the combo keeps its first item selected, which after sorting is
		// "None".
		if (defaultOption != null)
			combo.setSelectedItem(defaultOption);
		
		return combo;
	}
	
	private class UniqueElementCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 6826892529833416760L;

		@Override
		public Component getListCellRendererComponent(JList list, Object o,
				int index, boolean isSelected, boolean cellHasFocus) {
			JLabel jlabel = (JLabel)super.getListCellRendererComponent(
					list, o, index, isSelected, cellHasFocus);
				
				if (o instanceof UniqueElement) {
					String description = ((UniqueElement)o).getUniqueID();
					// This is an identity check, so only the exact default object gets the "
					// (Default)" suffix and bold font. Non-element entries keep the superclass
					// text.
					if (o == d_defaultOption) {
						description += " (Default)";
						jlabel.setFont(jlabel.getFont().deriveFont(Font.BOLD));
					}
					jlabel.setText(description);
				}
				
				return jlabel;
		}
	}
}
