package eltabex.domain.evac;

/**
 * An exit of FDS+Evac (EXIT): a face (XB, IOR) through which agents leave the evacuation
 * calculation.
 */
public class Exit extends AEvacObject {
	private static final long serialVersionUID = 1L;

	public Exit(String name) {
		// The name is all this constructor takes; it is passed to the base object.
		super(name);
	}
}
