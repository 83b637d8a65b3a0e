package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac ENTR records.
 */
public class EntrList extends AEvacList<Entr> {
	private static final long serialVersionUID = 1L;

	/**
	 * A root group that accepts only Entr objects.
	 */
	public EntrList() {
		super(Intl.intl("Entrances"), Entr.class);
	}
}
