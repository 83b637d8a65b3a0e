/*
 * Drives the device dialogs against the model that readModel imports from hvac.fds before every
 * test. Each test fills in fields the way a user would and then calls the same validateData and
 * saveData that the dialog's buttons call. An editor is either wrapped in a DevcDlg or reached
 * through HeatLinkModelManagerDlg, and its child components are found by type or by the label laid
 * out just before them. The tests check both the saved domain objects and the FDS text exported
 * for the model. Every dialog is disposed in a finally block, so a failed assertion does not leave
 * a window open for later tests.
 */
package eltabex.gui.devices;

import static eltabex.gui.ManagerDlgTesting.export;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.jscience.physics.units.SI;

import org.junit.Before;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.MainFrameTesting;
import eltabex.gui.ManagerDlgTesting;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.io.fds.FDS;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Devices > New HVAC Device, New Heat Detector and Heat Link Models, through
 * the dialogs' own save paths, on a model with an HVAC system read from FDS.
 */
public class DeviceDialogsTest extends MainFrameTesting {
	/** A model with two nodes open to the ambient, joined by a duct whose fan drives the flow. */
	@Before
	public void readModel() throws Exception {
		// Runs before every test, and the tests then look up the members this file defines by
		// name, such as duct D1 and node N2.
		ManagerDlgTesting.importModel(s_app, "hvac.fds");
	}

	/**
	 * Walks every member that PyroMod.getMembers returns for the model's lock object and returns
	 * the first one of the given type whose name matches. Every instance of the type is cast to
	 * INamed before its name is read. If nothing matches, it throws an AssertionError naming the
	 * missing member, so a missing fixture fails the test clearly.
	 */
	private static <T> T find(PyroMod mod, Class<T> type, String name) {
		for (IPyroObject o : PyroMod.getMembers((Serialized) mod.getLockObj(), true))
			if (type.isInstance(o) && name.equals(((eltabex.domain.INamed) o).getName()))
				return type.cast(o);
		throw new AssertionError("no " + name);
	}

