package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSource;

/**
 * Base of the devices that are signal sources: their output pins carry what
 * they measure or detect, for controls and ramps to use.
 */
public abstract class ASourceDevice extends ADevice implements ISignalSource
{
	/**
	 * Adds only the ISignalSource contract; subclasses supply the output pins.
	 */
	public ASourceDevice(String id)
	{ super(id); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final long serialVersionUID = 1L;
}
