package eltabex.domain.geom;

import eltabex.domain.NamedPyroObject;

/**
 * Base of the named FDS geometry objects.
 */
public abstract class AFDSObject extends NamedPyroObject implements FDSObject {
	private static final long serialVersionUID = 1L;

	protected AFDSObject(String name) {
		super(name);
	}
}
