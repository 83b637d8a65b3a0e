package eltabex.domain.devices.detectors;

import java.awt.Color;

import eltabex.Intl;
import eltabex.domain.geom.FreePointLoc;

/**
 * A sprinkler link that sprays nothing: a detector activating as a
 * sprinkler would (QUANTITY='SPRINKLER LINK TEMPERATURE', with a PROP written
 * from its {@link SprinklerLinkModel} and no PART_ID).
 */
public class SprinklerLink extends ADetector<SprinklerLinkModel>
{
	public SprinklerLink(String name, SprinklerLinkModel model, FreePointLoc loc)
	{ super(name, model, loc, SprinklerLinkModel.class, Intl.intl("Link Temperature"), 1); }

	@Override
	protected Color getColor()
	{ return s_color; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.BLUE;

	private static final long serialVersionUID = 1L;
}
