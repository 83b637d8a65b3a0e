package eltabex.domain.devices.detectors;

import java.awt.Color;

import eltabex.Intl;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.FreePointLoc;

/**
 * A spot smoke detector: a DEVC that activates when the obscuration in its
 * chamber reaches its link's activation obscuration (QUANTITY='CHAMBER
 * OBSCURATION', with a PROP written from its {@link SmokeLinkModel}). It
 * needs the species its link takes for smoke written as a species of its
 * own.
 */
public class SmokeDetector extends ADetector<SmokeLinkModel>
{
	/**
	 * Its value reads as chamber obscuration, in unit type 31, the same unit type as the link's
	 * default activation obscuration.
	 */
	public SmokeDetector(String name, SmokeLinkModel model, FreePointLoc loc)
	{ super(name, model, loc, SmokeLinkModel.class, Intl.intl("Chamber Obscuration"), 31); }

	/** Also the species the link takes for smoke: it must be written explicitly. */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		// The detector's own dependencies are taken first; the link's smoke species is then added
		// weakly, so it may go.
		super.takeDepSnapshot(deps);
		// A detector without a link has no species to depend on.
		if(getModel() != null)
			deps.add(DLink.WEAK, getModel().getSpecies());
	}

	@Override
	protected Color getColor()
	{ return s_color; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.GREEN;

	private static final long serialVersionUID = 1L;
}
