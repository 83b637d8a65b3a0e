package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.theUtil;

/**
 * Edits a {@link TimeFunction}: how a quantity of FDS reaches its value over
 * time (a fan's TAU_FAN, an aircoil's TAU_AC or RAMP_ID, ...). It is made of
 * three components that the caller lays out: a label, a combo box choosing
 * the kind of function, and the editor of the chosen kind (a time constant,
 * or a button editing the ramp of fractions over time).
 * <p>
 * The kinds offered are chosen by the bits of the options: {@link #DEFAULT}
 * (FDS's default, tanh(t/1 s)), {@link #TANH} (a hyperbolic tangent of a
 * time constant), {@link #TSQUARED} (t&sup2; up to a time) and {@link #CUSTOM}
 * (a ramp of fractions over time, for the records that take one).
 */
public class TimeFunctionEditor {
	/** Offers FDS's default function. */
	public static final int DEFAULT = 1;
	/** Offers a hyperbolic tangent ramp-up of a time constant. */
	public static final int TANH = 4;
	/** Offers a t-squared ramp-up to a time. */
	public static final int TSQUARED = 8;
	/** Offers a custom ramp of fractions over time. */
	public static final int CUSTOM = 16;

	/**
	 * These texts name the kinds in the combo box, the cards of the editor panel and the keys of
	 * d_kinds at once, so they must differ from each other.
	 */
	private static final String STR_DEFAULT = Intl.intl("Default");
	private static final String STR_TANH = Intl.intl("Tanh");
	/**
	 * Markup showing t squared; it is the same in every language, so it isn't passed through Intl.
	 */
	private static final String STR_TSQUARED = "<html>t<sup>2</sup></html>";
	private static final String STR_CUSTOM = Intl.intl("Custom");

	/** The time a new time constant starts at, in s. */
	private static final double DEFAULT_TIME = 1.0;

	private final String d_desc;
	private final guiLabel d_label;
	private final guiComboBox<String> d_combo;
	private final CardLayout d_cards;
	private final guiPanel d_editor;

	/** The editors of the kinds offered, by the text the combo box shows for them. */
	private final Map<String, Component> d_kinds = new LinkedHashMap<String, Component>();

	private final ValueField<UnitDouble> d_defaultFld;
	private final ValueField<UnitDouble> d_tanhFld;
	private final ValueField<UnitDouble> d_tsquaredFld;
	private final RampButton d_rampBtn;

