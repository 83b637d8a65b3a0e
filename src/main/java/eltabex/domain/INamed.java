package eltabex.domain;

/**
 * An object known by a name.
 */
public interface INamed {
	String getName();

	void setName(String name);
}
