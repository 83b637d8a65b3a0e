package eltabex.domain;

/**
 * An object known by a name.
 */
public interface INamed extends IPyroObject {
	String getName();

	/**
	 * NamedPyroObject also updates the model's name register and sends a change event.
	 */
	void setName(String name);
}
