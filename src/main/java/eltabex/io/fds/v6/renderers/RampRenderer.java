package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.INamed;
import eltabex.domain.controls.IControl;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Writes the RAMP records of the ramps the other renderers use. A renderer that writes a
 * property as a ramp names it ({@link #createID}), sets the name to the property and puts the
 * ramp in its map of ramps; once it has written its records it writes the ramps of the map
 * ({@link #render}).
 * <p>
 * A ramp is written as one record per point, all with the ramp's ID: the input value in T (X
 * for a ramp over the x coordinate, Z for one over the height), in the unit FDS reads the input
 * in, and the function value in F. A ramp whose input is the output of a device or a control
 * names it on its first record (DEVC_ID, CTRL_ID).
 */
public final class RampRenderer {
	private RampRenderer() {
	}

	/**
	 * A new ID for the ramp of a property of an object: the object's name followed by the
	 * property's parameter (e.g. "BURNER_RAMP_Q"), made unique among the file's ramps.
	 *
	 * @param parentName the name of the object the ramp is for
	 * @param param the parameter of the object's record that names the ramp
	 */
	public static String createID(FDSNameMap nameMap, String parentName, String param) {
		// E.g. "BURNER" and "RAMP_Q" give "BURNER_RAMP_Q"; a null or empty parent gives "RAMP_Q".
		// The name map makes the ID unique among the ramps.
		String base = parentName == null || parentName.isEmpty() ? param : parentName + "_" + param;
		return nameMap.generateName("RAMP", base);
	}

	/**
	 * Writes the RAMP records of the ramps, in the order of their IDs.
	 *
	 * @param ramps the ramps by ID
	 * @param pinConns the renderer of signal connections of the file, which names the device or
	 *        control a ramp's input follows (writing the record of an unnamed control); or null:
	 *        the source's name is then used
	 */
	public static void render(IFDSRecordRenderer renderer, Map<String, Ramp> ramps, PinConnectionRenderer pinConns) {
		if (ramps == null || ramps.isEmpty()) {
			return;
		}
		List<String> ids = new ArrayList<String>(ramps.keySet());
		// Sorted, so the records come out in the same order whatever the map's order.
		Collections.sort(ids);
		for (String id : ids) {
			render(renderer, id, ramps.get(id), pinConns);
		}
	}

	private static void render(IFDSRecordRenderer renderer, String id, Ramp ramp, PinConnectionRenderer pinConns) {
		IRampInput input = ramp.getInput();
		// X and Z ramps are over position; all other inputs go in T.
		String column = input == RampInputs.XPOS ? "X" : input == RampInputs.ZPOS ? "Z" : "T";
		Unit tUnit = inputUnit(input);
		Unit fUnit = unitOf(ramp.getFUnitType());

		// the device or control whose output is the input
		String srcParam = null;
		String srcId = null;
		if (input instanceof SignalInput) {
			IOutPin pin = ((SignalInput) input).input;
			ISignalSource src = pin.getAttachedSource();
			// Anything but a control is named by DEVC_ID.
			srcParam = src instanceof IControl ? "CTRL_ID" : "DEVC_ID";
			// getOutputID may write CTRL records of unnamed controls here, before the ramp's first
			// record, with IDs made from the ramp's ID.
			srcId = pinConns != null ? pinConns.getOutputID(renderer, pin, null, id)
					: src instanceof INamed ? ((INamed) src).getName() : null;
		}

		boolean first = true;
		for (Ramp.Entry e : ramp.getRecords()) {
			FDSRenderRecord rec = FDS6Const.newRenderRecord("RAMP");
			rec.setValue("ID", id);
			rec.setValue(column, Double.valueOf(valueIn(e.t, tUnit)));
			rec.setValue("F", Double.valueOf(valueIn(e.f, fUnit)));
			// Only the first record names the source.
			if (first && srcParam != null) {
				rec.setValue(srcParam, srcId);
			}
			first = false;
			renderer.render(rec, null);
		}
	}

	/** The value in the unit, or as it is when it can't be given in it. */
	private static double valueIn(UnitDouble ud, Unit unit) {
		// A missing value is written as 0.
		if (ud == null) {
			return 0;
		}
		// With no unit, or one it cannot be given in, the raw number is written.
		return unit != null && ud.isCompatible(unit) ? ud.getValue(unit) : ud.getValueNoUnit();
	}

	/** The unit FDS reads values of the input in. */
	private static Unit inputUnit(IRampInput input) {
		if (input == RampInputs.TIME) {
			return Unit.valueOf("s");
		}
		if (input == RampInputs.HEAT) {
			// Ramps over heat take the temperature in degrees Celsius.
			return SI.CELSIUS;
		}
		if (input == RampInputs.PRESSURE) {
			return Unit.valueOf("Pa");
		}
		if (input == RampInputs.XPOS || input == RampInputs.ZPOS) {
			return SI.METER;
		}
		if (input == RampInputs.MASS) {
			return SI.KILOGRAM;
		}
		if (input == RampInputs.FLOW) {
			// Cubic metres per second.
			return SI.METER.pow(3).divide(Unit.valueOf("s"));
		}
		if (input instanceof SignalInput) {
			return unitOf(((SignalInput) input).input.getUnitType());
		}
		// Other inputs have no unit: their values are written raw.
		return null;
	}

	private static Unit unitOf(int unitType) {
		try {
			// SIUS.unit throws IllegalArgumentException for a unit type with no unit; that gives
			// null, i.e. raw values.
			return SIUS.unit(unitType);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
