package eltabex.domain.quantity;

import eltabex.Intl;

/**
 * Where FDS measures a {@link Quantity}: in the gas, at a solid boundary, in
 * an HVAC duct or node, or only with devices of its own (the time, the heat
 * release rate, a path obscuration, the layer quantities, flows through a
 * plane, ...). Outputs and devices offer the quantities of the kinds they can
 * measure.
 */
public enum QuantityType {
	/** Gas phase: measured at any point of the gas (slices, point devices). */
	GAS("Gas"),
	/** Solid phase: measured at a boundary, on a face (boundary files, attached devices). */
	SOLID("Solid"),
	/** Measured by devices of their own, or over the whole domain. */
	DEVICE("Device"),
	/** Measured in an HVAC duct (DUCT_ID). */
	HVAC_DUCT("HVAC Duct"),
	/** Measured at an HVAC node (NODE_ID). */
	HVAC_NODE("HVAC Node");

	private final String d_desc;

	private QuantityType(String desc) {
		// The text is translated once, when the enum is loaded, so toString keeps the language in
		// force at that time.
		d_desc = Intl.intl(desc);
	}

	@Override
	public String toString() {
		return d_desc;
	}
}