	/**
	 * @param desc what is edited (e.g. "Ramp-Up Time"), the label's text
	 * @param options the kinds of function offered: bits among
	 *            {@link #DEFAULT}, {@link #TANH}, {@link #TSQUARED} and
	 *            {@link #CUSTOM}
	 */
	public TimeFunctionEditor(String desc, int options) {
		d_desc = desc;
		d_label = new guiLabel(desc + ":");
		d_combo = new guiComboBox<String>();
		d_cards = new CardLayout();
		d_editor = new guiPanel(d_cards);

		// the time constants are positive times
		UnitDoubleVR positive = UnitDoubleVR.above(new UnitDouble(0, SIUS.unit(2)), false);
		// The default's time constant is shown but can't be edited.
		d_defaultFld = ValueFields.udFld(UnitSystem.getSource(2));
		d_defaultFld.setValue((UnitDouble) TimeFunction.newDefault().val);
		d_defaultFld.setEditable(false);
		d_tanhFld = ValueFields.udFld(UnitSystem.getSource(2), positive);
		d_tanhFld.setValue(SIUS.newud(DEFAULT_TIME, 2));
		d_tsquaredFld = ValueFields.udFld(UnitSystem.getSource(2), positive);
		d_tsquaredFld.setValue(SIUS.newud(DEFAULT_TIME, 2));
		d_rampBtn = new RampButton();

		// The options combine bits, e.g. DEFAULT | TANH = 5 offers Default and Tanh, in this
		// order, whatever the order of the bits.
		if ((options & DEFAULT) != 0)
			addKind(STR_DEFAULT, d_defaultFld);
		if ((options & TANH) != 0)
			addKind(STR_TANH, d_tanhFld);
		if ((options & TSQUARED) != 0)
			addKind(STR_TSQUARED, d_tsquaredFld);
		if ((options & CUSTOM) != 0)
			addKind(STR_CUSTOM, d_rampBtn);
		// Without a kind the combo box would be empty, and loadFunction would have no first kind
		// to fall back on.
		if (d_kinds.isEmpty())
			throw new IllegalArgumentException("A time function editor needs a kind of function to offer");

		d_combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Swing sends DESELECTED for the old item and SELECTED for the new one; only the
				// latter switches the card.
				if (e.getStateChange() == ItemEvent.SELECTED)
					d_cards.show(d_editor, (String) e.getItem());
			}
		});
		// Keeps the combo box from being laid out narrower than its longest kind.
		d_combo.setMinimumSize(d_combo.getPreferredSize());
		// The combo box and the cards agree from the start, on the default or else the first kind
		// offered.
		loadFunction(TimeFunction.newDefault());
	}

	private void addKind(String name, Component editor) {
		d_kinds.put(name, editor);
		d_combo.addItem(name);
		d_editor.add(editor, name);
	}

	public guiLabel getLabel() {
		return d_label;
	}

	/** The combo box choosing the kind of function. */
	public guiComboBox<String> getCombo() {
		return d_combo;
	}

	/** The editor of the kind of function chosen. */
	public guiPanel getEditor() {
		return d_editor;
	}

	/**
	 * Shows the function. FDS's default shows as the default when that is
	 * offered; a kind that isn't offered shows as the first kind offered.
	 */
	public void loadFunction(TimeFunction<?> func) {
		String kind;
		// null shows as FDS's default. When the default isn't offered, a function equal to it goes
		// on to the branches by its class.
		if (func == null || (func.equals(TimeFunction.newDefault()) && d_kinds.containsKey(STR_DEFAULT)))
			kind = STR_DEFAULT;
		else if (func instanceof TimeFunction.TanH) {
			kind = STR_TANH;
			// The fields of kinds not shown keep their values, so choosing another kind in the
			// combo box shows what was last loaded or typed there.
			d_tanhFld.setValue((UnitDouble) func.val);
		} else if (func instanceof TimeFunction.TSquared) {
			kind = STR_TSQUARED;
			d_tsquaredFld.setValue((UnitDouble) func.val);
		} else {
			// Any other function is taken as a custom one: its value must be a Ramp.
			kind = STR_CUSTOM;
			d_rampBtn.setRamp((Ramp) func.val);
		}
		// A kind not offered shows as the first offered, its value kept out of sight in its field
		// or button. A custom function in an editor offering Default and Tanh shows as Default.
		if (!d_kinds.containsKey(kind))
			kind = d_kinds.keySet().iterator().next();
		d_combo.setSelectedItem(kind);
		d_cards.show(d_editor, kind);
	}

	/** The function shown. */
	public TimeFunction<?> saveFunction() {
		// Only the selected kind's editor is read; the others are ignored.
		String kind = (String) d_combo.getSelectedItem();
		if (STR_TANH.equals(kind))
			return new TimeFunction.TanH(d_tanhFld.getValue());
		if (STR_TSQUARED.equals(kind))
			return new TimeFunction.TSquared(d_tsquaredFld.getValue());
		if (STR_CUSTOM.equals(kind))
			return new TimeFunction.Custom(d_rampBtn.getRamp());
		// Also what a selection of no known kind gives.
		return TimeFunction.newDefault();
	}

	/**
	 * Checks the function shown: a time constant must be a positive time, and
	 * a custom ramp must have points. Not checked while the combo box is
	 * disabled (the function is not in use).
	 *
	 * @param showMessage whether to tell the user what is wrong
	 * @param grabFocus whether to put the focus where it is wrong
	 */
	public boolean validateData(boolean showMessage, boolean grabFocus) {
		if (!d_combo.isEnabled())
			return true;
		String kind = (String) d_combo.getSelectedItem();
		if (STR_TANH.equals(kind))
			return d_tanhFld.validateData(showMessage, grabFocus);
		if (STR_TSQUARED.equals(kind))
			return d_tsquaredFld.validateData(showMessage, grabFocus);
		// The times of Tanh and t squared are checked by their fields, against the positive range
		// they were made with.
		if (STR_CUSTOM.equals(kind) && d_rampBtn.getRamp().getRecords().isEmpty()) {
			if (showMessage)
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(d_rampBtn),
						String.format(Intl.intl("Custom %s table must not be empty."), d_desc),
						Intl.intl("Ramp Error"), JOptionPane.ERROR_MESSAGE);
			if (grabFocus)
				d_rampBtn.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Edits the ramp of fractions over time in the ramp dialog; it is
	 * modified when the dialog changed the ramp.
	 */
	private static class RampButton extends JButton implements Modifiable {
		private static final long serialVersionUID = 1L;

		/**
		 * A new button holds an empty ramp, which validateData refuses for Custom until the user
		 * gives points.
		 */
		private Ramp d_ramp = new Ramp(Collections.<Ramp.Entry> emptyList(), RampInputs.TIME, 28);
		private boolean d_modified;

		RampButton() {
			super(Intl.intl("Edit Values") + "...");
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					RampFuncDlg dlg = RampFuncDlg.newTimeFracDlg(d_ramp);
					// The button is modified only when OK gives a ramp other than the one held;
					// setRamp from loadFunction doesn't mark it.
					if (dlg.doModal() == RampFuncDlg.OK) {
						Ramp ramp = dlg.getRamp();
						if (!theUtil.equal(d_ramp, ramp)) {
							d_ramp = ramp;
							d_modified = true;
						}
					}
				}
			});
		}

		Ramp getRamp() {
			return d_ramp;
		}

		void setRamp(Ramp ramp) {
			d_ramp = ramp;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}
	}
}
