/*
 * Drives the simulation parameters dialog through its private panels, reached by reflection, and
 * checks the model and the exported FDS text after the dialog validates and saves. Each test gets
 * a new model and a dialog built after it. The dialog reads the parameters when it is built, so
 * the first test rebuilds it after changing them. The other tests exercise the ramp dialog and the
 * variant editor on their own. Helpers at the end cut records and numbers out of FDS text.
 */
package eltabex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jscience.physics.units.NonSI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDS;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Simulation > Parameters through the dialog's own save path (what OK does):
 * the values set in its tabs go into the model's parameters, and the TIME,
 * DUMP, MISC, RADI and WIND records of the exported file and of the record
 * view show them, with the custom FDS text; then the rules the dialog and its
 * ramp and variant editors keep.
 */
public class SimulationPropertiesDlgTest {
	/**
	 * Shared main frame, built and disposed outside the event thread, while the per-test steps use
	 * invokeAndWait.
	 */
	private static EltaBex s_app;

	/**
	 * The model the dialog edits, read after newModel has replaced the previous one.
	 */
	private PyroMod d_mod;
	private SimulationPropertiesDlg d_dlg;

	@BeforeClass
	public static void openMainFrame() {
		s_app = new EltaBex(false);
		s_app.showMainFrame();
	}

	@AfterClass
	public static void closeMainFrame() {
		s_app.getMainFrame().dispose();
	}

	@Before
	public void openDialog() throws Exception {
		// The model is replaced before the dialog is built, so the dialog loads the new model's
		// parameters.
		SwingUtilities.invokeAndWait(() -> s_app.newModel());
		d_mod = s_app.getMediator();
		SwingUtilities.invokeAndWait(() -> d_dlg = new SimulationPropertiesDlg(s_app.getMainFrame()));
	}

	@After
	public void closeDialog() {
		d_dlg.dispose();
	}

