package eltabex.domain.devices.aspiration;

import java.awt.Color;

import eltabex.domain.ExSpecList;
import eltabex.domain.devices.measurers.AFreePointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

/**
 * A sampling point of an aspiration detection system: a DEVC measuring the
 * density of soot where the air is drawn in (QUANTITY='DENSITY',
 * SPEC_ID='SOOT'). The {@link Aspirator} it feeds holds the line's flow rate
 * and transport delay, written on this DEVC (DEVC_ID, FLOWRATE, DELAY).
 */
public class AspiratorSampler extends AFreePointMeasurer
{
	/**
	 * Measures soot density; the flow rate and delay of its line are held on the Aspirator, not
	 * here.
	 */
	public AspiratorSampler(String name, FreePointLoc loc)
	{ super(name, Quantity.SPEC_DENSITY.create(ExSpecList.PREDEFINED.get("SOOT")), loc); }

	@Override
	protected Color getColor()
	{ return s_color; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.MAGENTA.darker();

	private static final long serialVersionUID = 1L;
}
