package eltabex.domain.devices.measurers;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

/**
 * The simulation clock: the one device that measures the simulation time
 * (an FDS DEVC with QUANTITY='TIME'). Its only output pin carries the time,
 * the input that ramps and controls use when they follow time. There is one
 * clock; reading a saved one gives it back.
 */
public final class Clock extends ASourceDevice
{
	/**
	 * The one clock: the constructor is private, and clone and readResolve return this instance.
	 */
	public static final Clock INSTANCE = new Clock();

	private Clock()
	{
		super(Intl.intl("Clock"));
		d_timePin = new TimePin();
		// The time pin must exist before the measurement that carries it.
		d_msrInfo = MeasureOutInfo.forPin(this, Quantity.TIME.create(), d_timePin);
	}

	/** The clock's measurement: the time, carried by the time pin. */
	public MeasureOutInfo getMsrInfo()
	{ return d_msrInfo; }

	/** The time pin. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Collections.<IOutPin>singletonList(d_timePin); }

	/** The clock has no place in the model. */
	@Override
	public IGeomNode getGeom()
	{ return GeomNodeUtil.newNode(EmptyGeom.INSTANCE); }

	/** The clock has no place in the model: there is nothing to set. */
	@Override
	public void setGeom(IGeomNode node)
	{ }

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{ return DisplayGeom.EMPTY; }

	/** There is only one clock. */
	@Override
	public Object clone()
	{ return INSTANCE; }

	/**
	 * Reading a saved clock gives INSTANCE, so comparisons by identity still hold in a model that
	 * has been read.
	 */
	private Object readResolve() throws ObjectStreamException
	{ return INSTANCE; }

	// =========================================================================
	// The time pin
	// =========================================================================

	/**
	 * The clock's output: the simulation time.
	 */
	private static final class TimePin implements IDoubleOutPin
	{
		public String getName()
		{ return Intl.intl("Time"); }

		public ISignalSource getAttachedSource()
		{ return INSTANCE; }

		/** The pin is always the one clock's. */
		public void setSource(ISignalSource source)
		{ }

		/** Seconds (unit type 2). */
		public int getUnitType()
		{ return 2; }

		/**
		 * A pin that is read back becomes the one clock's pin, so saved links to it match
		 * INSTANCE.getOutputPins().
		 */
		private Object readResolve() throws ObjectStreamException
		{ return INSTANCE.d_timePin; }

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private final TimePin d_timePin;
	private final MeasureOutInfo d_msrInfo;

	private static final long serialVersionUID = 1L;
}
