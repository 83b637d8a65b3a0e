/*
 * Each test reads hvac.fds into the shared application s_app, opens an HvacManagerDlg on the
 * resulting model and drives its editor cards through the Swing components it finds by label text.
 * It then checks the changed properties on the model objects, the &HVAC records in the exported
 * FDS text and, in one test, the main frame's record view. The helpers look up model objects by
 * type and name, cut one record out of the FDS text and read numbers from it with a regular
 * expression. Only timeFunctions works on a standalone TimeFunctionEditor instead of the dialog.
 */
package eltabex.gui;

import static eltabex.gui.ManagerDlgTesting.button;
import static eltabex.gui.ManagerDlgTesting.export;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.tasks.AddTask;
import eltabex.io.fds.FDS;
import eltabex.recordview.RecordView;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDouble;

/**
 * Model > Edit HVAC through the dialog's own save path (what OK does), on a
 * model with an HVAC system read from FDS; then the rules the dialog keeps.
 */
public class HvacManagerDlgTest extends MainFrameTesting {
	private PyroMod d_mod;
	/**
	 * Built again before each test, on the model that the import left open, and disposed after it.
	 */
	private HvacManagerDlg d_dlg;

	/** Two nodes open to the ambient, joined by a duct whose fan drives the flow. */
	@Before
	public void readModel() throws Exception {
		ManagerDlgTesting.importModel(s_app, "hvac.fds");
		d_mod = s_app.getMediator();
		// The dialog is created only after the import, so it edits the model that getMediator
		// returns at that point.
		d_dlg = new HvacManagerDlg(s_app.getMainFrame(), d_mod, s_app.getUnitSystem());
	}

	@After
	public void closeDialog() {
		// Disposing the dialog after each test stops its windows from building up across the test
		// run.
		d_dlg.dispose();
	}

	/**
	 * Returns the first member that is an instance of the type and has exactly that name, or null
	 * if there is none; the deletion test depends on that null.
	 */
	private <T> T find(Class<T> type, String name) {
		for (IPyroObject o : PyroMod.getMembers((Serialized) d_mod.getLockObj(), true))
			if (type.isInstance(o) && name.equals(((INamed) o).getName()))
				return type.cast(o);
		return null;
	}

	/** The number given to the parameter in the record. */
	static double num(String record, String key) {
		// The key must follow a space or comma, so "AREA" does not match inside a longer key such
		// as "LEAK_AREA". The number may hold a sign, a dot and an exponent: " TAU_FAN=-10.0"
		// gives -10.0.
		Matcher m = Pattern.compile("[ ,]" + key + "=([-+0-9.Ee]+)").matcher(record);
		// Passing the record as the message means a failed match shows the text that was searched.
		assertTrue(record, m.find());
		return Double.parseDouble(m.group(1));
	}

	/** The record of the object in the FDS text. */
	private static String record(String fds, String id) {
		int at = fds.indexOf("&HVAC ID='" + id + "'");
		assertTrue(fds, at >= 0);
		// The record runs from its &HVAC ID up to the first '/' after it, which ends an FDS
		// record.
		return fds.substring(at, fds.indexOf('/', at));
	}

	/** The editor of the kind of component selected: the card shown. */
	private Container card() {
		// The first HvacEditor in the dialog shows one card at a time, so its only visible child
		// is the editor for the selected component's kind.
		HvacEditor editor = ManagerDlgTesting.find(d_dlg, HvacEditor.class).get(0);
		for (Component c : editor.getComponents())
			if (c.isVisible())
				return (Container) c;
		throw new AssertionError("no editor shown");
	}

