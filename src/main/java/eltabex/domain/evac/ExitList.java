package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac EXIT records.
 */
public class ExitList extends AEvacList<Exit> {
	private static final long serialVersionUID = 1L;

	public ExitList() {
		// The title is translated here and Exit.class names the records the list holds.
		super(Intl.intl("Exits"), Exit.class);
	}
}
