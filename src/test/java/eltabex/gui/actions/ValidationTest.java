/*
 * Tests two pre-run checks and the prompt that SimulationActions.validate shows. The model helper
 * imports FDS records into the shared application and returns its mediator. The flame-condition
 * check reports the objects that need a reaction: burner surfaces, slices and devices whose
 * quantity has mixFracOnly set, and aspiration detectors. It reports nothing once a reaction is
 * active. The aspirator check reports aspirators that have no sampler and samplers that have no
 * aspirator. The prompt test runs validate on the event thread, clicks a button in its modal
 * prompt and reads the boolean it returns.
 */
package eltabex.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

/** The pre-run checks of Run FDS: their rules, and their prompt. */
public class ValidationTest {
	private static EltaBex s_app;

	@BeforeClass
	public static void startApp() {
		s_app = new EltaBex(false);
	}

	/**
	 * Of these records, only the burner surface, the visibility slice and the HRR device need a
	 * reaction; the wall, the vent, the temperature slice and the TC device must not be reported.
	 */
	private static final String FIRE = "&HEAD CHID='v' /\n"
			+ "&MESH ID='M', IJK=10,10,10, XB=0.0,1.0,0.0,1.0,0.0,1.0 /\n"
			+ "&SURF ID='BURNER', HRRPUA=500.0 /\n"
			+ "&SURF ID='WALL', COLOR='GRAY' /\n"
			+ "&VENT ID='Fire', XB=0.4,0.6,0.4,0.6,0.0,0.0, SURF_ID='BURNER' /\n"
			+ "&SLCF QUANTITY='VISIBILITY', PBY=0.5 /\n"
			+ "&SLCF QUANTITY='TEMPERATURE', PBX=0.5 /\n"
			+ "&DEVC ID='Heat', QUANTITY='HRR', XB=0.0,1.0,0.0,1.0,0.0,1.0 /\n"
			+ "&DEVC ID='TC', QUANTITY='TEMPERATURE', XYZ=0.5,0.5,0.5 /\n";

	private static PyroMod model(String records) throws Exception {
		File fds = File.createTempFile("validation", ".fds");
		fds.deleteOnExit();
		// Every model gets the closing TAIL record here, so callers pass only the body records.
		Files.write(fds.toPath(), (records + "&TAIL /\n").getBytes(StandardCharsets.US_ASCII));
		assertTrue(s_app.importFDSFile(fds));
		return s_app.getMediator();
	}

	/**
	 * Named objects contribute their name, and others contribute their toString, which is how the
	 * slice shows up as "Y = 0.5 m: Visibility"; the set makes comparisons ignore order.
	 */
	private static Set<String> names(Collection<? extends IPyroObject> objs) {
		Set<String> names = new HashSet<String>();
		for (IPyroObject o : objs)
			names.add(o instanceof INamed ? ((INamed) o).getName() : o.toString());
		return names;
	}

	@Test
	public void withoutAReactionWhatNeedsOneIsFound() throws Exception {
		PyroMod mod = model(FIRE);
		Set<String> found = names(new FlameConditionValidation().validateModel(s_app, mod));
		assertTrue(found.toString(), found.contains("BURNER"));
		assertTrue(found.toString(), found.contains("Y = 0.5 m: Visibility"));
		assertTrue(found.toString(), found.contains("Heat"));
		// The size of 3 proves nothing beyond the three expected objects is reported.
		assertEquals(found.toString(), 3, found.size());

		// aspiration detectors measure smoke: they need a reaction too
		mod.getDevices().add(new Aspirator("Asp", null, new FreePointLoc()));
		assertTrue(names(new FlameConditionValidation().validateModel(s_app, mod)).contains("Asp"));
	}

	@Test
	public void withAReactionNothingIsFound() throws Exception {
		PyroMod mod = model(FIRE + "&REAC ID='PROPANE', FUEL='PROPANE', SOOT_YIELD=0.01 /\n");
		// Confirms the imported REAC became active, so an empty result is due to the reaction and
		// not to a failed import.
		assertNotNull(mod.getReactions().getActiveReaction());
		assertTrue(new FlameConditionValidation().validateModel(s_app, mod).isEmpty());
	}

