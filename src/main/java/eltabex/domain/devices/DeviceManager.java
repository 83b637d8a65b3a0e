package eltabex.domain.devices;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's devices (FDS DEVC), in groups.
 */
public class DeviceManager extends Composite<IDevice> {
	private static final long serialVersionUID = 1L;

	public DeviceManager() {
		// The class token matches the type parameter, IDevice.
		super(Intl.intl("Devices"), IDevice.class);
	}
}
