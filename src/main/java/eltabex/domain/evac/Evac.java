package eltabex.domain.evac;

/**
 * A group of agents that FDS+Evac places at the start (EVAC): how many (NUMBER_INITIAL_PERSONS),
 * of which person type (PERS_ID), in a box (XB).
 */
public class Evac extends AEvacObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name is the EVAC record's ID, which EVHO records refer to.
	 */
	public Evac(String name) {
		super(name);
	}
}
