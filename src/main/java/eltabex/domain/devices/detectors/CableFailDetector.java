package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;

import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A cable failure detector of older models. FDS 6 has no such device: a model
 * that holds one loses it when it is opened.
 */
public class CableFailDetector extends APointSrcDevc
{
	public CableFailDetector(String name, FreePointLoc loc)
	{ super(name, loc); }

	/**
	 * No pins: it gives no signal for controls or ramps to use.
	 */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Collections.emptyList(); }

	@Override
	protected IPrimProps getPrimProps()
	{ return new IPrimProps.Vertex(Color.GRAY, 6); }

	private static final long serialVersionUID = 1L;
}
