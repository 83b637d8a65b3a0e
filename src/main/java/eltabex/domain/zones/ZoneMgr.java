/*
 * A Composite group typed to Zone members, titled by Intl's text for "Pressure Zones".
 */
package eltabex.domain.zones;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's pressure zones.
 */
public class ZoneMgr extends Composite<Zone> {
	private static final long serialVersionUID = 1L;

	public ZoneMgr() {
		super(Intl.intl("Pressure Zones"), Zone.class);
	}
}
