package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.DoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * What the editors of surfaces and materials share: fields of values in SI
 * units that accept only the values FDS accepts, combo boxes of model objects
 * shown by name, and telling the user what is wrong.
 */
final class EditorUtil {
	private EditorUtil() {
	}

	/** A field of values of the unit type (see {@link UnitSystem}) greater than 0. */
	static ValueField<UnitDouble> positiveFld(int unitType, double value) {
		// The false excludes 0, so 0 is refused. The value is kept in SI units.
		return widen(ValueFields.udFld(SIUS.newud(value, unitType), UnitDoubleVR.above(SIUS.newud(0, unitType), false),
				UnitSystem.getSource(unitType)));
	}

	/** A field of values of the unit type that are not negative. */
	static ValueField<UnitDouble> nonNegativeFld(int unitType, double value) {
		// The true includes 0 as a valid value.
		return widen(ValueFields.udFld(SIUS.newud(value, unitType), UnitDoubleVR.above(SIUS.newud(0, unitType), true),
				UnitSystem.getSource(unitType)));
	}

	/** A field of any value of the unit type. */
	static ValueField<UnitDouble> valueFld(int unitType, double value) {
		return widen(ValueFields.udFld(SIUS.newud(value, unitType), UnitDoubleVR.unbounded(), UnitSystem.getSource(unitType)));
	}

	/** The field, wide enough for a value and its unit. */
	private static <T> ValueField<T> widen(ValueField<T> fld) {
		// Only the width is fixed, at 130 px. The field keeps its own height.
		fld.setPreferredSize(new Dimension(130, fld.getPreferredSize().height));
		return fld;
	}

	/** A field of numbers from 0 to 1 (an emissivity, a fraction). */
	static ValueField<Double> fractionFld(double value) {
		// Both ends are included, so 0 and 1 are accepted.
		return new ValueField<Double>(new DoubleFormat(), DoubleVR.between(0, 1, true, true), value);
	}

	/**
	 * Makes the combo box list the objects, sorted by name, after the entry
	 * standing for none when there is one; the object selected stays so when
	 * it is still listed.
	 *
	 * @param noneText the text of the entry for none (null); null for no such entry
	 */
	static void fill(guiComboBox<Object> combo, Collection<?> objs, String noneText) {
		Object selected = combo.getSelectedItem();
		List<Object> items = Util.sort(objs);
		if (noneText != null)
			items.add(0, null);
		combo.setItems(items);
		combo.setRenderer(new NameRenderer(noneText));
		// The previous selection is kept when it is still listed. Otherwise the first item is
		// selected (the none entry when there is one), or null when the list is empty.
		combo.setSelectedItem(selected != null && items.contains(selected) ? selected : items.isEmpty() ? null : items.get(0));
	}

	/** Shows objects by name, and null as the text given. */
	static class NameRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		private final String d_noneText;

		NameRenderer(String noneText) {
			d_noneText = noneText;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Without a none text, a null cell shows a space rather than an empty string, which
			// keeps the row at its normal height.
			String text = value == null ? (d_noneText == null ? " " : d_noneText) : Util.getName(value);
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Puts back the states that check boxes and radio buttons give the
	 * controls linked to them ({@link thunderheadeng.gui.LinkStatus}), after
	 * the container and all it holds were enabled at once.
	 */
	static void refreshLinks(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton) {
				// Setting the same enabled state fires no change, so the state is flipped and then
				// flipped back. This makes the linked controls apply it again.
				boolean on = child.isEnabled();
				child.setEnabled(!on);
				child.setEnabled(on);
			}
			// Buttons are containers too, so everything nested is reached.
			if (child instanceof Container)
				refreshLinks((Container) child);
		}
	}

	/**
	 * Tells the user (when asked to) what is wrong with an entry, in the
	 * window of the component.
	 *
	 * @return false, for the editors' checks to return
	 */
	static boolean refuse(Component comp, boolean showMessage, String message) {
		if (showMessage)
			guiDialog.showInvalidEntryMessage(comp, message);
		// Always false, so a check can return refuse(...) directly.
		return false;
	}
}