	/** The number given to the parameter in the record. */
	static double num(String record, String key) {
		// The key must follow a space or a comma, so a search for TEMPERATURE does not match the
		// end of ACTIVATION_TEMPERATURE. For example, num on "... RTI=50.0, ..." with key RTI
		// returns 50.0. The value pattern allows signs and exponents, so scientific notation also
		// parses.
		Matcher m = Pattern.compile("[ ,]" + key + "=([-+0-9.Ee]+)").matcher(record);
		// The whole record is the failure message, so a missing key shows what was actually
		// written.
		assertTrue(record, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void newHvacDeviceMeasuresTheDuctFlow() throws Exception {
		PyroMod mod = s_app.getMediator();
		HvacDuct duct = find(mod, HvacDuct.class, "D1");
		// A new device of the duct kind, which is why the saved device below must be a DuctDevice.
		HvacDevcEditor editor = new HvacDevcEditor(mod, IDevcEditor.Mode.NEW, HvacDevcEditor.DUCT);
		DevcDlg<HvacDevice> dlg = new DevcDlg<HvacDevice>(s_app.getMainFrame(), mod, editor, null);
		try {
			QuantityComboBox quantity = ManagerDlgTesting.find(editor, QuantityComboBox.class).get(0);
			// The quantity is created bound to duct D1, and that binding is what puts DUCT_ID='D1'
			// on the exported DEVC record.
			quantity.setSelectedItem(Quantity.HVAC_DUCT_VOLUME_FLOW.create(duct));
			// Validation has to pass before saveData. The two false flags are the ones every test
			// in this class passes.
			assertTrue(dlg.validateData(false, false));
			HvacDevice device = dlg.saveData();
			assertTrue(device instanceof DuctDevice);
			assertTrue(mod.getDevices().flatten().contains(device));
			// No name is typed, yet the saved device comes out as HVAC01.
			assertEquals("HVAC01", device.getName());

			String fds = export(s_app);
			// [^/]* keeps each match inside a single record, because a slash ends every FDS
			// record. (?s) lets the surrounding .* run across line breaks.
			assertTrue(fds, fds.matches("(?s).*&DEVC ID='HVAC01'[^/]*QUANTITY='DUCT VOLUME FLOW'[^/]*DUCT_ID='D1'.*"));
			// The duct and node records are still exported next to the new device that refers to
			// them.
			assertTrue(fds, fds.matches("(?s).*&HVAC ID='D1'[^/]*TYPE_ID='DUCT'.*"));
			assertTrue(fds, fds.matches("(?s).*&HVAC ID='N1'[^/]*TYPE_ID='NODE'.*"));
		} finally {
			dlg.dispose();
		}
	}

	@Test
	public void hvacDeviceNeedsAQuantityOfItsDuctOrNode() throws Exception {
		PyroMod mod = s_app.getMediator();
		HvacNode node = find(mod, HvacNode.class, "N2");
		HvacDevcEditor editor = new HvacDevcEditor(mod, IDevcEditor.Mode.NEW, HvacDevcEditor.NODE);
		DevcDlg<HvacDevice> dlg = new DevcDlg<HvacDevice>(s_app.getMainFrame(), mod, editor, null);
		try {
			QuantityComboBox quantity = ManagerDlgTesting.find(editor, QuantityComboBox.class).get(0);
			// With no quantity chosen, the dialog refuses to validate.
			assertFalse("no quantity chosen", dlg.validateData(false, false));
			// a node device lists the quantities of nodes only
			assertFalse(quantity.getFilter().test(Quantity.HVAC_DUCT_VOLUME_FLOW));
			assertTrue(quantity.getFilter().test(Quantity.HVAC_NODE_PRESSURE));
			// Binds the quantity to node N2, which the export below must name in NODE_ID.
			quantity.setSelectedItem(Quantity.HVAC_NODE_TEMPERATURE.create(node));
			assertTrue(dlg.validateData(false, false));
			HvacDevice device = dlg.saveData();
			assertTrue(device instanceof NodeDevice);
			// The saved quantity is an ObjectQuantity whose first object is the exact node
			// instance found in the model.
			assertSame(node, ((eltabex.domain.quantity.ObjectQuantity) device.getQuantity()).objects[0]);
			String fds = export(s_app);
			assertTrue(fds, fds.matches("(?s).*&DEVC ID='HVAC01'[^/]*QUANTITY='NODE TEMPERATURE'[^/]*NODE_ID='N2'.*"));
			assertNotNull(device.getParent());
		} finally {
			dlg.dispose();
		}
	}

	/** The component laid out right after the label (the field it names). */
	static Component after(Container c, String label) {
		// Searches the component tree depth-first in child order. A label or button whose text
		// equals the string yields the component that follows it in the same container, so the
		// field must be added right after its label. The first match at any depth wins; if nothing
		// matches anywhere, it returns null.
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
	static ValueField<UnitDouble> field(Container c, String label) {
		// An unchecked cast: the label must be followed by a ValueField holding UnitDouble, or the
		// caller fails with a ClassCastException.
		return (ValueField<UnitDouble>) after(c, label);
	}

	/** A link made as Heat Link Models > New... makes it, then edited and saved as OK saves it. */
	private static HeatLinkModel newLink(PyroMod mod, double activation, double rti) {
		HeatLinkModel link = new HeatLinkModel("Link");
		// The link is added to the model through the task manager before the dialog opens, so init
		// can select it as an existing member.
		mod.getTaskManager().exec(new AddTask<HeatLinkModel>(mod.getHeatLinkModels(), link), "New Heat Detector Link Model");
		HeatLinkModelManagerDlg dlg = new HeatLinkModelManagerDlg(s_app.getMainFrame());
		try {
			dlg.init(mod.getHeatLinkModels(), link);
			HeatLinkModelPanel panel = ManagerDlgTesting.find(dlg, HeatLinkModelPanel.class).get(0);
			// The activation temperature goes in through the labelled ValueField in Celsius. The
			// RTI field is a guiConstUnitDoubleField, so it is cast to that type and given a value
			// in the RTI unit of SIUS.
			field(panel, "Activation Temperature:").setValue(new UnitDouble(activation, SI.CELSIUS));
			((guiConstUnitDoubleField) after(panel, "Response Time Index:")).setValue(
					new UnitDouble(rti, SIUS.getInstance().getRtiUnit()));
			// Only validateData is called here. The next test reads the values back from the link,
			// which shows that this call is what stores the panel's edits.
			assertTrue(dlg.validateData(false, false));
		} finally {
			dlg.dispose();
		}
		return link;
	}

	@Test
	public void heatLinkModelsSaveTheLinkIntoTheModel() throws Exception {
		PyroMod mod = s_app.getMediator();
		HeatLinkModel link = newLink(mod, 68, 100);
		assertEquals(68, link.getActivationTemp().getValue(SI.CELSIUS), 1e-9);
		assertEquals(100, link.getRti().getValueNoUnit(), 1e-9);
		// The initial temperature stays null because its check box is never ticked.
		assertNull(link.getInitialTemp());
		assertTrue(mod.getHeatLinkModels().flatten().contains(link));
	}

	@Test
	public void newHeatDetectorIsPlacedWithItsLink() throws Exception {
		PyroMod mod = s_app.getMediator();
		// RTI 50 and 68 °C are checked again in the exported PROP record at the end of this test.
		HeatLinkModel link = newLink(mod, 68, 50);
		HeatDetectorEditor editor = new HeatDetectorEditor(mod);
		DevcDlg<HeatDetector> dlg = new DevcDlg<HeatDetector>(s_app.getMainFrame(), mod, editor, null);
		try {
			ManagerDlgTesting.find(editor, HeatLinkModelComboBox.class).get(0).setSelectedItem(link);
			FreePointGeomEditor place = ManagerDlgTesting.find(editor, FreePointGeomEditor.class).get(0);
			// Positions the detector at (0.25, 0.5, 0.95) m through the X, Y and Z fields of the
			// free point editor.
			field(place, "X:").setValue(new UnitDouble(0.25, SI.METER));
			field(place, "Y:").setValue(new UnitDouble(0.5, SI.METER));
			field(place, "Z:").setValue(new UnitDouble(0.95, SI.METER));
			assertTrue(dlg.validateData(false, false));
			HeatDetector detector = dlg.saveData();
			assertTrue(mod.getDevices().flatten().contains(detector));
			assertSame(link, detector.getModel());
			assertEquals("HD01", detector.getName());

			String fds = export(s_app);
			assertTrue(fds, fds.matches("(?s).*&DEVC ID='HD01'[^/]*QUANTITY='LINK TEMPERATURE'[^/]*.*"));
			// Cuts the DEVC record from its ID to the next slash, so the checks that follow look
			// only inside the detector's own record.
			String devc = fds.substring(fds.indexOf("&DEVC ID='HD01'"));
			devc = devc.substring(0, devc.indexOf('/'));
			assertTrue(devc, devc.contains("PROP_ID='Link'"));
			// XYZ is written as three comma-separated numbers. Each is parsed and compared with a
			// tolerance, so the number format in use does not matter.
			Matcher xyz = Pattern.compile("XYZ=([-+0-9.Ee]+),([-+0-9.Ee]+),([-+0-9.Ee]+)").matcher(devc);
			assertTrue(devc, xyz.find());
			assertEquals(0.25, Double.parseDouble(xyz.group(1)), 1e-9);
			assertEquals(0.5, Double.parseDouble(xyz.group(2)), 1e-9);
			assertEquals(0.95, Double.parseDouble(xyz.group(3)), 1e-9);
			// The link is exported as a PROP record whose ID is the link's name, Link, which the
			// DEVC record refers to by PROP_ID.
			String prop = fds.substring(fds.indexOf("&PROP ID='Link'"));
			prop = prop.substring(0, prop.indexOf('/'));
			assertTrue(prop, prop.contains("QUANTITY='LINK TEMPERATURE'"));
			assertEquals(68.0, num(prop, "ACTIVATION_TEMPERATURE"), 1e-9);
			assertEquals(50.0, num(prop, "RTI"), 1e-9);
		} finally {
			dlg.dispose();
		}
	}

	@Test
	public void aHeatDetectorNeedsALink() throws Exception {
		PyroMod mod = s_app.getMediator();
		// The imported model starts with no heat link models, so the detector dialog has no link
		// to offer.
		assertTrue(mod.getHeatLinkModels().flatten().isEmpty());
		HeatDetectorEditor editor = new HeatDetectorEditor(mod);
		DevcDlg<HeatDetector> dlg = new DevcDlg<HeatDetector>(s_app.getMainFrame(), mod, editor, null);
		try {
			assertFalse("no link to choose", dlg.validateData(false, false));
		} finally {
			dlg.dispose();
		}
	}

	@Test
	public void aLinkNeedsAPositiveRtiAndToStartBelowItsActivation() {
		PyroMod mod = s_app.getMediator();
		HeatLinkModel link = new HeatLinkModel("Link");
		mod.getTaskManager().exec(new AddTask<HeatLinkModel>(mod.getHeatLinkModels(), link), "New Heat Detector Link Model");
		HeatLinkModelManagerDlg dlg = new HeatLinkModelManagerDlg(s_app.getMainFrame());
		try {
			dlg.init(mod.getHeatLinkModels(), link);
			HeatLinkModelPanel panel = ManagerDlgTesting.find(dlg, HeatLinkModelPanel.class).get(0);
			// A new link passes validation with its default values.
			assertTrue(panel.validateData(false, false));
			guiConstUnitDoubleField rti = (guiConstUnitDoubleField) after(panel, "Response Time Index:");
			// An RTI of 0 is refused, and 50 is accepted.
			rti.setValue(new UnitDouble(0, SIUS.getInstance().getRtiUnit()));
			assertFalse("an RTI of 0", panel.validateData(false, false));
			rti.setValue(new UnitDouble(50, SIUS.getInstance().getRtiUnit()));
			assertTrue(panel.validateData(false, false));

			// Clicking the panel's first check box turns the initial temperature on, and its
			// labelled field can then be set. Starting at 80 °C with activation at 74 °C must be
			// refused.
			ManagerDlgTesting.find(panel, guiCheckBox.class).get(0).doClick();
			field(panel, "Initial Temperature:").setValue(new UnitDouble(80, SI.CELSIUS));
			field(panel, "Activation Temperature:").setValue(new UnitDouble(74, SI.CELSIUS));
			assertFalse("starts above its activation", panel.validateData(false, false));
			// 20 °C is below the 74 °C activation, so the panel accepts it.
			field(panel, "Initial Temperature:").setValue(new UnitDouble(20, SI.CELSIUS));
			assertTrue(panel.validateData(false, false));
			// The dialog's validation then writes the 20 °C into the link, which is read back
			// below.
			assertTrue(dlg.validateData(false, false));
			assertEquals(20, link.getInitialTemp().getValue(SI.CELSIUS), 1e-9);
		} finally {
			dlg.dispose();
		}
	}
}
