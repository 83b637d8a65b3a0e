package eltabex.domain;

import java.io.Serializable;

import eltabex.domain.devices.IDevice;

/**
 * What a model holds and saves: its root groups (the managers of each kind
 * of object).
 */
public class Serialized implements Serializable {
	private static final long serialVersionUID = 1L;

	public final GridList grids = new GridList();
	public final Composite<IDevice> devices = new Composite<IDevice>(eltabex.Intl.intl("Devices"), IDevice.class);

	/** The root groups. */
	public Composite<?>[] getManagers() {
		return new Composite<?>[] { grids, devices };
	}
}
