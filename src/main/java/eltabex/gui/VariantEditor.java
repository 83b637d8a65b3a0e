/*
 * Builds a Swing row for editing a Variant: a label or visibility check box, a combo box of the
 * profile's allowable types, and a CardLayout panel holding one editor card per type. The
 * constructor adds one combo item and one card per allowable type, keyed by display name, and
 * stores that type's profile and any value field or ramp action in maps under the same key.
 * Selecting a combo item shows the card with that key. getValue and validateData look up the
 * selected key's profile to choose what to read. init(Variant) loads a value into the card whose
 * profile type matches and selects it. Ramp cards keep their data in Action properties that a
 * dialog edits.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.FractionalRampProfile;
import eltabex.domain.variant.IRampProfile;
import eltabex.domain.variant.IVarTypeProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * This class represents a GUI component that can be used to edit a
 * variant property.
 */
public class VariantEditor {

	public static final String DEFAULT = "Default :";
	public static final String RAMP = "Custom :";
	public static final String TANH = "Tanh";
	public static final String TSQUARED = "<html>t<sup>2</sup></html>";

	private final String d_strId;

	private final VariantProfile d_varProfile;	//the variant type profile that drives this variant editor

	/**
	 * Items are the untranslated display names, which also name the cards and key every map. The
	 * renderer translates them only for display.
	 */
	private guiComboBox<String> d_combo;
	private guiLabel d_rampLab;

	private String d_valDesc;
	private guiCheckBox d_cb;	//visibility control for the whole UI portion - may not exist

	//cards allow the same space to represent multiple possibilities at a time
	private final CardLayout d_cards;
	private final guiPanel d_cardPanel;

	//keyed on displayed name - each is initialized depending on profile type
	private Map<String, ValueField> d_fldMap;
	private Map<String, IVarTypeProfile> d_varProfiles;

	private Map<String, RampAction> d_rampMap;
	private Map<String, FracRampAction> d_fracRampMap;

	private Map<String, JButton> d_buttons;	//buttons to launch dialogs

	/**
	 * Set through setToolTipLookUp and read nowhere else in this class.
	 */
	private Hashtable d_tipTable = null;	//table for creating tool tips

	public VariantEditor(String strId, String valDesc, VariantProfile type) {
		this(strId, valDesc, type, false);
	}

	public VariantEditor(String id, VariantProfile t, boolean makeVisible) {
		this(id, id, t, makeVisible);
	}

	public VariantEditor(String strId, String valDesc, VariantProfile type, boolean makeVisible) {
		d_strId = strId;
		d_valDesc = valDesc;
		d_varProfile = type;

		d_combo = new guiComboBox<String>();
		// The default renderer is kept so the wrapper can pass it the translated text and keep the
		// usual look and selection colours.
		final ListCellRenderer originalRenderer = d_combo.getRenderer();
		d_combo.setRenderer(new ListCellRenderer<String>() {
			public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
				value = Intl.intl(value);
				return originalRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
		// Card names and combo items are the same strings, so showing the selected item always
		// brings up the editor for that type.
		d_combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				String key = (String) d_combo.getSelectedItem();
				d_cards.show(d_cardPanel, key);
			}
		});

		d_fldMap = new HashMap<String, ValueField>();
		d_varProfiles = new HashMap<String, IVarTypeProfile>();

		d_rampMap = new HashMap<String, RampAction>();
		d_fracRampMap = new HashMap<String, FracRampAction>();

		d_buttons = new HashMap<String, JButton>();

		d_rampLab = new guiLabel(strId + ":");
		d_cards = new CardLayout();
		d_cardPanel = new guiPanel(d_cards);

		// The check box must exist before the options are added, because addComboOption links each
		// field and button to it only when d_cb is not null.
		if (makeVisible) {
			d_cb = new guiCheckBox(strId);
			// At this point the maps are empty, so this links only the combo and the label. Fields
			// and buttons are linked one at a time as each option is added.
			LinkStatus.link(d_cb, getComponents());
		}

