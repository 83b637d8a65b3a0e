package eltabex.domain;

import eltabex.Intl;

/**
 * The floors of the model, in groups.
 */
public class FloorManager extends Composite<Floor> {
	private static final long serialVersionUID = 1L;

	public FloorManager() {
		// The list's title is translated through Intl.
		super(Intl.intl("Floors"), Floor.class);
	}
}