	/** The component laid out right after the label (the field it names). */
	private static Component after(Container c, String label) {
		// Searches depth first and returns the component that follows a JLabel or button with
		// exactly that text, including the trailing ": " where the label has one.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if ((child instanceof JLabel && label.equals(((JLabel) child).getText()))
					|| (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())))
				return c.getComponent(i + 1);
			if (child instanceof Container) {
				Component found = after((Container) child, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static ValueField<UnitDouble> field(Container c, String label) {
		// The cast is unchecked, so a component that is not a ValueField fails only when the
		// caller uses it.
		return (ValueField<UnitDouble>) after(c, label);
	}

	@Test
	public void editHvacSavesTheFanIntoTheModel() throws Exception {
		HvacFan fan = find(HvacFan.class, "F1");
		d_dlg.init(d_mod.getHvacList(), fan);
		Container card = card();
		// Choosing the quadratic model first brings up the fields for maximum flow and maximum
		// pressure that are set next.
		button(card, "Quadratic").doClick();
		field(card, "Maximum Flow Rate: ").setValue(SIUS.newud(2.0, 24));
		field(card, "Maximum Pressure: ").setValue(SIUS.newud(250.0, 7));
		// starts up as t squared over 10 s
		guiComboBox<?> startUp = (guiComboBox<?>) after(card, "Initial Ramp up time:");
		startUp.setSelectedItem("<html>t<sup>2</sup></html>");
		// The component after the combo box is the time function editor, and its visible field
		// holds the ramp-up time for the choice just made.
		shownField(next(startUp)).setValue(SIUS.newud(10.0, 2));

		// OK saves the component edited, on the event thread, where the record view paints
		boolean[] saved = new boolean[1];
		ManagerDlgTesting.onEdt(() -> saved[0] = d_dlg.validateData(false, false));
		assertTrue(saved[0]);
		assertEquals(HvacFan.FAN_MODEL_QUADRATIC, fan.getProp("opt_fan_model"));
		assertEquals(SIUS.newud(250.0, 7), fan.getProp("MAX_PRESSURE"));
		assertEquals(new TimeFunction.TSquared(SIUS.newud(10.0, 2)), fan.getTauFunc());

		String fan1 = record(export(s_app), "F1");
		assertTrue(fan1, fan1.contains("TYPE_ID='FAN'"));
		assertEquals(2.0, num(fan1, "MAX_FLOW"), 1e-9);
		assertEquals(250.0, num(fan1, "MAX_PRESSURE"), 1e-9);
		assertEquals("t squared: a negative time", -10.0, num(fan1, "TAU_FAN"), 1e-9);
		// A quadratic fan is written with MAX_FLOW and MAX_PRESSURE, so no VOLUME_FLOW should
		// appear.
		assertFalse(fan1, fan1.contains("VOLUME_FLOW"));
		assertTrue(records().contains("MAX_PRESSURE"));
	}

	/** The records the main frame's record view shows, once it has drawn itself. */
	private static String records() throws Exception {
		String[] text = new String[1];
		// The view is read on the event thread, and it is painted into an offscreen image first so
		// that it has drawn its records before the pane text is taken.
		SwingUtilities.invokeAndWait(() -> {
			RecordView view = s_app.getRecordView();
			view.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
			JTextPane pane = view.getModelRecords();
			text[0] = pane.getText();
		});
		return text[0];
	}

	/** The component laid out right after this one. */
	private static Component next(Component c) {
		Container parent = c.getParent();
		// The loop stops one short of the last component, because the last one has nothing after
		// it; in that case the loop ends without a match and the assertion error is raised.
		for (int i = 0; i < parent.getComponentCount() - 1; i++)
			if (parent.getComponent(i) == c)
				return parent.getComponent(i + 1);
		throw new AssertionError("nothing after " + c);
	}

	/** The field of the card shown in a time function's editor. */
	@SuppressWarnings("unchecked")
	private static ValueField<UnitDouble> shownField(Component editor) {
		for (Component c : ((Container) editor).getComponents())
			if (c.isVisible())
				return (ValueField<UnitDouble>) c;
		throw new AssertionError("no field shown");
	}

	@Test
	public void newLeakIsSavedBetweenTheAmbientAndItself() throws Exception {
		// what New... does once the name is chosen
		HvacLeak leak = new HvacLeak("L1");
		// Adding the leak through the task manager matches what New... does, before the dialog is
		// opened on it.
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getHvacList(), leak), "New HVAC Component");
		d_dlg.init(d_mod.getHvacList(), leak);
		Container card = card();
		field(card, "Leak Area: ").setValue(SIUS.newud(0.02, 79));
		field(card, "Flow Loss: ").setValue(SIUS.newud(0.5, 28));
		assertTrue(d_dlg.validateData(false, false));
		assertEquals(SIUS.newud(0.02, 79), leak.getLeakArea());

		String leak1 = record(export(s_app), "L1");
		assertTrue(leak1, leak1.contains("TYPE_ID='LEAK'"));
		assertEquals(0.02, num(leak1, "AREA"), 1e-12);
		assertEquals(0.5, num(leak1, "LOSS"), 1e-12);
		// A leak without a vent of its own is written against the ambient.
		assertTrue(leak1, leak1.contains("VENT_ID='AMBIENT'"));
	}

	/** Two HVAC vents of one name are written under IDs of their own: the leak names its vent's. */
	@Test
	public void aLeakNamesTheIdWrittenForItsVent() throws Exception {
		Surface hvac = d_mod.getSurfaceMgr().get(PredefSurf.HVAC);
		// Both vents share the name "V" but cover different rectangles, which makes the writer
		// give them separate IDs.
		Vent first = new Vent("V", hvac, new AARectangle((byte) 2, 0.2, 0.2, 0, 0.4, 0.4, false), null, null);
		Vent second = new Vent("V", hvac, new AARectangle((byte) 2, 0.6, 0.6, 0, 0.8, 0.8, false), null, null);
		HvacLeak leak = new HvacLeak("L1");
		leak.setVent1(second);
		// Changes to the model are made on the event thread, where the views that listen to it
		// run.
		SwingUtilities.invokeAndWait(() -> {
			d_mod.getObstructions().add(first);
			d_mod.getObstructions().add(second);
			d_mod.getHvacList().add(leak);
		});
		String fds = export(s_app);
		Matcher vents = Pattern.compile("&VENT ID='([^']+)'").matcher(fds);
		// The second find moves the matcher to the second &VENT, so group(1) holds the ID that was
		// written for the vent the leak points to.
		assertTrue(fds, vents.find() && vents.find());
		assertTrue(fds, record(fds, "L1").contains("VENT_ID='" + vents.group(1) + "'"));
	}

	@Test
	public void deletingTheFanLeavesTheDuctWithoutFlowDriver() throws Exception {
		HvacFan fan = find(HvacFan.class, "F1");
		HvacDuct duct = find(HvacDuct.class, "D1");
		// The duct starts out driven by the fan, so the test can see that deleting the fan clears
		// this setting.
		assertEquals(HvacDuct.AirflowObj.FAN, duct.getProp("opt_none_damper_fan"));
		d_dlg.init(d_mod.getHvacList(), fan);
		button(d_dlg, "Delete").doClick();
		assertNull(find(HvacFan.class, "F1"));
		assertEquals(HvacDuct.AirflowObj.NONE, duct.getProp("opt_none_damper_fan"));
		assertNull(duct.getProp("FAN_ID"));
		String duct1 = record(export(s_app), "D1");
		assertFalse(duct1, duct1.contains("FAN_ID"));
		// Once the fan is gone, the duct still joins its two nodes.
		assertTrue(duct1, duct1.contains("NODE_ID='N1','N2'"));
	}

	@Test
	public void aFanCurveNeedsItsPoints() {
		HvacFan fan = find(HvacFan.class, "F1");
		d_dlg.init(d_mod.getHvacList(), fan);
		Container card = card();
		button(card, "Defined Ramp").doClick();
		HvacEditor editor = ManagerDlgTesting.find(d_dlg, HvacEditor.class).get(0);
		// A Defined Ramp fan curve with no points is refused, while Constant Flow is accepted.
		assertFalse("a fan curve without points", editor.validateData(false, false));
		button(card, "Constant Flow").doClick();
		assertTrue(editor.validateData(false, false));
	}

	@Test
	public void aLeakAreaCannotBeNegative() {
		HvacLeak leak = new HvacLeak("L1");
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getHvacList(), leak), "New HVAC Component");
		d_dlg.init(d_mod.getHvacList(), leak);
		ValueField<UnitDouble> area = field(card(), "Leak Area: ");
		// The leak area field rejects -1 and accepts 0.5, checked on the field alone and not
		// through the dialog.
		area.setText("-1");
		assertFalse(area.validateData(false, false));
		area.setText("0.5");
		assertTrue(area.validateData(false, false));
	}

	@Test
	public void timeFunctions() {
		// The OR'd flags choose the time functions that the editor offers; this one offers all
		// four.
		TimeFunctionEditor all = new TimeFunctionEditor("Ramp-Up Time", TimeFunctionEditor.DEFAULT
				| TimeFunctionEditor.TANH | TimeFunctionEditor.TSQUARED | TimeFunctionEditor.CUSTOM);
		assertEquals(TimeFunction.newDefault(), all.saveFunction());
		all.loadFunction(new TimeFunction.TSquared(SIUS.newud(5.0, 2)));
		assertEquals(new TimeFunction.TSquared(SIUS.newud(5.0, 2)), all.saveFunction());
		all.loadFunction(new TimeFunction.TanH(SIUS.newud(3.0, 2)));
		assertEquals(new TimeFunction.TanH(SIUS.newud(3.0, 2)), all.saveFunction());
		assertTrue(all.validateData(false, false));
		// a custom ramp needs points
		all.getCombo().setSelectedItem("Custom");
		assertTrue(all.saveFunction() instanceof TimeFunction.Custom);
		assertFalse(all.validateData(false, false));

		// a fan's start-up has no ramp: FDS's TAU_FAN only
		TimeFunctionEditor fan = new TimeFunctionEditor("Initial Ramp up time",
				TimeFunctionEditor.DEFAULT | TimeFunctionEditor.TANH | TimeFunctionEditor.TSQUARED);
		// Without the CUSTOM flag the combo box lists only the default, tanh and t-squared
		// choices.
		assertEquals(3, fan.getCombo().getItemCount());
		assertNotNull(fan.getEditor());
	}
}
