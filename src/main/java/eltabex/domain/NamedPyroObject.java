package eltabex.domain;

import eltabex.PyroMod;

/**
 * A model object with a name. Within a model, names are registered so that
 * new ones can be made unique.
 */
public abstract class NamedPyroObject extends AWriteablePyroObject implements INamed {
	private static final long serialVersionUID = 1L;

	private String d_name;

	protected NamedPyroObject(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	public void setName(String name) {
		// A null name throws here. An unchanged name neither updates the register nor sends an
		// event.
		if (name.equals(d_name))
			return;
		// Done before the name is set, so the register gets both the old name and the new one.
		if (getDomain() instanceof PyroMod)
			((PyroMod) getDomain()).getNames(this).updateRegisteredName(d_name, name);
		d_name = name;
		changedEvt();
	}

	/** Equal to an object of the same class with the same name. */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// Objects of different classes are never equal, even with the same name; the model they
		// belong to is not compared.
		if (o == null || o.getClass() != getClass())
			return false;
		String other = ((NamedPyroObject) o).d_name;
		return d_name == null ? other == null : d_name.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash comes from the name alone and changes when the object is
		// renamed.
		return d_name == null ? 0 : d_name.hashCode();
	}

	@Override
	public String toString() {
		return d_name;
	}
}
