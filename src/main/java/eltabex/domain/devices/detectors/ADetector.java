package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.InPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Base of the detectors placed at a point whose link is a model of the
 * model's (a PROP record they refer to by PROP_ID). Output pins: the
 * activation (on/off), then the link's value (its temperature, the
 * obscuration in its chamber). Its input freezes the detector
 * (NO_UPDATE_DEVC_ID, NO_UPDATE_CTRL_ID). The link model cannot go without
 * a replacement.
 */
public abstract class ADetector<M extends IDeviceModel> extends APointSrcDevc
		implements IDetector, IFreezable, IDirectDependent
{
	/**
	 * @param modelType the type of the link models it takes
	 * @param valueLabel what the link's value is (e.g. "Link Temperature")
	 * @param valueUnitType the unit type of the link's value
	 */
	protected ADetector(String name, M model, FreePointLoc loc, Class<M> modelType, String valueLabel, int valueUnitType)
	{
		super(name, loc);
		d_model = model;
		d_modelType = modelType;
		// A new detector latches and is initially off.
		d_tripFlags = TripFlags.LATCH;
		d_valueLabel = valueLabel;
		d_valueUnitType = valueUnitType;
		// Pins are made after the label and unit type are set, since the value pin is built from
		// them.
		newPins();
	}

	private void newPins()
	{
		// The activation pin is given no label.
		d_statePin = new LogicOutPin(this, null);
		d_valuePin = new DoubleOutPin(this, d_valueLabel, d_valueUnitType);
	}

	/** The link model (PROP_ID). */
	public M getModel()
	{ return d_model; }

	public void setModel(M model)
	{
		d_model = model;
		changedEvt();
	}

	@Override
	public int getTripFlags()
	{ return d_tripFlags; }

	@Override
	public void setTripFlags(int tripFlags)
	{
		d_tripFlags = tripFlags;
		changedEvt();
	}

	/** The activation, then the link's value. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Arrays.<IOutPin>asList(d_statePin, d_valuePin); }

	/** The input that freezes the detector while it is on. */
	@Override
	public InPin getInputPin()
	{ return d_input; }

	/** The color the detector is drawn in. */
	protected abstract Color getColor();

	@Override
	protected IPrimProps getPrimProps()
	{ return new IPrimProps.Vertex(getColor(), 6); }

	/** Equal to a detector of the same class, name and place with an equal link and trip flags. */
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		ADetector<?> other = (ADetector<?>)o;
		// Pins and the freezing input take no part in equality.
		return theUtil.equal(d_model, other.d_model) && d_tripFlags == other.d_tripFlags;
	}

	@Override
	public int hashCode()
	{ return super.hashCode(); }

	/** A copy with pins of its own, frozen by the same devices and controls. */
	@Override
	public Object clone()
	{
		// Without new pins and a new input the copy would share the original's, which belong to
		// the original.
		ADetector<?> copy = (ADetector<?>)super.clone();
		copy.newPins();
		// The copy's input is driven by the same sources but belongs to the copy.
		copy.d_input = d_input.copyFor(copy);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent
	// =========================================================================

	/** The link model, and the devices and controls freezing the detector. */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		// Required: deleting the link model needs a replacement rather than leaving the detector
		// without one.
		deps.add(DLink.REQUIRED, d_model);
		// Weak: a source of the freezing input that goes is simply disconnected.
		d_input.takeDepSnapshot(deps, DLink.WEAK);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// A replacement link model must be of this detector's model type; a replacement input
		// source may be any signal source, or null to disconnect.
		if(dep == d_model)
			candidates.removeIf(c -> !d_modelType.isInstance(c));
		else if(d_input.isDrivenBy(dep))
			Util.keepIfNullOr(candidates, ISignalSource.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		if(dep == d_model)
			return new AReplaceRefTask<M>(dep, replacement)
			{
				@Override
				protected void set(M model)
				{ setModel(model); }
			};
		if(d_input.isDrivenBy(dep))
			return d_input.taskReplaceSource(dep, replacement);
		// Any other dependency has nothing here to replace.
		return EmptyTask.INSTANCE;
	}

	/**
	 * A change to the link model or to a source needs no update of this object.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	private M d_model;
	/**
	 * Kept at run time because the type parameter is erased.
	 */
	private final Class<M> d_modelType;
	private int d_tripFlags;
	private final String d_valueLabel;
	private final int d_valueUnitType;
	private LogicOutPin d_statePin;
	private DoubleOutPin d_valuePin;
	private InPin d_input = new InPin(this);

	private static final long serialVersionUID = 1L;
}
