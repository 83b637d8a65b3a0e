package eltabex.domain.evac;

/**
 * An inclined surface of FDS+Evac (EVSS), e.g. stairs: a box (XB) where the walking speed of
 * agents changes (FAC_V0_UP, FAC_V0_DOWN, FAC_V0_HORI).
 */
public class Evss extends AEvacObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name is the EVSS record's ID, and parameters are set by setProp.
	 */
	public Evss(String name) {
		super(name);
	}
}
