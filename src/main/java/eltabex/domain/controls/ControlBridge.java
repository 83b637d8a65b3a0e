package eltabex.domain.controls;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A named control of the model: an FDS CTRL record, which objects (holes,
 * obstructions, vents, HVAC parts, nozzles, ...) refer to by CTRL_ID. Its
 * input takes one output: a device's, another named control's, or that of
 * the unnamed controls that make up the record (an {@link AndOp} gives
 * FUNCTION_TYPE='ALL' with the AND's inputs as INPUT_ID, a {@link LatchCtrl}
 * gives LATCH=.TRUE., a {@link NotOp} INITIAL_STATE=.TRUE., ...; a device or
 * control alone is FUNCTION_TYPE='ANY' of it). Its output pins: its on/off
 * state, then its value (for a math control).
 */
public class ControlBridge extends NamedPyroObject implements IControl, IDirectDependent, ICustomFDSPropsContainer
{
	public ControlBridge(String name)
	{
		super(name);
		// At most one output drives it, on/off or number.
		d_input = new InPin(this, InPin.Accepts.ANY, 1);
		// The pins are made in a method of their own so that clone() can give the copy new ones.
		newPins();
	}

	private void newPins()
	{
		d_statePin = new LogicOutPin(this, null);
		d_valuePin = new ValuePin(this);
	}

	@Override
	public InPin getInputPin()
	{ return d_input; }

	/** The on/off state, then the value. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Arrays.<IOutPin>asList(d_statePin, d_valuePin); }

	/** A control is written as a CTRL record. */
	@Override
	public void getCustomFDSTypes(Collection<String> types)
	{ types.add("CTRL"); }

	@Override
	public CustomFDSProps getCustomFDSProps(String type)
	{ return d_customProps; }

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props)
	{
		// One property set serves every type; the type is ignored, since CTRL is the only type.
		d_customProps = props;
		changedEvt();
	}

	/** A copy with pins of its own, driven by the same output. */
	@Override
	public Object clone()
	{
		// super.clone() leaves the copy pointing at the original's pins, which were made with the
		// original as owner. The copy gets pins made for itself.
		ControlBridge copy = (ControlBridge)super.clone();
		copy.d_input = d_input.copyFor(copy);
		copy.newPins();
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: the devices and named controls
	// driving it, which may go
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{ d_input.takeDepSnapshot(deps, DLink.WEAK); }

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// Only when dep drives this control are the candidates narrowed to signal sources. Other
		// deps leave them as they are.
		if(d_input.isDrivenBy(dep))
			Util.keepIfNullOr(candidates, ISignalSource.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{ return d_input.taskReplaceSource(dep, replacement); }

	/**
	 * A change in a source needs nothing here: the value pin reads its unit from the connection
	 * each time it is asked.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// The value pin
	// =========================================================================

	/** The value of a numeric input, in its unit; a pure number for an on/off one. */
	private static class ValuePin extends DoubleOutPin
	{
		ValuePin(ControlBridge bridge)
		{
			super(bridge, Intl.intl("Value"), MathOp.PURE_NUMBER);
			d_bridge = bridge;
		}

		@Override
		public int getUnitType()
		{
			// Follows the first numeric output connected, so the unit changes with the connection.
			// With none connected, or an on/off one, it is the pure number.
			for(IOutPin in : d_bridge.d_input.getConnections())
				if(in instanceof IDoubleOutPin)
					return ((IDoubleOutPin)in).getUnitType();
			return super.getUnitType();
		}

		private final ControlBridge d_bridge;

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private InPin d_input;
	private LogicOutPin d_statePin;
	private ValuePin d_valuePin;
	/**
	 * Starts as EMPTY rather than null.
	 */
	private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

	private static final long serialVersionUID = 1L;
}
