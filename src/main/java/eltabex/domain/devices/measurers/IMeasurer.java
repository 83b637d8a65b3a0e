package eltabex.domain.devices.measurers;

import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ISignalSource;

/**
 * A device that measures quantities: each of its measurements is written as
 * a DEVC record with its QUANTITY (and SETPOINT when it has an alarm).
 */
public interface IMeasurer extends IDevice, ISignalSource
{
	/**
	 * The number of measurements taken; valid indices for getMsrInfo and getQuantity run from 0 to
	 * this count minus one.
	 */
	int getNumMeasurements();

	/** The measurement of the index, from 0. */
	MeasureOutInfo getMsrInfo(int index);

	/** The quantity of the measurement of the index, from 0. */
	default IQuantity getQuantity(int index)
	{ return getMsrInfo(index).getQuantity(); }
}
