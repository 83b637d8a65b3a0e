package eltabex.domain.devices.measurers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Base of the devices that measure one quantity (a DEVC with a QUANTITY):
 * the measurement, its value and alarm pins, and the input that freezes the
 * device (NO_UPDATE_DEVC_ID, NO_UPDATE_CTRL_ID). The model objects the
 * quantity is taken of (a species, ...) must stay: they are replaced, not
 * dropped; the devices and controls driving the input may go.
 */
public abstract class AMeasuringDevc extends ASourceDevice implements IMeasurer, IFreezable, IDirectDependent
{
	protected AMeasuringDevc(String name, IQuantity quantity)
	{
		super(name);
		d_msr = new MeasureOutInfo(this, quantity, null);
		d_input = new InPin(this);
	}

	/** The measurement. */
	public MeasureOutInfo getMsrInfo()
	{ return d_msr; }

	/** The quantity measured. */
	public IQuantity getQuantity()
	{ return d_msr.getQuantity(); }

	@Override
	public int getNumMeasurements()
	{ return 1; }

	@Override
	public MeasureOutInfo getMsrInfo(int index)
	{
		// There is exactly one measurement: index 1, for example, throws "Measurement 1 of 1".
		if(index != 0)
			throw new IndexOutOfBoundsException("Measurement " + index + " of 1");
		return d_msr;
	}

	/** The value pin, and the alarm pin when the measurement has an alarm. */
	@Override
	public List<IOutPin> getOutputPins()
	{
		// A new list on each call, filled by the measurement with its pins.
		List<IOutPin> pins = new ArrayList<IOutPin>();
		d_msr.getOutputPins(pins);
		return pins;
	}

	/** The input that freezes the device while it is on. */
	@Override
	public InPin getInputPin()
	{ return d_input; }

	/** Equal to a device of the same class and name measuring the same, with the same alarm. */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		AMeasuringDevc other = (AMeasuringDevc)o;
		// The quantity and the alarm are compared here, and the alarm may be null; subclasses add
		// the place.
		return getQuantity().equals(other.getQuantity()) &&
				theUtil.equal(d_msr.getAlarmInfo(), other.d_msr.getAlarmInfo());
	}

	@Override
	public int hashCode()
	{ return super.hashCode(); }

	/** A copy with pins of its own, frozen by the same devices and controls. */
	@Override
	public Object clone()
	{
		AMeasuringDevc copy = (AMeasuringDevc)super.clone();
		// The measurement's pins belong to one device, so the copy gets its own; the input keeps
		// its sources.
		copy.d_msr = d_msr.copyFor(copy);
		copy.d_input = d_input.copyFor(copy);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		// Strong: the objects the quantity is taken of must be replaced, not dropped. Weak: the
		// devices and controls driving the input may go.
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
		d_input.takeDepSnapshot(deps, DLink.WEAK);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// The quantity is checked first, so an object that is both a quantity reference and a
		// driver is treated as a quantity reference.
		if(QuantityUtil.isQuantityRef(dep, getQuantity()))
			new QuantReplacer().removeInvalidReplacements(dep, candidates, getQuantity());
		else if(d_input.isDrivenBy(dep))
			Util.keepIfNullOr(candidates, ISignalSource.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// Same order as removeInvalidReplacements, so a candidate is checked and applied by the
		// same rule.
		if(QuantityUtil.isQuantityRef(dep, getQuantity()))
			return new QuantReplacer().taskReplaceDep(dep, replacement, getQuantity());
		if(d_input.isDrivenBy(dep))
			return d_input.taskReplaceSource(dep, replacement);
		// Neither a quantity reference nor a driver: nothing here refers to it.
		return EmptyTask.INSTANCE;
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	/** Makes the device measure the quantity taken of the replacement objects. */
	private class QuantReplacer extends QuantityReplacer
	{
		/**
		 * Outside a PyroMod, or with no domain, the replacer gets null.
		 */
		QuantReplacer()
		{ super(getDomain() instanceof PyroMod ? (PyroMod)getDomain() : null); }

		@Override
		protected Task taskReplaceQuant(IQuantity from, IQuantity to)
		{
			return new AReplaceRefTask<IQuantity>(from, to)
			{
				// Only the quantity changes; the measurement's alarm and pins stay.
				@Override
				protected void set(IQuantity quantity)
				{ d_msr.setQuantity(quantity); }
			};
		}
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private MeasureOutInfo d_msr;
	private InPin d_input;

	private static final long serialVersionUID = 1L;
}
