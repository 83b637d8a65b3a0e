package eltabex.domain.devices.detectors;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A timer: a device that trips at a time of the simulation (a DEVC with
 * QUANTITY='TIME' and a SETPOINT, placed nowhere in particular). Its output
 * pin goes on at that time, or off when it starts on (INITIAL_STATE). Its
 * value is the time: the clock's pin.
 */
public class Timer extends ASourceDevice implements IFreezable, IDirectDependent
{
	/**
	 * @param setpoint the time at which it trips (SETPOINT)
	 * @param initiallyOn whether the output is on until then (INITIAL_STATE)
	 */
	public Timer(String name, UnitDouble setpoint, boolean initiallyOn)
	{
		super(name);
		d_setpoint = setpoint;
		d_initiallyOn = initiallyOn;
		// The output pin starts with nothing attached.
		d_pin = new LogicOutPin(this, null);
		d_input = new InPin(this);
	}

	/** The time at which it trips (SETPOINT). */
	public UnitDouble getSetpoint()
	{ return d_setpoint; }

	/** Whether the output is on until the timer trips (INITIAL_STATE). */
	public boolean isInitiallyOn()
	{ return d_initiallyOn; }

	/** The trip. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Collections.<IOutPin>singletonList(d_pin); }

	/** The input that freezes the timer while it is on. */
	@Override
	public InPin getInputPin()
	{ return d_input; }

	/** A timer has no place in the model. */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(EmptyGeom.INSTANCE); }

	/** A timer has no place in the model: there is nothing to set. */
	@Override
	public void setGeom(IGeomNode node)
	{ }

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return DisplayGeom.EMPTY; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		Timer other = (Timer)o;
		// The setpoint may be null, so it is compared with theUtil.equal.
		return theUtil.equal(d_setpoint, other.d_setpoint) && d_initiallyOn == other.d_initiallyOn;
	}

	@Override
	public int hashCode()
	{ return super.hashCode(); }

	/** A copy with a pin of its own, frozen by the same devices and controls. */
	@Override
	public Object clone()
	{
		Timer copy = (Timer)super.clone();
		// The pins name the device they belong to, so the copy needs pins of its own rather than
		// the original's.
		copy.d_pin = new LogicOutPin(copy, null);
		// copyFor keeps the sources driving the input, so the copy is frozen by the same devices
		// and controls.
		copy.d_input = d_input.copyFor(copy);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: the devices and controls freezing it
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{ d_input.takeDepSnapshot(deps, DLink.WEAK); }

	/**
	 * Only a device or control driving the input is checked; it may be replaced by another signal
	 * source or by null.
	 */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		if(d_input.isDrivenBy(dep))
			Util.keepIfNullOr(candidates, ISignalSource.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{ return d_input.taskReplaceSource(dep, replacement); }

	/**
	 * The setpoint does not depend on the sources, so changes in them need no update.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private UnitDouble d_setpoint;
	private boolean d_initiallyOn;
	private LogicOutPin d_pin;
	private InPin d_input;

	private static final long serialVersionUID = 1L;
}
