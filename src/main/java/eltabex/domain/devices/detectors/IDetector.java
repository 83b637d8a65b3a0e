package eltabex.domain.devices.detectors;

import eltabex.domain.devices.IDevice;
import eltabex.domain.signals.ISignalSource;

/**
 * A device that activates when its link does (a heat or smoke detector, a
 * sprinkler link): its first output pin is on once it has activated, as its
 * trip flags say (DEVC LATCH, INITIAL_STATE: see
 * {@link eltabex.domain.devices.TripFlags}).
 */
public interface IDetector extends IDevice, ISignalSource
{
	/** How the output follows the activation: {@link eltabex.domain.devices.TripFlags}. */
	int getTripFlags();

	/**
	 * Sets how the first output pin follows the activation, as getTripFlags then reports it.
	 */
	void setTripFlags(int tripFlags);
}
