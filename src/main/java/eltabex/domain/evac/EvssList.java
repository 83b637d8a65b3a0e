package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac EVSS records.
 */
public class EvssList extends AEvacList<Evss> {
	/**
	 * A list of EVSS records whose title is localised through Intl.
	 */
	private static final long serialVersionUID = 1L;

	public EvssList() {
		// The title is translated here and Evss.class names the records the list holds.
		super(Intl.intl("Inclines"), Evss.class);
	}
}
