/*
 * Edits the rate law of a solid pyrolysis reaction and its byproducts in a dialog with two tabs.
 * The Rate tab is an inner panel built here. The Byproducts tab is a panel the caller supplies, so
 * its layout and state belong to the caller. Callers put data in with loadRate and loadByproducts
 * and read it back with saveRate and saveByproducts, each of which only forwards to the matching
 * panel. The rate panel chooses between two ways of giving the kinetics: A and E directly, or a
 * reference temperature, heating rate and pyrolysis range. It also takes a mass fraction exponent
 * and an optional threshold temperature term, shown together in a rendered formula.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;

public class SolidPyrolysisReacDlg extends guiDialog {

	private static final long serialVersionUID = 3098408654232113512L;

    private final RatePanel d_ratePanel;
    private final MaterialPanel.ByproductsPanel d_byproductsPanel;
    private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

    /**
     * The byproducts panel is added as a tab without a copy. A Swing component has only one
     * parent, so adding the same panel instance to a later dialog moves it out of this one.
     */
    public SolidPyrolysisReacDlg(String titlePrefix, MaterialPanel.ByproductsPanel byproductsPanel) {
        super(Application.getApp().getActiveFrame(), titlePrefix, 9);
        this.d_byproductsPanel = byproductsPanel;
        guiPanel panel = getDialogPane();

        JTabbedPane tabPane = new JTabbedPane();
        panel.add(tabPane);

        d_ratePanel = new RatePanel();
        tabPane.addTab(Intl.intl("Rate"), d_ratePanel);
        tabPane.addTab(Intl.intl("Byproducts"), d_byproductsPanel);
    }

    public void loadByproducts(ReacByproducts byproducts, Material material) {
        d_byproductsPanel.loadData(byproducts, material);
    }

    public ReacByproducts saveByproducts() {
        return d_byproductsPanel.saveData();
    }

    public void loadRate(SolidReaction.Rate rate) {
        d_ratePanel.loadData(rate);
    }

    /**
     * Each call builds a new Rate from the current field values, so repeated calls never return
     * the same instance.
     */
    public SolidReaction.Rate saveRate() {
        return d_ratePanel.saveData();
    }

    /**
     * Form for one SolidReaction.Rate. Two radio buttons pick which specification saveData builds.
     * The fields of both specifications are always filled, so switching between the buttons never
     * shows an empty group.
     */
    private class RatePanel extends guiPanel {

		private static final long serialVersionUID = -7797851926745888581L;

		private final guiRadioButton d_aNeRB, d_rateNtempRB;
		private final ValueField<UnitDouble> d_a, d_e, d_temp, d_heatingRate,
        d_pyrolysisRange, d_thresholdValue;
		private final ValueField<Double> d_massFracExp, d_thresholdTempExp;

		public RatePanel() {
            setLayout(new GridBagLayout());
			// row counts grid rows as components are placed. A label and its field share one row,
			// and the row++ on the field moves on to the next row.
			int row = 0;

			d_aNeRB = new guiRadioButton(Intl.intl("Specify A and E"));
            d_aNeRB.setSelected(true);
			d_rateNtempRB = new guiRadioButton(Intl.intl("Match rate curve")+":");

			final guiLabel temp5lab = new guiLabel(Intl.intl("Reference Temperature")+":");
			d_temp = ValueFields.udFld(UnitSystem.getSource(1));

			final guiLabel temp8lab = new guiLabel(Intl.intl("Heating Rate")+":");
			d_heatingRate = ValueFields.udFld(UnitSystem.getSource(74));
			final guiLabel temp9lab = new guiLabel(Intl.intl("Pyrolysis Range")+":");
			// a range of temperatures: a temperature difference (K), as the reaction keeps it
			d_pyrolysisRange = ValueFields.udFld(UnitSystem.getSource(93));

			final guiLabel lab1 = new guiLabel(Intl.intl("A (Pre-exponential Factor)")+":");
			d_a = ValueFields.udFld(UnitSystem.getSource(50));

			final guiLabel lab2 = new guiLabel(Intl.intl("E (Activation Energy)")+":");
			d_e = ValueFields.udFld(UnitSystem.getSource(54));

			final guiLabel lab3 = new guiLabel(Intl.intl("<html>Mass Fraction Exponent (n<sub>s</sub>):</html>"));
			d_massFracExp = ValueFields.doubleFld();

            final guiLabel thrExp = new guiLabel(Intl.intl("<html>Exponent (n<sub>t</sub>):</html>"));
			d_thresholdTempExp = ValueFields.doubleFld();

            final guiLabel ignValueLab = new guiLabel(Intl.intl("<html>Value (T<sub>thr</sub>):</html>"));
            d_thresholdValue = ValueFields.udFld(UnitSystem.getSource(1));
            // Null is accepted because the threshold is optional. validateData demands a value
            // only while this field is enabled.
            d_thresholdValue.setNullAllowed(true);

			// JEuclid's JMathComponent is final: the 10 pixels below the formula
			// are an empty border, which its preferred size includes
			JMathComponent mathComp = new JMathComponent();
			mathComp.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

			final TitleSeparator sep = new TitleSeparator(Intl.intl("Threshold Temperature"));

			// The formula spans five columns of the first row. The non-MathML branch at the end of
			// the constructor reads these same constraints back to place its HTML label in this
			// cell.
			GridBagUtil.add(this, mathComp, 0, row++, 5, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_rateNtempRB, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            // The left inset of 30, against 12 for the radio buttons, indents each label under the
            // button that governs it.
            GridBagUtil.add(this, temp5lab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_temp, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, temp8lab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatingRate, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, temp9lab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_pyrolysisRange, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

			GridBagUtil.add(this, d_aNeRB, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, lab1, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_a, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, lab2, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_e, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

			GridBagUtil.add(this, lab3, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_massFracExp, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            // The separator spans both columns and fills horizontally, heading the threshold
            // exponent and value rows below it.
            GridBagUtil.add(this, sep, 0, row++, 2, 1, 0, 12, 6, 12,
                    GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, thrExp, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thresholdTempExp, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, ignValueLab, 0, row, 1, 1, 0, 30, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thresholdValue, 1, row++, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

		    // Rechecks the exponent on every caret move, so the threshold value row turns on or
		    // off as the user types. In the formula T_thr only appears inside the term raised to
		    // n_t. The row is enabled for a nonzero exponent such as 2 and disabled for 0.
		    d_thresholdTempExp.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent arg0) {
                    try {
                        // Only text that passes validation changes the enabled state. Text that
                        // fails, or that throws NumberFormatException, leaves both components as
                        // they were.
                        if (d_thresholdTempExp.validateData(false, false)) {
                            boolean isNonZero = d_thresholdTempExp.getValue() != 0;
                            ignValueLab.setEnabled(isNonZero);
                            d_thresholdValue.setEnabled(isNonZero);
                        }
                    } catch (NumberFormatException nfe)  {
                    }
                }});

			// The group makes the two choices exclusive, which lets saveData test d_aNeRB alone.
			ButtonGroup group = new ButtonGroup();
			group.add(d_aNeRB);
			group.add(d_rateNtempRB);

			LinkStatus.link(d_aNeRB, new Component[] {lab1,d_a,lab2,d_e});
			LinkStatus.link(d_rateNtempRB, new Component[] {temp5lab,d_temp,temp8lab,d_heatingRate,
					temp9lab,d_pyrolysisRange});

			// A default Rate seeds the shared fields. Fresh default AESpec and RefSpec instances
			// seed both specification groups, so the group not selected by the default spec still
			// starts with default values.
			SolidReaction.Rate rate = new SolidReaction.Rate();

            d_massFracExp.setValue(rate.d_massFracExponent);
            d_thresholdTempExp.setValue(rate.d_tempExponent);
            d_thresholdValue.setValue(rate.d_thresholdTemp);

            d_a.setValue((new SolidReaction.Rate.AESpec()).d_a);
            d_e.setValue((new SolidReaction.Rate.AESpec()).d_e);
            d_temp.setValue((new SolidReaction.Rate.RefSpec()).d_refTemp);
            d_heatingRate.setValue((new SolidReaction.Rate.RefSpec()).d_heatingRate);
            d_pyrolysisRange.setValue((new SolidReaction.Rate.RefSpec()).d_pyrolysisRange);

			// Any spec that is not an AESpec selects the rate-curve option.
			if (rate.d_spec instanceof SolidReaction.Rate.AESpec) {
				d_aNeRB.setSelected(true);
			} else {
				d_rateNtempRB.setSelected(true);
			}

			// The quantities the user enters (A, E, n_s, T_thr and n_t) are coloured blue, as in
			// the HTML fallback below. The full formula is (ρs,i/ρs0)^ns · A · exp(−E/RTs) ·
			// max[0, Ts − Tthr]^nt.
			String aMathML = "<mstyle mathcolor=\"blue\"><mo>A</mo></mstyle>";
			String eMathML = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>E</mo></mstyle>"+
						"<mo> </mo></mrow>";

			String massFrac = "<msup>"+
					"<mfenced><mfrac><msub><mi>&#961;</mi><mrow><mo>s,i</mo></mrow></msub>"+
						"<msub><mi>&#961;</mi><mrow><mo>s0</mo></mrow></msub></mfrac></mfenced>"+
						"<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>s</mo></msub></mstyle>"+
					"</msup>";

			String eqExp = "<mrow><mo>exp</mo><mfenced><mrow><mfrac>"+eMathML+
					"<msub><mo>RT</mo><mo>s</mo></msub></mfrac></mrow></mfenced></mrow>";
            String thrTemp = "<mrow><mo>max</mo><msup><mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>"+
                    "<mstyle mathcolor=\"blue\"><msub><mo>T</mo><mo>thr</mo></msub></mstyle>"+
                        "</mrow></mfenced>"+
                    "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>t</mo></msub></mstyle></msup></mrow>";
            // When the DOM event classes are missing, the formula component is removed and an HTML
            // label is added with its grid constraints, so the rows below keep their places.
            if (canShowMathML()) {
                mathComp.setContent("<mstyle mathsize=\"8mm\"><mrow>"+
                        massFrac+aMathML+eqExp+thrTemp+"</mrow></mstyle>");
            } else {
                // the same formula in HTML
                GridBagConstraints c = ((GridBagLayout) getLayout()).getConstraints(mathComp);
                remove(mathComp);
                String blue = "<font color=\"blue\">%s</font>";
                add(new guiLabel("<html><span style=\"font-size:16pt\">"
                        + "(&rho;<sub>s,i</sub>/&rho;<sub>s0</sub>)<sup>" + String.format(blue, "n<sub>s</sub>") + "</sup> "
                        + String.format(blue, "A") + " exp(&minus;" + String.format(blue, "E") + "/RT<sub>s</sub>) "
                        + "max[0, T<sub>s</sub> &minus; " + String.format(blue, "T<sub>thr</sub>") + "]<sup>"
                        + String.format(blue, "n<sub>t</sub>") + "</sup></span></html>"), c);
            }
		}

		/**
		 * Whether JEuclid can lay out MathML here: its DOM needs DOM events
		 * classes (org.w3c.dom.events.CustomEvent) that the JDK's java.xml
		 * module keeps from the class path since Java 9, unless they are
		 * patched into the module.
		 */
		private boolean canShowMathML() {
			try {
				// Passing false for initialize only checks that the class can be found through
				// JEuclid's class loader. LinkageError is caught too, so a class that is found but
				// cannot be linked also counts as unavailable.
				Class.forName("org.w3c.dom.events.CustomEvent", false, JMathComponent.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}

		/**
		 * Fills the fields from an existing rate. The threshold value is written only when the
		 * exponent is nonzero. With an exponent of 0 the field keeps its earlier content, either
		 * the default or a previously loaded rate's value, and saveData leaves it out while the
		 * field is disabled.
		 */
		public void loadData(SolidReaction.Rate reac) {
            d_massFracExp.setValue(reac.d_massFracExponent);
            d_thresholdTempExp.setValue(reac.d_tempExponent);
            if (reac.d_tempExponent != 0) {
                d_thresholdValue.setValue(reac.d_thresholdTemp);
            }

			// The spec's type picks the radio button. Only that group's fields are overwritten,
			// and the other group keeps its current values.
			if (reac.d_spec instanceof SolidReaction.Rate.AESpec) {
				d_aNeRB.setSelected(true);
                d_a.setValue(((SolidReaction.Rate.AESpec)reac.d_spec).d_a);
				d_e.setValue(((SolidReaction.Rate.AESpec)reac.d_spec).d_e);
			} else {
                // Any spec that is not an AESpec is cast to RefSpec, so d_spec must be one of
                // these two types or the cast throws ClassCastException.
                SolidReaction.Rate.RefSpec spec = (SolidReaction.Rate.RefSpec)reac.d_spec;
                d_rateNtempRB.setSelected(true);
                d_heatingRate.setValue(spec.d_heatingRate);
                d_pyrolysisRange.setValue(spec.d_pyrolysisRange);
                d_temp.setValue(spec.d_refTemp);
			}
		}

		public SolidReaction.Rate saveData() {
			SolidReaction.Rate.ISpecification spec;

			// Only the selected group is read. Values in the other group are neither checked here
			// nor saved.
			if (d_aNeRB.isSelected()) {
				spec = new SolidReaction.Rate.AESpec(d_a.getValue(), d_e.getValue());
			} else {
				// RefSpec takes reference temperature, pyrolysis range, then heating rate. This
				// order differs from the order of the rows on screen.
				spec = new SolidReaction.Rate.RefSpec(d_temp.getValue(), d_pyrolysisRange.getValue(), d_heatingRate.getValue());
			}

            // The threshold temperature stays null whenever its field is disabled, whatever text
            // the field still holds.
            UnitDouble thrTemp = null;
            if (d_thresholdValue.isEnabled()) {
                thrTemp = d_thresholdValue.getValue();
            }

			return new SolidReaction.Rate(d_massFracExp.getValue(), d_thresholdTempExp.getValue(),
                    thrTemp, spec);
		}

		@Override
		public boolean validateData(boolean ignoreNull, boolean fromDlg) {
			if (!super.validateData(ignoreNull, fromDlg)) return false;
            if (d_thresholdValue.isEnabled() && d_thresholdValue.getValue() == null) {
                if (ignoreNull) {
                    guiDialog.showInvalidEntryMessage(
                            this, Intl.intl("Threshold temperature value must be specified."));
                }
                return false;
            }

			return true;
		}
	}
}
