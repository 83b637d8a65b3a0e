package eltabex.domain.evac;

/**
 * A door of FDS+Evac (DOOR): a face (XB, IOR) through which agents pass to another evacuation
 * mesh or node (TO_NODE).
 */
public class Door extends AEvacObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name is the DOOR record's ID, and parameters are set by setProp.
	 */
	public Door(String name) {
		super(name);
	}
}
