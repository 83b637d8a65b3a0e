package eltabex.domain.devices.detectors;

import java.awt.Color;

import eltabex.Intl;
import eltabex.domain.geom.FreePointLoc;

/**
 * A heat detector: a DEVC whose link heats up like a sprinkler's and
 * activates at its activation temperature (QUANTITY='LINK TEMPERATURE', with
 * a PROP written from its {@link HeatLinkModel}).
 */
public class HeatDetector extends ADetector<HeatLinkModel>
{
	public HeatDetector(String name, HeatLinkModel model, FreePointLoc loc)
	{ super(name, model, loc, HeatLinkModel.class, Intl.intl("Link Temperature"), 1); }

	@Override
	protected Color getColor()
	{ return s_color; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.RED;

	private static final long serialVersionUID = 1L;
}
