package eltabex.domain.evac;

/**
 * A hole in the initial positions of FDS+Evac (EVHO): a box (XB) of an EVAC group (EVAC_ID) where
 * no agents are placed.
 */
public class Evho extends AEvacObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name is the EVHO record's ID, and parameters are set by setProp.
	 */
	public Evho(String name) {
		super(name);
	}
}