	@Test
	public void okStoresTheParametersAndTheRecordsShowThem() throws Exception {
		// a fresh model writes no WIND record
		assertFalse(export().contains("&WIND"));
		// the dialog shows the model's parameters
		SimParams p = d_mod.getSimParams();
		// Set on the model before the dialog is rebuilt, to show that it loads them. Asserted
		// again after the save, to show that saving keeps them.
		p.getFileOutput().setDtDeviceFiles(SIUS.newud(0.5, 2));
		p.getRadiTransport().setNumSolidAngles(200);
		SwingUtilities.invokeAndWait(() -> {
			// The old dialog is disposed first; closeDialog disposes the new one.
			d_dlg.dispose();
			d_dlg = new SimulationPropertiesDlg(s_app.getMainFrame());
		});
		assertTrue(button(get(d_dlg, "d_outputPanel"), "d_cbDeviceFiles").isSelected());
		assertEquals(SIUS.newud(0.5, 2), field(get(d_dlg, "d_outputPanel"), "d_dfDeviceFiles").getValue());
		assertEquals(200, field(get(d_dlg, "d_radPanel"), "d_radSolidAngs").getValue());

		Object time = get(d_dlg, "d_timePanel");
		Object output = get(d_dlg, "d_outputPanel");
		Object env = get(d_dlg, "d_envPanel");
		Object radi = get(d_dlg, "d_radPanel");
		Object misc = get(d_dlg, "d_miscPanel");
		// The rasterization options sit one level deeper, inside the angled geometry panel.
		Object rast = get(get(d_dlg, "d_angledGeomPnl"), "d_rastOptions");

		// Every edit happens on the event thread, through the same fields and check boxes the tabs
		// show.
		SwingUtilities.invokeAndWait(() -> {
			SimulationPropertiesDlgTest.<JTextField> get(d_dlg, "d_tfSimTitle").setText("Parameters test");
			// Time: 0 to 120 s, a first time step of 0.05 s
			field(time, "d_dfEndTime").setValue(SIUS.newud(120, 2));
			button(time, "d_cbSpecTimeStep").setSelected(true);
			field(time, "d_dfTimeStep").setValue(SIUS.newud(0.05, 2));
			// Output: 500 frames, slices every 2 s
			button(output, "d_cbNumFrames").setSelected(true);
			field(output, "d_ifNumFrames").setValue(500);
			button(output, "d_cbSliceFiles").setSelected(true);
			field(output, "d_dfSliceFiles").setValue(SIUS.newud(2, 2));
			// Environment: 25 C, a wind of 5 m/s from the south
			button(env, "d_cbSpecTMPA").setSelected(true);
			field(env, "d_vfTMPA").setValue(SIUS.newud(25, 1));
			button(env, "d_cbWind").setSelected(true);
			editWind(get(env, "d_tempWind"), SIUS.newud(5, 8), new UnitDouble(180, NonSI.DEGREE_ANGLE));
			// Radiation: off
			button(radi, "d_radi").setSelected(false);
			// Misc: a MISC parameter the dialog doesn't edit, as custom FDS text
			TableModel custom = SimulationPropertiesDlgTest.<guiTable> get(get(misc, "d_customPnl"), "d_table").getModel();
			// Row 0 of the custom table holds the record name, the parameter name and its value.
			custom.setValueAt("MISC", 0, 0);
			custom.setValueAt("NOISE", 0, 1);
			custom.setValueAt(".FALSE.", 0, 2);
			// Angled geometry: blocks no thicker than a cell
			button(rast, "d_smallBlocks").setSelected(true);
		});

		// OK: the dialog checks the values, then saves them
		assertTrue(d_dlg.validateData(false, false));
		SwingUtilities.invokeAndWait(() -> d_dlg.saveData());

		assertEquals("Parameters test", p.getJobTitle());
		assertEquals(SIUS.newud(120, 2), p.getTime().getStopTime());
		assertEquals(SIUS.newud(0.05, 2), p.getTime().getInitTimeStep());
		assertEquals(500, p.getFileOutput().getNumOutputFrames());
		assertEquals(SIUS.newud(2, 2), p.getFileOutput().getDtSliceFiles());
		assertEquals(SIUS.newud(0.5, 2), p.getFileOutput().getDtDeviceFiles());
		assertEquals(200, p.getRadiTransport().getNumSolidAngles());
		// No boundary file interval was set, and saving leaves it unset, which is why DUMP below
		// has no DT_BNDF.
		assertNull(p.getFileOutput().getDtBoundaryFile());
		assertEquals(SIUS.newud(25, 1), p.getEnvironment().getAmbTemp());
		assertFalse(p.getRadiTransport().isRadiationOn());
		assertEquals(SIUS.newud(5, 8), p.getWind().get(SimParams.Wind.SPEED));
		assertEquals(".FALSE.", p.getCustomFDSProps("MISC").getProps().get("NOISE"));
		// Choosing small blocks clears largeBlocks in the model's rasterization options.
		assertFalse(d_mod.getRastOptions().largeBlocks);

		String fds = export();
		assertTrue(fds, fds.contains("&HEAD CHID="));
		assertTrue(fds, fds.contains("TITLE='Parameters test'"));
		// record stops before the closing slash, so number can still read the last parameter of
		// the record.
		String timeRec = record(fds, "TIME");
		assertTrue(timeRec, number(timeRec, "T_END") == 120);
		assertTrue(timeRec, number(timeRec, "DT") == 0.05);
		String dump = record(fds, "DUMP");
		assertTrue(dump, number(dump, "NFRAMES") == 500);
		assertTrue(dump, number(dump, "DT_SLCF") == 2);
		assertFalse(dump, dump.contains("DT_BNDF"));
		String miscRec = record(fds, "MISC");
		assertTrue(miscRec, number(miscRec, "TMPA") == 25);
		assertTrue(miscRec, miscRec.contains("NOISE=.FALSE."));
		assertTrue(fds, record(fds, "RADI").contains("RADIATION=.FALSE."));
		String wind = record(fds, "WIND");
		assertTrue(wind, number(wind, "SPEED") == 5);
		assertTrue(wind, number(wind, "DIRECTION") == 180);

		// The record view must show the same values, the custom MISC parameter included.
		String shown = recordView();
		assertTrue(shown, shown.contains("NOISE=.FALSE."));
		assertTrue(shown, number(record(shown, "TIME"), "T_END") == 120);
	}

	@Test
	public void aRampsInputValuesMustIncrease() throws Exception {
		RampFuncDlg[] dlg = new RampFuncDlg[1];
		// A ramp dialog with no points loaded.
		SwingUtilities.invokeAndWait(() -> dlg[0] = new RampFuncDlg(RampInputs.TIME, 28, "Fraction", null));
		try {
			assertFalse("a ramp needs a point", dlg[0].validateData(false, false));
			SwingUtilities.invokeAndWait(() -> dlg[0].loadData(ramp(0, 0, 10, 1, 5, 0.5)));
			assertFalse("T goes back from 10 s to 5 s", dlg[0].validateData(false, false));
			// The same three points ordered by time are accepted, and getRamp returns a ramp equal
			// to the one loaded.
			Ramp r = ramp(0, 0, 5, 0.5, 10, 1);
			SwingUtilities.invokeAndWait(() -> dlg[0].loadData(r));
			assertTrue(dlg[0].validateData(false, false));
			assertEquals(r, dlg[0].getRamp());
		} finally {
			dlg[0].dispose();
		}
	}

