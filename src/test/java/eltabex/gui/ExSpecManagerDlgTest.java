/*
 * Drives the species dialog and editor on the event thread through the shared application s_app,
 * reaching private fields and buttons with the ManagerDlgTesting helpers. The first test saves a
 * new species through New, the editor and OK, then reads its SPEC record from an export. The
 * others load a species into a bare editor, edit fields or table cells, and ask validateData
 * whether the editor would accept them, committing only the final valid state.
 */
package eltabex.gui;

import static eltabex.gui.ManagerDlgTesting.answerWithOk;
import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.export;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static eltabex.gui.ManagerDlgTesting.record;
import static eltabex.gui.ManagerDlgTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * Model > Edit Species: a new lumped species saved into the model through
 * the dialog (New, then the editor, then OK) is exported as a SPEC record
 * with its composition; then the rules the editor checks, a lumped species'
 * fractions first.
 */
public class ExSpecManagerDlgTest extends MainFrameTesting {
	@Test
	public void newLumpedSpeciesIsSavedAndExported() throws Exception {
		// onEdt runs the whole body on the Swing event thread, where Swing components are to be
		// touched.
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			ExSpecManagerDlg dlg = new ExSpecManagerDlg(s_app.getMainFrame());
			try {
				dlg.init(mod.getExSpecList(), null);
				// A timer answers the New Species dialog: once the dialog appears, the handler
				// picks Custom, types the name and picks Lumped before OK. The timer is set before
				// the click that opens the dialog and is stopped in finally either way.
				Timer answer = answerWithOk("New Species", d -> {
					button(d, "Custom:").doClick();
					try {
						// type reaches the field by reflection, and its checked exception cannot
						// leave the lambda, so it is rethrown as an AssertionError.
						type(field(d, "d_custom"), "MY AIR");
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
					button(d, "Lumped").doClick();
				});
				try {
					button(dlg, "New").doClick();
				} finally {
					answer.stop();
				}
				// The new lumped species is in the model as soon as New returns, as a mass
				// mixture, before the editor has saved anything.
				ExSpec air = mod.getExSpecList().find("MY AIR", ExSpec.class, true);
				assertNotNull(air);
				assertEquals(ExSpec.TYPE_MASS_MIXTURE, air.getType());

				ExSpecEditor editor = field(dlg, "d_editor");
				// Switches to volume fractions and enters nitrogen and oxygen at 0.79 + 0.21 = 1,
				// with an initial mass fraction of 0.1. OK then closes the dialog and saves the
				// species as a volume mixture.
				button(editor, "Volume Fractions").doClick();
				DefaultTableModel comp = field(editor, "d_compModel");
				comp.addRow(new Object[] { "NITROGEN", 0.79 });
				comp.addRow(new Object[] { "OXYGEN", 0.21 });
				type(field(editor, "d_massFrac0"), "0.1");
				button(dlg, "OK").doClick();
				assertFalse(dlg.isVisible());

				assertEquals(ExSpec.TYPE_VOLUME_MIXTURE, air.getType());
				assertEquals(0.1, air.getMassFrac0(), 0);
				assertEquals(2, air.getComposition().size());
				String rec = record(export(s_app), "SPEC", "MY AIR");
				assertTrue(rec, rec.contains("SPEC_ID='NITROGEN','OXYGEN'"));
				// The patterns accept any count of trailing zeros and exponent padding, so 7.9E-1
				// and 7.900E-01 both match.
				assertTrue(rec, rec.matches("(?s).*VOLUME_FRACTION=7\\.90*E-0*1,2\\.10*E-0*1.*"));
				assertTrue(rec, rec.matches("(?s).*MASS_FRACTION_0=1\\.0+E-0*1.*"));
			} finally {
				dlg.dispose();
			}
		});
	}

	/** The species, in the model, loaded into a new editor. */
	private static ExSpecEditor editorOf(ExSpec x) {
		s_app.getMediator().getExSpecList().add(x);
		ExSpecEditor editor = new ExSpecEditor(null);
		editor.init(x);
		return editor;
	}

	private static boolean valid(ExSpecEditor editor) {
		return editor.validateData(false, true);
	}

	/**
	 * Reads name and fraction pairs in turn, finding each name among the model's species, so it
	 * needs an even count of arguments. The LinkedHashMap keeps the pairs in the order given.
	 */
	private static Map<ExSpec, Double> composition(PyroMod mod, Object... namesAndFractions) {
		Map<ExSpec, Double> comp = new LinkedHashMap<ExSpec, Double>();
		for (int i = 0; i < namesAndFractions.length; i += 2)
			comp.put(mod.getExSpecList().find((String) namesAndFractions[i], ExSpec.class, true),
					(Double) namesAndFractions[i + 1]);
		return comp;
	}

	@Test
	public void theFractionsOfALumpedSpeciesAddUpToOne() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			ExSpec smoke = new ExSpec("SMOKE", ExSpec.TYPE_MASS_MIXTURE);
			smoke.setComposition(composition(mod, "CARBON DIOXIDE", 0.6, "SOOT", 0.4));
			ExSpecEditor editor = editorOf(smoke);
			DefaultTableModel comp = field(editor, "d_compModel");
			// Row 0 holds CARBON DIOXIDE and row 1 SOOT, with fractions in column 1; 0.6 + 0.4 = 1
			// is accepted.
			assertTrue(valid(editor));

			comp.setValueAt(0.5, 1, 1);
			assertFalse("fractions adding up to 1.1", valid(editor));

			comp.setValueAt(0.3, 1, 1);
			assertFalse("fractions adding up to 0.9", valid(editor));

			// 1.0 in row 0 and 0.0 in row 1 still add up to 1, but the zero fraction is refused on
			// its own.
			comp.setValueAt(0.0, 1, 1);
			comp.setValueAt(1.0, 0, 1);
			assertFalse("a fraction of 0", valid(editor));

			// init reloads the species' composition and undoes the table edits, since nothing has
			// been committed to smoke yet.
			editor.init(smoke);
			comp.setValueAt("CARBON DIOXIDE", 1, 0);
			assertFalse("a species listed twice", valid(editor));

			editor.init(smoke);
			comp.setValueAt(null, 1, 0);
			assertFalse("a row with no species", valid(editor));

			editor.init(smoke);
			comp.setRowCount(0);
			assertFalse("no species at all", valid(editor));

			// MIX has to be in the model before it can be chosen as a component. A lumped species
			// inside another lumped species is refused.
			ExSpec mix = new ExSpec("MIX", ExSpec.TYPE_MASS_MIXTURE);
			mix.setComposition(composition(mod, "OXYGEN", 1.0));
			mod.getExSpecList().add(mix);
			editor.init(smoke);
			comp.setValueAt("MIX", 1, 0);
			assertFalse("a lumped species made of a lumped species", valid(editor));

			editor.init(smoke);
			comp.setValueAt(0.75, 0, 1);
			comp.setValueAt(0.25, 1, 1);
			assertTrue(valid(editor));
			// commit writes the table back to smoke, whose first entry now reads 0.75.
			editor.commit(smoke);
			assertEquals(0.75, smoke.getComposition().values().iterator().next(), 0);
		});
	}

	@Test
	public void initialMassFractionsAddUpToOneAtMost() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			// Carbon dioxide in the model already starts at a mass fraction of 0.6. Propane's 1.5
			// fails as above 1, 0.5 fails as 0.6 + 0.5 = 1.1, and 0.3 passes with a total of 0.9.
			mod.getExSpecList().find("CARBON DIOXIDE", ExSpec.class, true).setMassFrac0(0.6);
			ExSpec propane = new ExSpec(ExSpecList.getPredefinedSpecies("PROPANE"));
			ExSpecEditor editor = editorOf(propane);
			type(field(editor, "d_massFrac0"), "1.5");
			assertFalse("a mass fraction above 1", valid(editor));
			type(field(editor, "d_massFrac0"), "0.5");
			assertFalse("mass fractions adding up to 1.1", valid(editor));
			type(field(editor, "d_massFrac0"), "0.3");
			assertTrue(valid(editor));
			editor.commit(propane);
			assertEquals(0.3, propane.getMassFrac0(), 0);
		});
	}

	@Test
	public void aPrimitiveSpeciesNeedsItsWeight() throws Exception {
		onEdt(() -> {
			// A new primitive species has no formula yet, and lowercase c3h8 is refused too.
			// Choosing the molecular weight instead, 0 is refused and 44 accepted.
			ExSpec gas = new ExSpec("MY GAS", ExSpec.TYPE_PRIMITIVE);
			ExSpecEditor editor = editorOf(gas);
			assertFalse("no formula", valid(editor));
			type(field(editor, "d_formula"), "c3h8");
			assertFalse("not a formula", valid(editor));

			button(editor, "Molecular Weight:").doClick();
			type(field(editor, "d_mw"), "0");
			assertFalse("a weight of 0", valid(editor));
			type(field(editor, "d_mw"), "44");
			assertTrue(valid(editor));

			button(editor, "Chemical Formula:").doClick();
			type(field(editor, "d_formula"), "C2H5OH");
			button(editor, "Viscosity:").doClick();
			// The viscosity editor wraps its text field, which is reached through its own d_fld.
			type(field(field(editor, "d_viscosity"), "d_fld"), "-1");
			assertFalse("a negative viscosity", valid(editor));
			type(field(field(editor, "d_viscosity"), "d_fld"), "1E-5");
			assertTrue(valid(editor));
			editor.commit(gas);
			assertEquals("C2H5OH", gas.getChemFormula());
			assertTrue(gas.getPrimParams().isViscositySet());

			// The species is marked for forced writing before the export is searched for its
			// record.
			gas.setForceWrite(true);
			String rec = record(export(s_app), "SPEC", "MY GAS");
			assertTrue(rec, rec.contains("FORMULA='C2H5OH'"));
			assertTrue(rec, rec.contains("VISCOSITY="));
		});
	}
}
