package eltabex.domain.evac;

/**
 * An entrance of FDS+Evac (ENTR): a face (XB, IOR) through which agents of a person type
 * (PERS_ID) enter the calculation while it runs.
 */
public class Entr extends AEvacObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name is the ENTR record's ID, and parameters are set by setProp.
	 */
	public Entr(String name) {
		super(name);
	}
}
