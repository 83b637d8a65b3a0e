package eltabex.domain.devices;

import eltabex.domain.NamedPyroObject;

/**
 * Base of the model's devices: a named model object. Subclasses give the
 * device its geometry and what the model view draws for it.
 */
public abstract class ADevice extends NamedPyroObject implements IDevice
{
	public ADevice(String name)
	{ super(name); }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final long serialVersionUID = 1L;
}
