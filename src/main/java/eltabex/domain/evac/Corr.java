package eltabex.domain.evac;

/**
 * A corridor of FDS+Evac (CORR): a node that agents cross in a time given by its length and their
 * speed before they reach the node it leads to (TO_NODE).
 */
public class Corr extends AEvacObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The name is the CORR record's ID, and parameters are set by setProp.
	 */
	public Corr(String name) {
		super(name);
	}
}
