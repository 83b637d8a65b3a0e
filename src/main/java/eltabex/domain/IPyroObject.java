package eltabex.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * An object of the model: it belongs to at most one parent group, and through
 * it to the model (its domain), which is told when it changes.
 */
public interface IPyroObject extends Serializable, Cloneable {
	/** The model the object belongs to, or null when it is in none. */
	Object getDomain();

	/** The group holding the object, or null. */
	IPyroObject getParent();

	/** The objects it holds (a group's members); none for a plain object. */
	default List<IPyroObject> getMembers() {
		// A shared immutable empty list, so adding to it throws.
		return Collections.emptyList();
	}

	/**
	 * Tells the model that the object changed.
	 *
	 * @param info what changed (event codes); none for a general change
	 * @return whether a model was told
	 */
	boolean changedEvt(Object... info);

	/**
	 * Public here, unlike Object.clone, so any model object can be copied through this interface.
	 */
	Object clone();

	/** Whether the object is written to the FDS file (a disabled object is kept but not written). */
	boolean isEnabled();
}
