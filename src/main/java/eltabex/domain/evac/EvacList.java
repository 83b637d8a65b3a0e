package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac EVAC records.
 */
public class EvacList extends AEvacList<Evac> {
	private static final long serialVersionUID = 1L;

	/**
	 * A root group that accepts only Evac objects.
	 */
	public EvacList() {
		super(Intl.intl("Initial Positions"), Evac.class);
	}
}
