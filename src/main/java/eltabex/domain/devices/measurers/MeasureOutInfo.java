package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

/**
 * One measurement of a device: the quantity measured, the pin that carries
 * its value (for ramps and math controls), and its alarm: the setpoint at
 * which the device trips (FDS DEVC SETPOINT, LATCH, INITIAL_STATE) and the
 * on/off pin that carries the trip, offered only while there is an alarm.
 */
public class MeasureOutInfo implements Serializable
{
	/**
	 * A measurement of the source whose pins are its own.
	 *
	 * @param label what the measurement is among the source's (shown after
	 *        the source's name in its pins' names), or null when it is the
	 *        source's only one
	 */
	public MeasureOutInfo(ISignalSource source, IQuantity quantity, String label)
	{ this(source, quantity, label, null); }

	/**
	 * A given pin is used as is; otherwise a ValuePin named by the label is made. The alarm pin is
	 * always made, but it is offered only while there is an alarm.
	 */
	private MeasureOutInfo(ISignalSource source, IQuantity quantity, String label, IDoubleOutPin pin)
	{
		d_quantity = quantity;
		d_label = label;
		d_pin = pin != null ? pin : new ValuePin(source, label);
		d_alarmPin = newAlarmPin(source, label);
	}

	/** The measurement of a source whose value pin the source already has (the clock's time pin). */
	static MeasureOutInfo forPin(ISignalSource source, IQuantity quantity, IDoubleOutPin pin)
	{ return new MeasureOutInfo(source, quantity, null, pin); }

	/**
	 * With no label the name is "Alarm". With the label "Upper Temperature" it is "Upper
	 * Temperature Alarm". Both go through Intl.
	 */
	private static LogicOutPin newAlarmPin(ISignalSource source, String label)
	{
		return new LogicOutPin(source,
				label == null ? Intl.intl("Alarm") : String.format(Intl.intl("%s Alarm"), label));
	}

	/**
	 * The same measurement (quantity and alarm) for another source (a copy of
	 * this one's), with pins of its own.
	 */
	public MeasureOutInfo copyFor(ISignalSource source)
	{
		// The copy gets new pins attached to source. The alarm is set directly, so no change event
		// fires for the copy.
		MeasureOutInfo copy = new MeasureOutInfo(source, d_quantity, d_label);
		copy.d_alarm = d_alarm;
		return copy;
	}

	/** The pin that carries the measured value. */
	public IDoubleOutPin getPin()
	{ return d_pin; }

	/** The pin that is on when the measurement has tripped its alarm. */
	public LogicOutPin getAlarmPin()
	{ return d_alarmPin; }

	/** The alarm, or null when the measurement has none (no SETPOINT). */
	public AlarmInfo getAlarmInfo()
	{ return d_alarm; }

	/**
	 * Setting null removes the alarm, and with it the alarm pin from getOutputPins.
	 */
	public void setAlarmInfo(AlarmInfo alarm)
	{
		d_alarm = alarm;
		changed();
	}

	public IQuantity getQuantity()
	{ return d_quantity; }

	/** Sets the quantity measured; the holder allows only the quantities it can measure. */
	void setQuantity(IQuantity quantity)
	{
		// ValuePin reads the quantity on each call, so its unit type follows this change.
		d_quantity = quantity;
		changed();
	}

	/** Adds the pins offered: the value, and the alarm when there is one. */
	void getOutputPins(List<IOutPin> pins)
	{
		pins.add(d_pin);
		// The alarm pin is always built, but it is listed only while an alarm is set.
		if(d_alarm != null)
			pins.add(d_alarmPin);
	}

	private void changed()
	{
		// The info keeps no reference to its source, so it reaches it through the alarm pin. Only
		// IPyroObject sources fire the event.
		ISignalSource source = d_alarmPin.getAttachedSource();
		if(source instanceof IPyroObject)
			((IPyroObject)source).changedEvt();
	}

	// =========================================================================
	// The value pin
	// =========================================================================

	/** Carries the measured value, in the unit of the quantity measured. */
	private class ValuePin extends DoubleOutPin
	{
		ValuePin(ISignalSource source, String label)
		{ super(source, label, -1); }

		/**
		 * Read on every call rather than stored, so the unit follows setQuantity.
		 */
		@Override
		public int getUnitType()
		{ return d_quantity.get().unitType; }

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private IQuantity d_quantity;
	private final String d_label;
	private final IDoubleOutPin d_pin;
	private final LogicOutPin d_alarmPin;
	private AlarmInfo d_alarm;

	private static final long serialVersionUID = 1L;
}
