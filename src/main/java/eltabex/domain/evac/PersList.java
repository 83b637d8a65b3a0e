package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac PERS records.
 */
public class PersList extends AEvacList<Pers> {
	private static final long serialVersionUID = 1L;

	public PersList() {
		// The title is translated here and Pers.class names the records the list holds.
		super(Intl.intl("Person Types"), Pers.class);
	}
}
