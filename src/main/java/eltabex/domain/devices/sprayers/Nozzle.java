package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.util.Util;

import thunderheadeng.util.Task;

/**
 * A nozzle: it sprays while the device or control connected to its input is
 * on (a DEVC with QUANTITY='CONTROL' and CTRL_ID, or DEVC_ID). Its output
 * pin is on while it sprays.
 */
public class Nozzle extends ASprayer implements ISignalSink
{
	/**
	 * The output pin has no label, since it is the nozzle's only output.
	 */
	public Nozzle(String name, SprayModel sprayModel, FreePointLoc loc)
	{
		super(name, sprayModel, loc);
		d_pin = new LogicOutPin(this, null);
		d_input = new InPin(this);
	}

	/** On while it sprays. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Collections.<IOutPin>singletonList(d_pin); }

	/** What makes it spray. */
	@Override
	public InPin getInputPin()
	{ return d_input; }

	@Override
	protected Color getColor()
	{ return s_color; }

	/** A copy with a pin of its own, driven by the same devices and controls. */
	@Override
	public Object clone()
	{
		// super.clone shares the pins. The copy gets its own output pin and an input driven by the
		// same sources, attached to the copy.
		Nozzle copy = (Nozzle)super.clone();
		copy.d_pin = new LogicOutPin(copy, null);
		copy.d_input = d_input.copyFor(copy);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: also the devices and controls driving it
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		// The spray model is listed first as REQUIRED, then the devices and controls driving the
		// input as WEAK.
		super.takeDepSnapshot(deps);
		d_input.takeDepSnapshot(deps, DLink.WEAK);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// The spray model is tested first, so its replacement rules win even if it also drives the
		// input.
		if(dep != getSprayModel() && d_input.isDrivenBy(dep))
			Util.keepIfNullOr(candidates, ISignalSource.class);
		else
			super.removeInvalidReplacements(dep, candidates);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// Sources driving the input are replaced in the pin. Everything else, including the spray
		// model, goes to ASprayer.
		if(dep != getSprayModel() && d_input.isDrivenBy(dep))
			return d_input.taskReplaceSource(dep, replacement);
		return super.taskReplaceDep(dep, replacement);
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = new Color(0, 160, 255);

	/**
	 * Not final, so that clone can give the copy its own pin.
	 */
	private LogicOutPin d_pin;
	private InPin d_input;

	private static final long serialVersionUID = 1L;
}
