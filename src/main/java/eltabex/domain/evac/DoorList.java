package eltabex.domain.evac;

import eltabex.Intl;

/**
 * The model's FDS+Evac DOOR records.
 */
public class DoorList extends AEvacList<Door> {
	private static final long serialVersionUID = 1L;

	/**
	 * A root group that accepts only Door objects.
	 */
	public DoorList() {
		super(Intl.intl("Doors"), Door.class);
	}
}
