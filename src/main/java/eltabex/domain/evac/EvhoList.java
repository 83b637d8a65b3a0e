package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac EVHO records.
 */
public class EvhoList extends AEvacList<Evho> {
	private static final long serialVersionUID = 1L;

	/**
	 * A root group that accepts only Evho objects.
	 */
	public EvhoList() {
		super(Intl.intl("Evacuation Holes"), Evho.class);
	}
}
