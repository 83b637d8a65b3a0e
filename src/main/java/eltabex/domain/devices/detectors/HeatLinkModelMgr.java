package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's heat detector links, in groups: the root group heat detectors
 * choose their link from.
 */
public class HeatLinkModelMgr extends Composite<HeatLinkModel>
{
	/**
	 * The group's name is translated through Intl, and the group holds only HeatLinkModel objects.
	 */
	public HeatLinkModelMgr()
	{ super(Intl.intl("Heat Detector Links"), HeatLinkModel.class); }

	private static final long serialVersionUID = 1L;
}
