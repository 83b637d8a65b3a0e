package thunderheadeng.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.text.ParseException;

import javax.swing.JTextField;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Test;

import thunderheadeng.gui.format.IntFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IObjectFilter;

/** The rules the moved field and dialog classes rest on. */
public class FieldRulesTest {
	/** Puts text in the field as typing does, without the field parsing it. */
	private static void type(JTextField field, String text) {
		field.selectAll();
		field.replaceSelection(text);
	}

	@Test
	public void valueFieldParsesAndChecksItsRange() {
		// The range is [0, 1): the checks below need 0 accepted and 1 refused.
		guiDoubleField fld = new guiDoubleField(0.5, DoubleVR.between(0, 1, true, false));

		type(fld, "abc");
		assertFalse("not a number", fld.validateData(false, true));
		type(fld, "1");
		assertFalse("upper bound excluded", fld.validateData(false, true));
		// A refused entry leaves the last good value, 0.5, in place.
		assertEquals(0.5, fld.getValue(), 0.0);

		type(fld, "0");
		assertTrue("lower bound included", fld.validateData(false, true));
		assertEquals(0.0, fld.getValue(), 0.0);
		// Modified because the accepted 0 differs from the starting 0.5.
		assertTrue(fld.isModified());
	}

	@Test
	public void formattedFieldParsesAndFilters() {
		IObjectFilter<Integer> noNegatives = new IObjectFilter<Integer>() {
			public boolean shouldFilter(Integer value) {
				// True means the value is refused. Null is let through, so refusing the empty text
				// below does not rest on this filter.
				return value != null && value < 0;
			}
		};
		guiFormattedFld<Integer> fld = new guiFormattedFld<Integer>(
				new guiFormattedFld.Formatter<Integer>(new IntFormat(), noNegatives), 1);

		fld.setText("12");
		assertTrue(fld.validateData(false, true));
		assertEquals(Integer.valueOf(12), fld.getValue());

		fld.setText("twelve");
		assertFalse("not an integer", fld.validateData(false, true));
		fld.setText("-3");
		assertFalse("filtered out", fld.validateData(false, true));
		fld.setText("");
		assertFalse("empty not allowed", fld.validateData(false, true));
		// None of the three refused entries replaced the last good value.
		assertEquals(Integer.valueOf(12), fld.getValue());
	}

	@Test
	public void dialogRefusesABadField() {
		guiDialog dlg = new guiDialog((Window) null, "test", guiDialog.OK | guiDialog.CANCEL);
		guiDoubleField fld = new guiDoubleField(5.0, DoubleVR.between(0, 10, true, true));
		dlg.getDialogPane().add(fld);

		// 20 lies above the range [0, 10], so the whole dialog fails to validate.
		type(fld, "20");
		assertFalse(dlg.validateData(false, true));
		type(fld, "7");
		assertTrue(dlg.validateData(false, true));
		assertEquals(7.0, fld.getValue(), 0.0);
		dlg.dispose();
	}

	@Test
	public void unitFieldConvertsThroughJScience() {
		guiUnitDoubleField fld = new guiUnitDoubleField(new UnitDouble(1.0, SI.METER));
		assertEquals("1 m", fld.getText());

		fld.setDisplayUnit(NonSI.FOOT);
		// 1 m / 0.3048 m per ft = 3.2808399 ft, shown as 3.28084. The value held stays 1 m.
		assertEquals("3.28084 ft", fld.getText());
		assertEquals(1.0, fld.getValue().getValue(SI.METER), 1e-12);

		// A bare number is read in the display unit: 2 ft × 0.3048 = 0.6096 m.
		type(fld, "2");
		assertTrue(fld.validateData(false, true));
		assertEquals(0.6096, fld.getValue().getValue(SI.METER), 1e-12);

		type(fld, "2 m");
		assertTrue("a compatible unit may be typed", fld.validateData(false, true));
		assertEquals(2.0, fld.getValue().getValue(SI.METER), 1e-12);

		type(fld, "2 kg");
		assertFalse("an incompatible unit is refused", fld.validateData(false, true));
		try {
			fld.parse("abc");
			fail("letters are not a number");
		} catch (ParseException e) {
			assertEquals("The entry \"abc\" is not a number.", e.getMessage());
		}
	}
}