		for (IVarTypeProfile profile : d_varProfile.getAllowableTypes())
			addComboOption(profile);

		// This runs after every option is added, so the minimum width fits the widest item and the
		// combo cannot shrink below it.
		d_combo.setMinimumSize(d_combo.getPreferredSize());
	}

	/**
	 * Each allowable type gets a card: an empty panel for the default or unknown types, a unit
	 * value field for a constant, or an edit button for a ramp. A key that appears twice
	 * overwrites the earlier map entries.
	 */
	private void addComboOption(IVarTypeProfile profile) {
		String key = profile.getDisplayName();
		Variant value = profile.getDefaultValue();

		d_combo.add(key);

		guiPanel newCard = null;
		if (profile instanceof DefaultProfile)
			newCard = new guiPanel();
		else if (profile instanceof ConstProfile) {

			// A constant profile's default value is taken to hold a UnitDouble, and the field's
			// units come from the profile's unit type.
			UnitDouble ud = (UnitDouble) value.val;
			ValueField fld = ValueFields.udFld(UnitSystem.getSource(
					((ConstProfile) profile).unitType));
			fld.setValue(ud);

			newCard = new guiPanel(new GridBagLayout());
			new GridBagHelper(newCard, false).addRow(new Object[] {fld});
			if (d_cb != null)
				LinkStatus.link(d_cb, new Component[] {fld});

			d_fldMap.put(key, fld);
		} else if (profile instanceof IRampProfile) {

			newCard = new guiPanel(new GridBagLayout());

			RampBtn btn;
			// A fractional ramp profile is also an IRampProfile, so it is sorted out here. It uses
			// its own action that also carries a constant, and it is stored in d_fracRampMap
			// instead of d_rampMap.
			if (profile instanceof FractionalRampProfile) {

				FracRampAction action = new FracRampAction(
						d_strId + ":", d_valDesc, (FractionalRampProfile) profile);
				d_fracRampMap.put(key, action);
				btn = new RampBtn(newCard.getComm(), action);
			} else {	//regular ramp

				RampAction action = new RampAction(d_valDesc, (IRampProfile) profile);
				d_rampMap.put(key, action);
				btn = new RampBtn(newCard.getComm(), action);
			}
			new GridBagHelper(newCard, false).addRow(new Object[] {btn});
			if (d_cb != null)
				LinkStatus.link(d_cb, new Component[] {btn});

			d_buttons.put(key, btn);
			// The card's Comm is the button's modification listener and also hears its clicks.
			btn.addActionListener(newCard.getComm());
		} else
			newCard = new guiPanel();

		d_cardPanel.add(newCard, key);
		d_varProfiles.put(key, profile);
	}

	/**
	 * Places the visible label (the check box when present), the combo and the editor at columns
	 * x, x+1 and x+2 of row y. For example, x = 2 fills columns 2, 3 and 4. The right inset
	 * between cells is fixed at 6, and the caller's right inset is used only on the editor.
	 */
	public void addToPanel(guiPanel pnl, int x, int y, int top, int left, int bottom, int right)	{
		GridBagUtil.add(pnl, getVisLabel(),
				x + 0, y, 1, 1, top, left, bottom, 6,
				GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(pnl, getCombo(),
				x + 1, y, 1, 1, top, 0, bottom, 6,
				GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(pnl, getEditor(),
				x + 2, y, 1, 1, top, 0, bottom, right,
				GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		pnl.validate();
	}

	/**
	 * Adds a single row and then finalizes it. Use the GridBagHelper overload to put several
	 * editors into one panel.
	 */
	public void addToPanel(guiPanel parent) {
		GridBagHelper h = new GridBagHelper(parent, true);
		addToPanel(h);
		h.finalizeRows();
	}

	public void addToPanel(GridBagHelper h) {
		// These helper variants always use the plain label, even when a visibility check box
		// exists.
		h.addRow(new Object[] {
				getLabel(),
				getCombo(),
				getEditor()
		});
	}

	public void addToPanel(GridBagHelper h, GridBagHelper.Fill labWeight, GridBagHelper.Fill comboWeight, GridBagHelper.Fill editorWeight) {
		h.addRow(new Object[] {
				getLabel(),
				labWeight,
				getCombo(),
				comboWeight,
				getEditor(),
				editorWeight,
				0
		});
	}

	public String getStrLabel() {
		return d_strId;
	}

	/**
	 * Only ramp types are checked. Default and constant types always pass. The fractional test
	 * must come first, because a fractional profile also matches IRampProfile, and its key has no
	 * entry in d_rampMap.
	 */
	public boolean validateData(boolean hierarchical, boolean focus) {
		boolean bRet = true;
		String key = (String) d_combo.getSelectedItem();

		IVarTypeProfile varProfile = d_varProfiles.get(key);

		if (varProfile instanceof FractionalRampProfile) {
			FracRampAction fracAction = d_fracRampMap.get(key);
			JButton btn = d_buttons.get(key);
			// Failures are reported against the ramp button, or the combo if there is no button.
			bRet = validateRamp(hierarchical, focus, btn != null ? btn : d_combo, fracAction.getRamp());
		} else if (varProfile instanceof IRampProfile) {
			RampAction action = d_rampMap.get(key);
			JButton btn = d_buttons.get(key);
			bRet = validateRamp(hierarchical, focus, btn != null ? btn : d_combo, action.getRamp());
		}

		return bRet;
	}

	private boolean validateRamp(boolean hierarchical, boolean focus, Component comp, Ramp r) {
		// An empty ramp passes only if its component is disabled or hidden. For example, an empty
		// table behind a hidden button returns true, while the same table behind a visible,
		// enabled button returns false.
		boolean bRet = !r.isEmpty() || !comp.isEnabled() || !comp.isVisible();

		if (!bRet) {
			// hierarchical chooses whether the user sees an error dialog. focus, checked on its
			// own, moves focus to the component that failed.
			if (hierarchical) {
				String message = String.format(Intl.intl("Custom %s table must not be empty."), d_valDesc);
				String title = Intl.intl("Ramp Error");
				JOptionPane.showMessageDialog(
						SwingUtilities.getWindowAncestor(comp), message, title, JOptionPane.ERROR_MESSAGE);
			}
			if (focus)
				comp.requestFocus();
		}

		return bRet;
	}

	/**
	 * Returns null when the selected key matches no stored profile. The fractional branch has to
	 * come before the IRampProfile branch for the same reason as in validateData.
	 */
	public Variant getValue() {
		Variant rtn = null;

		String key = (String) d_combo.getSelectedItem();
		IVarTypeProfile varProfile = d_varProfiles.get(key);

		if (varProfile instanceof DefaultProfile) {
			rtn = Variant.DEFAULT;
		} else if (varProfile instanceof ConstProfile) {
			ValueField fld = d_fldMap.get(key);
			rtn = Variant.constant((UnitDouble) fld.getValue());
		} else if (varProfile instanceof FractionalRampProfile) {
			FracRampAction action = d_fracRampMap.get(key);

			rtn = Variant.fracRamp(action.getConst(), action.getRamp());
		} else if (varProfile instanceof IRampProfile) {
			RampAction action = d_rampMap.get(key);
			rtn = Variant.ramp(action.getRamp());
		}

		return rtn;
	}

	private void init(String key) {
		init(key, true);
	}

	/**
	 * Selecting the key makes the item listener switch cards. visible sets the check box state
	 * when one exists.
	 */
	private void init(String key, boolean visible) {
		d_combo.setSelectedItem(key);
		if (d_cb != null)
			d_cb.setSelected(visible);
	}

	public boolean init(Variant value) {
		return this.init(value, true);
	}

	/**
	 * Takes the first entry whose profile type equals the value's type, in HashMap iteration
	 * order. Returns false, and leaves the selection and fields unchanged, when no allowable type
	 * matches.
	 */
	public boolean init(Variant value, boolean visible) {
		boolean bRet = false;

		Variant.Type type = value.getType();
		for (Map.Entry<String, IVarTypeProfile> profileEntry : d_varProfiles.entrySet()) {
			if (profileEntry.getValue().getType() == type) {
				editComboOption(profileEntry.getKey(), value);
				init(profileEntry.getKey(), visible);
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/**
	 * The branch is chosen by the value's kind, not by the profile. This works because init passes
	 * only keys whose profile type matches the value's type, so the needed field or action exists
	 * under that key.
	 */
	private void editComboOption(String key, Variant value) {
		IVarTypeProfile profile = d_varProfiles.get(key);

		if (value.isConstant()) {
			ValueField fld = d_fldMap.get(key);
			fld.setValue((UnitDouble) value.val);
		} else if (value.isRamp()) {
			RampAction action = d_rampMap.get(key);
			action.setRamp((Ramp) value.val);
		} else if (value.isFractionalRamp()) {
			FracRampAction action = d_fracRampMap.get(key);
			Variant.FractionalRamp fr = (Variant.FractionalRamp) value.val;
			action.setRamp(fr.fractionalRamp);
			action.setConst(fr.constInput);
		}
	}

	/**
	 * Returns the check box when one was created, so a visible editor gets a toggle instead of a
	 * plain label.
	 */
	public Component getVisLabel() {
		return d_cb == null ? getLabel() : getCheckBox();
	}

	public guiLabel getLabel() {
		return d_rampLab;
	}

	public guiCheckBox getCheckBox() {
		return d_cb;
	}

	public guiComboBox getCombo() {
		return d_combo;
	}

	public guiPanel getEditor() {
		return d_cardPanel;
	}

	/**
	 * An editor without a check box always counts as enabled.
	 */
	public boolean isEnabled() {
		if (d_cb == null)
			return true;
		return d_cb.isSelected();
	}

	/**
	 * Set the tooltip lookup table for this editor.
	 *
	 * @param lookup the tooltip table
	 */
	public void setToolTipLookUp(Hashtable lookup) {
		d_tipTable = lookup;
	}

	/**
	 * Returns the combo, the label, every constant field and every ramp button, but not the check
	 * box that controls them.
	 */
	public Component[] getComponents() {
		List<Component> comps = new ArrayList<Component>();
		comps.add(d_combo);
		comps.add(d_rampLab);
		comps.addAll(d_fldMap.values());
		comps.addAll(d_buttons.values());

		return comps.toArray(new Component[comps.size()]);
	}

	/**
	 * Keeps a ramp and a constant as Action properties, so every change fires a
	 * PropertyChangeEvent that the button hears.
	 */
	private static class FracRampAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		private static final String PROP_RAMP = "ramp", PROP_CONST = "const";

		private final String d_rampValDesc;	//description for the ramp variable
		private final String d_constValDesc;	//description for the constant variable
		private final FractionalRampProfile d_rampProfile;

		public FracRampAction(String strId, String desc, FractionalRampProfile rampProfile) {
			super(Intl.intl("Edit Values") + "...");	//hardcoded action name

			// The constant is described by the editor id plus a colon, and the ramp by the value
			// description.
			d_constValDesc = strId;
			d_rampValDesc = desc;

			d_rampProfile = rampProfile;

			// The initial ramp and constant come from the profile's default. No button is
			// listening yet, so this does not mark anything as modified.
			Variant.FractionalRamp val = (Variant.FractionalRamp) d_rampProfile.getDefaultValue().val;
			setRamp(val.fractionalRamp);
			setConst(val.constInput);
		}

		public void setRamp(Ramp ramp) {
			putValue(PROP_RAMP, ramp);
		}

		public Ramp getRamp() {
			return (Ramp) getValue(PROP_RAMP);
		}

		public void setConst(UnitDouble constInput) {
			putValue(PROP_CONST, constInput);
		}

		public UnitDouble getConst() {
			return (UnitDouble) getValue(PROP_CONST);
		}

		public void actionPerformed(ActionEvent e) {
			UnitDouble origConst = getConst();
			Ramp origRamp = getRamp();

			RampFuncDlg dlg = new RampFuncDlg(origRamp.getDefaultInput(), origRamp.getFUnitType(), d_rampValDesc,
					d_rampProfile.getRampInputs(EltaBex.getApp().getMediator()),
					d_rampProfile.constUnitType, d_constValDesc);

			dlg.loadData(origRamp);			//ramp
			dlg.loadData(origConst);	//constant value

			// A return of 1 is treated as acceptance. Each part is stored only when theUtil.equal
			// reports a change, so an accepted dialog with no edits fires no property change.
			if (dlg.doModal() == 1) {
				Ramp newRamp = dlg.getRamp();
				if (!theUtil.equal(origRamp, newRamp))
					setRamp(newRamp);

				UnitDouble newConstVal = dlg.getConstVal();
				if (!theUtil.equal(origConst, newConstVal))
					setConst(newConstVal);
			}

		}
	}

	/**
	 * Like FracRampAction, but it holds only the ramp property.
	 */
	private static class RampAction extends AbstractAction {

		private static final long serialVersionUID = 961933547288309311L;
		private static final String PROP_RAMP = "ramp";

		private final String d_valDesc;
		private final IRampProfile d_rampType;

		public RampAction(String desc, IRampProfile rampType) {
			super(Intl.intl("Edit Values") + "...");	//hardcoded action name

			d_valDesc = desc;

			d_rampType = rampType;

			// The profile's default value is taken to hold a Ramp.
			setRamp((Ramp) d_rampType.getDefaultValue().val);
		}

		public void setRamp(Ramp ramp) {
			putValue(PROP_RAMP, ramp);
		}

		public Ramp getRamp() {
			return (Ramp) getValue(PROP_RAMP);
		}

		public void actionPerformed(ActionEvent e) {
			Ramp origRamp = getRamp();

			RampFuncDlg dlg = new RampFuncDlg(origRamp.getDefaultInput(), origRamp.getFUnitType(), d_valDesc,
					d_rampType.getRampInputs(EltaBex.getApp().getMediator()));

			dlg.loadData(origRamp);

			if (dlg.doModal() == 1) {
				Ramp newRamp = dlg.getRamp();
				if (!theUtil.equal(origRamp, newRamp))
					setRamp(newRamp);
			}
		}

	}

	/**
	 * Links a ramp action to the card's Comm. Clicking runs the action's dialog, and any ramp or
	 * constant property change marks the button modified and notifies the Comm.
	 */
	private static class RampBtn extends JButton implements Modifiable, PropertyChangeListener {

		private static final long serialVersionUID = -3340702741932652669L;
		private final Comm d_comm;
		private boolean d_modified = false;

		public RampBtn(Comm comm, Action action) {
			super(action);
			d_comm = comm;
			// The button listens to the action itself, not to its own properties, so only changes
			// written through setRamp or setConst reach propertyChange.
			action.addPropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// Property names are matched as strings, and both action classes use "ramp" for the
			// ramp, so one test covers both.
			if (evt.getPropertyName().equals(RampAction.PROP_RAMP)
					|| evt.getPropertyName().equals(FracRampAction.PROP_CONST)) {
				setModified(true);
				// This passes the event on so the enclosing panel can track unsaved edits. The
				// flag is never cleared here; callers reset it through setModified.
				d_comm.touch(evt);
			}
		}

		public boolean isModified() {
			return d_modified;
		}

		public void setModified(boolean modified) {
			d_modified = modified;
		}

	}

}