	@Test
	public void aVariantsCustomRampMayNotBeEmpty() throws Exception {
		VariantEditor[] e = new VariantEditor[1];
		SwingUtilities.invokeAndWait(() -> e[0] = new VariantEditor("Z", "Gravity[Z]",
				SimParams.Environment.GRAVZ_PROFILE));
		// A new editor holds the default variant, which is valid.
		assertEquals(Variant.def(), e[0].getValue());
		assertTrue(e[0].validateData(false, false));

		Ramp empty = new Ramp(Collections.<Ramp.Entry> emptyList(), RampInputs.TIME, 6);
		// init accepts a custom ramp with no entries, but validation then rejects it, both in the
		// editor and through the dialog's validateVariant.
		assertTrue(e[0].init(Variant.ramp(empty)));
		assertFalse(e[0].validateData(false, false));
		assertFalse(SimulationPropertiesDlg.validateVariant(null, e[0], false, "Gravity (Z)"));

		Ramp gravity = new Ramp(Arrays.asList(new Ramp.Entry(SIUS.newud(0, 2), SIUS.newud(-9.81, 6)),
				new Ramp.Entry(SIUS.newud(10, 2), SIUS.newud(-4, 6))), RampInputs.TIME, 6);
		// Two points, -9.81 at t = 0 and -4 at t = 10, form a valid ramp that getValue returns
		// unchanged.
		assertTrue(e[0].init(Variant.ramp(gravity)));
		assertTrue(e[0].validateData(false, false));
		assertTrue(SimulationPropertiesDlg.validateVariant(null, e[0], false, "Gravity (Z)"));
		assertEquals(Variant.ramp(gravity), e[0].getValue());
	}

	// ------------------------------------------------------------------------

	/** A ramp of fractions over time: t0, f0, t1, f1, ... */
	private static Ramp ramp(double... tf) {
		// Pairs the values in order; with an odd count the last value is dropped, so 5 values give
		// 2 entries.
		Ramp.Entry[] entries = new Ramp.Entry[tf.length / 2];
		for (int i = 0; i < entries.length; i++)
			entries[i] = new Ramp.Entry(SIUS.newud(tf[2 * i], 2), SIUS.newud(tf[2 * i + 1], 28));
		return new Ramp(Arrays.asList(entries), RampInputs.TIME, 28);
	}

	/** Edits the wind as the Wind Parameters dialog does, and saves it as its OK does. */
	private static void editWind(Object wind, UnitDouble speed, UnitDouble direction) {
		try {
			// WindPanel is a nested class of the dialog with a no-argument constructor; its load
			// and save methods take the wind parameters.
			Class<?> panelClass = Class.forName(SimulationPropertiesDlg.class.getName() + "$WindPanel");
			Constructor<?> ctor = panelClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object panel = ctor.newInstance();
			Method load = panelClass.getDeclaredMethod("load", SimParams.Wind.class);
			load.setAccessible(true);
			// Loads the wind, switches to a constant initial speed, sets the speed and direction,
			// then saves into the same wind object, the environment panel's d_tempWind.
			load.invoke(panel, wind);
			Object custom = get(panel, "d_customProfile");
			button(custom, "d_initSpeedConstant").setSelected(true);
			field(custom, "d_speed").setValue(speed);
			field(custom, "d_directionSpeed").setValue(direction);
			Method save = panelClass.getDeclaredMethod("save", SimParams.Wind.class);
			save.setAccessible(true);
			save.invoke(panel, wind);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure, such as a member with a different name, fails the test as an
			// assertion.
			throw new AssertionError(e);
		}
	}

	/**
	 * Renders the test's model with the application's render settings into a temporary file
	 * deleted on exit, and reads it back as UTF-8.
	 */
	private String export() throws IOException {
		File out = File.createTempFile("simparams", ".fds");
		out.deleteOnExit();
		FDS.newRenderer(d_mod, s_app.getFDSRenderProps()).renderFile(out);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** The records the record view shows, once it has drawn itself. */
	private static String recordView() throws Exception {
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			// Painting into a 400 x 300 image draws the view off screen, so its records pane holds
			// the model's text by the time it is read.
			s_app.getRecordView().paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
			JTextPane pane = s_app.getRecordView().getModelRecords();
			text[0] = pane.getText();
		});
		return text[0];
	}

	/** The record of the type in the FDS text (its first). */
	private static String record(String fds, String type) {
		// The trailing space keeps a type from matching a longer record name that starts with the
		// same letters.
		int at = fds.indexOf("&" + type + " ");
		assertTrue(fds, at >= 0);
		return fds.substring(at, fds.indexOf('/', at));
	}

	/** The number a parameter of the record is set to. */
	private static double number(String record, String name) {
		// The name must follow whitespace or a comma, so it can't match the tail of a longer name.
		// The value accepts digits, signs, points and exponents, so "120.0" and "1.2E+02" both
		// parse to 120.
		Matcher m = Pattern.compile("[\\s,]" + name + "=([-+0-9.Ee]+)").matcher(record);
		// Fails, showing the record, when the parameter is absent.
		assertTrue(record, m.find());
		return Double.parseDouble(m.group(1));
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String name) {
		// Walks up the class chain, because getDeclaredField sees only a class's own fields,
		// private ones included.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// the field is the superclass's
			} catch (IllegalAccessException e) {
				// Access errors become assertion failures, as does a field missing from every
				// class in the chain.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " in " + o.getClass());
	}

	@SuppressWarnings("unchecked")
	private static <T> ValueField<T> field(Object o, String name) {
		// Unchecked cast: a wrong field type fails only where the value is used.
		return (ValueField<T>) get(o, name);
	}

	private static AbstractButton button(Object o, String name) {
		return get(o, name);
	}
}
