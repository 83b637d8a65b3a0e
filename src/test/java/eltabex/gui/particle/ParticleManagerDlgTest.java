/*
 * Drives the particle manager dialog and the particle editor panel against the shared application
 * s_app, with each test run inside onEdt. The first test adds a liquid particle through New...,
 * whose confirmation dialog a timer answers. It then types into the editor the dialog holds,
 * presses OK and reads the PART record back from an export. The other tests put a particle into
 * the model, load it into a fresh editor and change one field at a time, calling validateData
 * after each change and commit once the entries pass.
 */
package eltabex.gui.particle;

import static eltabex.gui.ManagerDlgTesting.answerWithOk;
import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.component;
import static eltabex.gui.ManagerDlgTesting.export;
import static eltabex.gui.ManagerDlgTesting.field;
import static eltabex.gui.ManagerDlgTesting.onEdt;
import static eltabex.gui.ManagerDlgTesting.record;
import static eltabex.gui.ManagerDlgTesting.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.gui.MainFrameTesting;

import thunderheadeng.gui.guiComboBox;

/**
 * Model > Edit Particles: a new particle saved into the model through the
 * dialog (New..., then the editor, then OK) is exported as a PART record;
 * then the rules the editor checks, the diameter's first.
 */
public class ParticleManagerDlgTest extends MainFrameTesting {
	@Test
	public void newParticleIsSavedAndExported() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			ParticleManagerDlg dlg = new ParticleManagerDlg(s_app.getMainFrame());
			try {
				// A copy taken before New..., so that removing it from the list afterwards leaves
				// only the particles the click added, whatever the model already held.
				List<Particle> before = new ArrayList<Particle>(mod.getPartList().flatten());
				dlg.init(mod.getPartList(), null);
				// The answer picks the liquid entry in the New Particle dialog's combo; the
				// predicate c -> true accepts any PartDescCombo found there.
				Timer answer = answerWithOk("New Particle", d -> component(d, PartDescCombo.class, c -> true)
						.setSelectedItem(PartDescCombo.LIQUID));
				try {
					button(dlg, "New...").doClick();
				} finally {
					// Stopped in finally, so the timer is shut down even if the click throws.
					answer.stop();
				}
				List<Particle> added = new ArrayList<Particle>(mod.getPartList().flatten());
				added.removeAll(before);
				assertEquals(1, added.size());
				Particle part = added.get(0);
				assertEquals(Particle.Type.LIQUID, part.getType());
				// A liquid particle made through New... already has water vapour as its species,
				// without one being chosen in the editor.
				assertEquals("WATER VAPOR", part.getSpecies().getName());

				ParticleParamPanel editor = field(dlg, "d_editor");
				// The diameter field counts micrometres: the 200 typed here is read back below as
				// 200e-6 m.
				type(field(editor, "d_diameter"), "200");
				type(field(editor, "d_sampling"), "5");
				button(editor, "Always Write FDS Record").doClick();
				button(dlg, "OK").doClick();
				// Pressing OK closes the dialog and puts the typed values into the particle, as
				// the checks below show.
				assertFalse(dlg.isVisible());

				assertEquals(200e-6, part.getDiameter().getValue(SI.METER), 1e-12);
				assertEquals(5, part.getOutput().d_samplingFactor);
				assertTrue(part.isForceWrite());
				String rec = record(export(s_app), "PART", part.getName());
				assertTrue(rec, rec.contains("SPEC_ID='WATER VAPOR'"));
				// The pattern accepts 2.0E02 or 2.000E002, the typed 200 in scientific form; (?s)
				// lets .* cross line breaks in the record.
				assertTrue(rec, rec.matches("(?s).*DIAMETER=2\\.0+E0*02.*"));
				assertTrue(rec, rec.contains("SAMPLING_FACTOR=5"));
			} finally {
				dlg.dispose();
			}
		});
	}

	/** The particle, in the model, loaded into a new editor. */
	private static ParticleParamPanel editorOf(Particle part) throws Exception {
		s_app.getMediator().getPartList().add(part);
		ParticleParamPanel editor = new ParticleParamPanel(null);
		editor.init(part);
		return editor;
	}

	private static boolean valid(ParticleParamPanel editor) {
		return editor.validateData(false, true);
	}

	@Test
	public void theDiameterMustBeAboveZero() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			Particle part = new Particle("Ash", Particle.Type.SOLID, new Output(10), null);
			// The solid gets a surface first, so the starting entries pass and each later failure
			// comes from the single field changed.
			part.setSurface(mod.getSurfaceMgr().get(PredefSurf.INERT));
			ParticleParamPanel editor = editorOf(part);
			assertTrue(valid(editor));

			type(field(editor, "d_diameter"), "0");
			assertFalse("no diameter", valid(editor));
			type(field(editor, "d_diameter"), "-20");
			assertFalse("a negative diameter", valid(editor));
			type(field(editor, "d_diameter"), "50");
			assertTrue(valid(editor));
			editor.commit(part);
			// Read in micrometres, the committed diameter gives back the 50 typed, the same scale
			// as the 200 in the first test.
			assertEquals(50, part.getDiameter().getValue(Unit.valueOf("\u00b5m")), 1e-9);

			// Reloading the committed particle throws away the last bad entry, so each check that
			// follows breaks one rule while the rest stay valid.
			editor.init(part);
			type(field(editor, "d_gammaD"), "0");
			assertFalse("a Rosin-Rammler width of 0", valid(editor));

			editor.init(part);
			// The labelled button picks the lognormal width, so sigmaD is the field checked rather
			// than the Rosin-Rammler gammaD above.
			button(editor, "Lognormal Width (SIGMA_D):").doClick();
			type(field(editor, "d_sigmaD"), "-1");
			assertFalse("a negative lognormal width", valid(editor));

			editor.init(part);
			type(field(editor, "d_sampling"), "0");
			assertFalse("a sampling factor below 1", valid(editor));

			editor.init(part);
			button(editor, "Lifetime (Age):").doClick();
			type(field(editor, "d_age"), "0");
			assertFalse("no lifetime", valid(editor));

			editor.init(part);
			button(editor, "Initial Temperature:").doClick();
			type(field(editor, "d_initTemp"), "-300");
			assertFalse("below absolute zero", valid(editor));
		});
	}

	@Test
	public void particlesNeedWhatTheyAreMadeOf() throws Exception {
		onEdt(() -> {
			PyroMod mod = s_app.getMediator();
			Particle solid = new Particle("Ash", Particle.Type.SOLID, new Output(10), null);
			ParticleParamPanel editor = editorOf(solid);
			assertFalse("a solid particle without a surface", valid(editor));
			guiComboBox<?> surfaces = field(editor, "d_surface");
			surfaces.setSelectedItem(mod.getSurfaceMgr().get(PredefSurf.INERT));
			assertTrue(valid(editor));
			editor.commit(solid);
			// commit stores the very surface object the manager returns, as assertSame checks.
			assertSame(mod.getSurfaceMgr().get(PredefSurf.INERT), solid.getSurface());

			Particle drop = new Particle("Drop", Particle.Type.LIQUID, new Output(10), null);
			editor = editorOf(drop);
			// A liquid particle built with the constructor has no species, unlike one made through
			// New..., which gets water vapour.
			assertNull(drop.getSpecies());
			assertFalse("droplets without a species", valid(editor));
			ExSpec water = mod.getExSpecList().find("WATER VAPOR", ExSpec.class, true);
			guiComboBox<?> species = field(editor, "d_species");
			species.setSelectedItem(water);
			assertTrue(valid(editor));
			editor.commit(drop);
			assertSame(water, drop.getSpecies());
		});
	}
}