	@Test
	public void theQuantitiesThatNeedAReaction() {
		for (Quantity q : new Quantity[] { Quantity.HRR, Quantity.HRRPUV, Quantity.HRRPUA, Quantity.MIXTURE_FRACTION,
				Quantity.VISIBILITY, Quantity.EXTINCTION_COEFFICIENT, Quantity.PATH_OBSCURATION, Quantity.ASPIRATION })
			assertTrue(q.name(), q.mixFracOnly);
		for (Quantity q : new Quantity[] { Quantity.TEMPERATURE, Quantity.VELOCITY, Quantity.WALL_TEMPERATURE,
				Quantity.SPEC_MASS_FRACTION, Quantity.BURNING_RATE })
			assertFalse(q.name(), q.mixFracOnly);
	}

	@Test
	public void anAspiratorNeedsASamplerAndASamplerAnAspirator() throws Exception {
		AspiratorSamplerValidation check = new AspiratorSamplerValidation();
		// A mesh and no devices: nothing to pair, so nothing is reported.
		PyroMod mod = model("&HEAD CHID='a' /\n&MESH IJK=5,5,5, XB=0,1,0,1,0,1 /\n");
		assertTrue(check.validateModel(s_app, mod).isEmpty());

		Aspirator asp = new Aspirator("Asp", null, new FreePointLoc());
		mod.getDevices().add(asp);
		assertEquals(names(java.util.Arrays.asList(asp)), names(check.validateModel(s_app, mod)));

		AspiratorSampler s1 = new AspiratorSampler("S1", new FreePointLoc());
		AspiratorSampler s2 = new AspiratorSampler("S2", new FreePointLoc());
		mod.getDevices().add(s1);
		mod.getDevices().add(s2);
		// One aspirator with two samplers passes, so the check needs at least one of each, not a
		// one-to-one pairing.
		assertTrue(check.validateModel(s_app, mod).isEmpty());

		mod.getDevices().remove(asp);
		// With the aspirator gone, each sampler is reported on its own.
		assertEquals(names(java.util.Arrays.asList(s1, s2)), names(check.validateModel(s_app, mod)));
	}

	/**
	 * Depth-first search for the first button whose text equals the given text, or null if there
	 * is none.
	 */
	private static JButton findButton(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof JButton && text.equals(((JButton) comp).getText()))
				return (JButton) comp;
			if (comp instanceof Container) {
				JButton b = findButton((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Runs the checks on the event thread and answers the prompt with the button. */
	private static boolean validateAnswering(PyroMod mod, String button) throws Exception {
		// Stays null until validate returns on the event thread; the atomic reference makes the
		// value visible to the polling test thread.
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		// invokeLater, because the prompt is modal and blocks validate until a button is pressed.
		SwingUtilities.invokeLater(() -> result.set(SimulationActions.validate(s_app, mod)));
		ARunFDSValidation.Prompt prompt = null;
		for (int i = 0; i < 200 && prompt == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof ARunFDSValidation.Prompt && w.isShowing())
					prompt = (ARunFDSValidation.Prompt) w;
			Thread.sleep(50);
		}
		assertNotNull("the pre-run check asks", prompt);
		final JButton b = findButton(prompt.getContentPane(), button);
		// The modal prompt's own event loop runs this click; closing the prompt lets validate
		// return its answer.
		SwingUtilities.invokeAndWait(() -> b.doClick());
		for (int i = 0; i < 200 && result.get() == null; i++)
			Thread.sleep(50);
		return result.get();
	}

	@Test
	public void thePromptSelectsTheProblemsOrLetsTheRunGoOn() throws Exception {
		PyroMod mod = model(FIRE);
		// OK returns false and selects the reported objects in the model, so the selection must
		// match a fresh run of the same check.
		assertFalse("OK: FDS is not run", validateAnswering(mod, "OK"));
		Set<String> selected = names(mod.getSelectionModel().getSelection());
		assertEquals(names(new FlameConditionValidation().validateModel(s_app, mod)), selected);

		// Ignore returns true even though the model still has the same problems.
		assertTrue("Ignore: FDS is run", validateAnswering(mod, "Ignore"));
	}
}
