package eltabex.domain.evac;

/**
 * A person type of FDS+Evac (PERS): the walking speed, body size, reaction and detection times of
 * the agents of the type, and how they move. The parameters FDS+Evac takes for all persons (e.g.
 * I_HERDING_TYPE) are held by the simulation parameters' global person.
 */
public class Pers extends AEvacObject {
	private static final long serialVersionUID = 1L;

	public Pers(String name) {
		// The name is all this constructor takes; the shared person parameters are not kept here.
		super(name);
	}
}
