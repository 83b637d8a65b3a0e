/*
 * Drives the reaction manager dialog and the reaction editor panel against the shared application
 * s_app, with each test run inside onEdt. The first test creates a reaction through New..., whose
 * dialog a timer confirms unchanged, sets two yields, presses OK and checks the REAC record both
 * in the export and in the record view. The other tests add a reaction through addReaction and
 * load it into a fresh editor, then alternate typing, validateData and commit. Calling init
 * between checks resets the fields to the committed reaction.
 */
package eltabex.gui.reaction;

import static eltabex.gui.ManagerDlgTesting.answerWithOk;
import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.export;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static eltabex.gui.ManagerDlgTesting.record;
import static eltabex.gui.ManagerDlgTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.MainFrameTesting;
import eltabex.recordview.RecordView;

import thunderheadeng.gui.guiComboBox;

/**
 * Model > Edit Reactions: a new reaction saved into the model through the
 * dialog (New..., then the editor, then OK) is exported as a REAC record with
 * its fuel and yields; then the rules the editor checks.
 */
public class ReactionManagerDlgTest extends MainFrameTesting {
	@Test
	public void newReactionIsSavedAndExported() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			ReactionManagerDlg dlg = new ReactionManagerDlg(s_app.getMainFrame());
			try {
				dlg.init(mod.getReactions(), null);
				// The empty handler confirms the New Reaction dialog with its defaults, so the
				// fuel is whatever that dialog proposes, which is propane as checked below.
				Timer answer = answerWithOk("New Reaction", d -> { });
				try {
					button(dlg, "New...").doClick();
				} finally {
					// Stopped in finally, so the timer ends even if the click throws.
					answer.stop();
				}
				// The model held no reaction before, so the one New... made is the only one and
				// sits at index 0.
				assertEquals(1, mod.getReactions().flatten().size());
				Reaction reac = mod.getReactions().flatten().get(0);
				assertTrue("the only reaction is the one FDS simulates", reac.isActive());
				assertEquals("PROPANE", reac.getFuel().getName());

				ReactionConfigPanel editor = field(dlg, "d_editor");
				type(field(editor, "d_coYield"), "0.05");
				type(field(editor, "d_sootYield"), "0.1");
				button(dlg, "OK").doClick();
				assertFalse(dlg.isVisible());

				assertEquals(0.05, reac.getCOYield(), 0);
				assertEquals(0.1, reac.getSootYield(), 0);
				String rec = record(export(s_app), "REAC", reac.getName());
				assertTrue(rec, rec.contains("FUEL='PROPANE'"));
				// The pattern expects 0.05 in scientific form, 5.0E-02 or 5.0E-2, and the soot
				// pattern likewise takes 0.1 as 1.0E-01; (?s) lets .* cross line breaks.
				assertTrue(rec, rec.matches("(?s).*CO_YIELD=5\\.0+E-0*2.*"));
				assertTrue(rec, rec.matches("(?s).*SOOT_YIELD=1\\.0+E-0*1.*"));
				// the record view shows it once painted
				RecordView view = s_app.getRecordView();
				// An off-screen 10 by 10 image supplies a Graphics object, so paint can run
				// without any window showing.
				view.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
				assertTrue(((JTextComponent) view.getModelRecords()).getText().contains("&REAC ID='" + reac.getName() + "'"));
			} finally {
				dlg.dispose();
			}
		});
	}

	/** A reaction of the model, loaded into a new editor. */
	private static ReactionConfigPanel editorOf(Reaction reac) {
		ReactionConfigPanel editor = new ReactionConfigPanel();
		editor.init(reac);
		return editor;
	}

	private static boolean valid(ReactionConfigPanel editor) {
		return editor.validateData(false, true);
	}

	@Test
	public void yieldsMustBeFractionsOfTheFuel() throws Exception {
		onEdt(() -> {
			Reaction reac = addReaction(s_app.getMediator());
			ReactionConfigPanel editor = editorOf(reac);
			// The reaction from addReaction passes as loaded, so each later failure comes from the
			// one field changed.
			assertTrue(valid(editor));

			type(field(editor, "d_coYield"), "1.2");
			assertFalse("a yield above 1", valid(editor));

			editor.init(reac);
			type(field(editor, "d_sootYield"), "-0.1");
			assertFalse("a negative yield", valid(editor));

			editor.init(reac);
			type(field(editor, "d_coYield"), "0.6");
			type(field(editor, "d_sootYield"), "0.5");
			// Each yield is within 0 to 1 on its own, but 0.6 + 0.5 = 1.1 is more than the whole
			// fuel.
			assertFalse("yields adding up to more than the fuel", valid(editor));

			editor.init(reac);
			type(field(editor, "d_sootH"), "1.5");
			assertFalse("a hydrogen fraction above 1", valid(editor));

			editor.init(reac);
			button(editor, "Radiative Fraction:").doClick();
			type(field(editor, "d_radFrac"), "2");
			assertFalse("a radiative fraction above 1", valid(editor));

			editor.init(reac);
			button(editor, "Heat of Combustion:").doClick();
			type(field(editor, "d_hoc"), "0");
			assertFalse("no heat of combustion", valid(editor));

			editor.init(reac);
			type(field(editor, "d_coYield"), "0.3");
			type(field(editor, "d_sootYield"), "0.2");
			// Here 0.3 + 0.2 = 0.5 stays within 1, so the entries pass and commit stores both
			// values exactly.
			assertTrue(valid(editor));
			editor.commit(reac);
			assertEquals(0.3, reac.getCOYield(), 0);
			assertEquals(0.2, reac.getSootYield(), 0);
		});
	}

	@Test
	public void aReactionNeedsAFuel() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			Reaction reac = addReaction(mod);
			ReactionConfigPanel editor = editorOf(reac);

			guiComboBox<?> species = field(editor, "d_fuelSpec");
			// Index -1 leaves the fuel combo with no selection.
			species.setSelectedIndex(-1);
			assertFalse("no fuel species chosen", valid(editor));

			editor.init(reac);
			button(editor, "Fuel Defined by Atoms:").doClick();
			assertFalse("a fuel with no name", valid(editor));
			type((JTextComponent) field(editor, "d_fuelName"), "WOOD");
			assertFalse("a fuel with no carbon or hydrogen", valid(editor));
			type(field(editor, "d_C"), "-1");
			type(field(editor, "d_H"), "8");
			assertFalse("a negative number of atoms", valid(editor));
			// With C = 1 and H = 8 the atom counts are now valid, so the failure comes from the
			// name alone, which is one of FDS's species.
			type((JTextComponent) field(editor, "d_fuelName"), "METHANE");
			type(field(editor, "d_C"), "1");
			assertFalse("the name of one of FDS's species", valid(editor));

			type((JTextComponent) field(editor, "d_fuelName"), "WOOD");
			// Fractional counts such as 3.4 are accepted; the export writes C, H and O in that
			// order, as the pattern below requires.
			type(field(editor, "d_C"), "3.4");
			type(field(editor, "d_H"), "6.2");
			type(field(editor, "d_O"), "2.5");
			assertTrue(valid(editor));
			editor.commit(reac);
			assertEquals("WOOD", reac.getFuel().getName());
			// A fuel defined by atoms becomes an ExSpec of TYPE_IMPLICIT under the typed name, not
			// one of the model's own species.
			assertEquals(ExSpec.TYPE_IMPLICIT, reac.getFuel().getType());
			assertEquals(3.4, reac.getC(), 0);
			String rec = record(export(s_app), "REAC", reac.getName());
			assertTrue(rec, rec.contains("FUEL='WOOD'"));
			assertTrue(rec, rec.matches("(?s).*C=3\\.4.*H=6\\.2.*O=2\\.5.*"));

			// back to one of the model's species: the very one
			editor.init(reac);
			button(editor, "Fuel Species:").doClick();
			// The item is chosen by its name string; after commit the fuel is the very ExSpec that
			// the model's list finds under that name, and C drops back to 0.
			species.setSelectedItem("CARBON MONOXIDE");
			assertTrue(valid(editor));
			editor.commit(reac);
			assertSame(mod.getExSpecList().find("CARBON MONOXIDE", ExSpec.class, true), reac.getFuel());
			assertEquals(0, reac.getC(), 0);
		});
	}

	/** Adds an active reaction burning propane to the model. */
	private static Reaction addReaction(PyroMod mod) {
		Reaction reac = new Reaction("Fire", false);
		reac.setFuel(ExSpecList.getDefaultFuel(true));
		mod.getReactions().add(reac);
		// taskSetActiveReaction returns a task that is run here directly, making this reaction the
		// model's active one.
		mod.getReactions().taskSetActiveReaction(reac).run();
		return reac;
	}

	@Test
	public void activatingAReactionDeactivatesTheOthers() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			Reaction first = addReaction(mod);
			Reaction second = new Reaction("Second", false);
			second.setFuel(ExSpecList.getDefaultFuel(true));
			mod.getReactions().add(second);
			assertSame(first, mod.getReactions().getActiveReaction());

			ReactionConfigPanel editor = editorOf(second);
			button(editor, "Active (the reaction FDS simulates)").doClick();
			assertTrue(valid(editor));
			// Committing the second reaction as active takes the flag off the first, and the
			// second still appears as a REAC record in the export.
			editor.commit(second);
			assertTrue(second.isActive());
			assertFalse(first.isActive());
			assertTrue(record(export(s_app), "REAC", "Second").length() > 0);
		});
	}
}
