package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac CORR records.
 */
public class CorrList extends AEvacList<Corr> {
	private static final long serialVersionUID = 1L;

	/**
	 * A root group that accepts only Corr objects.
	 */
	public CorrList() {
		super(Intl.intl("Corridors"), Corr.class);
	}
}
