package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A sprinkler: a sprayer that opens by itself, either when its link heats up
 * to its activation temperature ({@link TraditionalModel}: a DEVC with
 * QUANTITY='SPRINKLER LINK TEMPERATURE' whose PROP holds both the link and
 * the spray), or when a quantity measured at its place reaches a setpoint
 * ({@link QuantityModel}: a DEVC with that QUANTITY and SETPOINT). It may be
 * on a {@link DryPipe}. Output pins: whether it is open, then the value of
 * its link (see {@link LinkQuantOutPin}).
 */
public class Sprinkler extends ASprayer
{
	public Sprinkler(String name, SprayModel sprayModel, ActivationModel activation, FreePointLoc loc)
	{
		super(name, sprayModel, loc);
		d_activation = activation;
		// Pins are made once here and again in clone, so every sprinkler has pins whose source is
		// itself.
		newPins();
	}

	private void newPins()
	{
		d_statePin = new LogicOutPin(this, null);
		d_linkPin = new LinkQuantOutPin(this);
	}

	/** What opens the sprinkler. */
	public ActivationModel getActivationModel()
	{ return d_activation; }

	public void setActivationModel(ActivationModel activation)
	{
		d_activation = activation;
		changedEvt();
	}

	/** The dry pipe it is on, or null for a wet pipe. */
	public DryPipe getDryPipe()
	{ return d_dryPipe; }

	public void setDryPipe(DryPipe dryPipe)
	{
		d_dryPipe = dryPipe;
		changedEvt();
	}

	/** Whether it is open, then the value of its link. */
	@Override
	public List<IOutPin> getOutputPins()
	{ return Arrays.<IOutPin>asList(d_statePin, d_linkPin); }

	@Override
	protected Color getColor()
	{ return s_color; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!super.equals(o))
			return false;
		Sprinkler other = (Sprinkler)o;
		// The cast relies on super.equals having returned false for anything that is not a
		// Sprinkler.
		return theUtil.equal(d_activation, other.d_activation) && theUtil.equal(d_dryPipe, other.d_dryPipe);
	}

	/**
	 * Only the superclass's hash is used, so changing the activation or the dry pipe leaves the
	 * hash as it was.
	 */
	@Override
	public int hashCode()
	{ return super.hashCode(); }

	/** A copy with pins of its own. */
	@Override
	public Object clone()
	{
		Sprinkler copy = (Sprinkler)super.clone();
		// super.clone leaves the copy holding the original's pins, whose source is the original;
		// fresh pins point at the copy.
		copy.newPins();
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: also the link model or the objects
	// of the quantity measured (which must be replaced), and the dry pipe
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		// The link must be replaced if it goes, the quantity's objects are strong links, and the
		// dry pipe is weak.
		if(d_activation instanceof TraditionalModel)
			deps.add(DLink.REQUIRED, ((TraditionalModel)d_activation).link);
		else if(d_activation instanceof QuantityModel)
			QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, ((QuantityModel)d_activation).quantity);
		deps.add(DLink.WEAK, d_dryPipe);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// The spray model is checked first. For a quantity model, every other dependency is passed
		// to the quantity replacer.
		if(dep == getSprayModel())
			super.removeInvalidReplacements(dep, candidates);
		else if(d_activation instanceof TraditionalModel && dep == ((TraditionalModel)d_activation).link)
			candidates.removeIf(c -> !(c instanceof SprinklerLinkModel));
		else if(d_activation instanceof QuantityModel)
			new QuantReplacer().removeInvalidReplacements(dep, candidates, ((QuantityModel)d_activation).quantity);
		// This is not part of the chain above, so an object that is both the dry pipe and one the
		// quantity measures gets both filters.
		if(dep == d_dryPipe)
			Util.keepIfNullOr(candidates, DryPipe.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// The checks go in order: spray model, dry pipe, link, then the quantity's objects. The
		// order decides which one handles an object held in two roles.
		if(dep == getSprayModel())
			return super.taskReplaceDep(dep, replacement);
		if(dep == d_dryPipe)
			return new AReplaceRefTask<DryPipe>(dep, replacement)
			{
				@Override
				protected void set(DryPipe pipe)
				{ setDryPipe(pipe); }
			};
		if(d_activation instanceof TraditionalModel && dep == ((TraditionalModel)d_activation).link)
		{
			TraditionalModel trad = (TraditionalModel)d_activation;
			// The activation model is immutable, so a new link means a whole new TraditionalModel,
			// keeping the initial state and latch. The cast relies on removeInvalidReplacements
			// having left only SprinklerLinkModels.
			return new AReplaceRefTask<ActivationModel>(trad,
					new TraditionalModel((SprinklerLinkModel)replacement, trad.initialState, trad.latch))
			{
				@Override
				protected void set(ActivationModel activation)
				{ setActivationModel(activation); }
			};
		}
		if(d_activation instanceof QuantityModel)
			return new QuantReplacer().taskReplaceDep(dep, replacement, ((QuantityModel)d_activation).quantity);
		return super.taskReplaceDep(dep, replacement);
	}

	/** Makes the sprinkler measure the quantity taken of the replacement objects. */
	private class QuantReplacer extends QuantityReplacer
	{
		/**
		 * Gets null when the sprinkler's domain is not a PyroMod.
		 */
		QuantReplacer()
		{ super(getDomain() instanceof PyroMod ? (PyroMod)getDomain() : null); }

		@Override
		protected Task taskReplaceQuant(IQuantity from, IQuantity to)
		{
			// A QuantReplacer is built only while the activation is a QuantityModel.
			QuantityModel qm = (QuantityModel)d_activation;
			// Only the quantity changes; the setpoint, initial state and latch are carried over.
			return new AReplaceRefTask<ActivationModel>(qm,
					new QuantityModel(to, qm.setpoint, qm.initialState, qm.latch))
			{
				@Override
				protected void set(ActivationModel activation)
				{ setActivationModel(activation); }
			};
		}
	}

	// =========================================================================
	// Activation models
	// =========================================================================

	/**
	 * What opens a sprinkler, and how its state follows (DEVC INITIAL_STATE,
	 * LATCH). Immutable.
	 */
	public static abstract class ActivationModel implements Serializable
	{
		protected ActivationModel(boolean initialState, boolean latch)
		{
			this.initialState = initialState;
			this.latch = latch;
		}

		@Override
		public boolean equals(Object o)
		{
			// Classes must match exactly, so a TraditionalModel never equals a QuantityModel, and
			// the subclasses' casts rely on this.
			if(o == null || o.getClass() != getClass())
				return false;
			ActivationModel other = (ActivationModel)o;
			return initialState == other.initialState && latch == other.latch;
		}

		@Override
		public int hashCode()
		{ return (initialState ? 2 : 0) + (latch ? 1 : 0); }

		/** INITIAL_STATE: whether it is open until it activates. */
		public final boolean initialState;
		/** LATCH: whether it stays as it is once activated. */
		public final boolean latch;

		private static final long serialVersionUID = 1L;
	}

	/** Opened by its link, which heats up as the sprinkler link model says. */
	public static class TraditionalModel extends ActivationModel
	{
		public TraditionalModel(SprinklerLinkModel link, boolean initialState, boolean latch)
		{
			super(initialState, latch);
			this.link = link;
		}

		@Override
		public boolean equals(Object o)
		{ return super.equals(o) && theUtil.equal(link, ((TraditionalModel)o).link); }

		@Override
		public int hashCode()
		{ return 31 * super.hashCode() + theUtil.hashCode(link); }

		public final SprinklerLinkModel link;

		private static final long serialVersionUID = 1L;
	}

	/** Opened when a quantity measured at its place reaches the setpoint. */
	public static class QuantityModel extends ActivationModel
	{
		/**
		 * quantity and setpoint must not be null, because equals calls their methods.
		 */
		public QuantityModel(IQuantity quantity, UnitDouble setpoint, boolean initialState, boolean latch)
		{
			super(initialState, latch);
			this.quantity = quantity;
			this.setpoint = setpoint;
		}

		/** The quantities that may open a sprinkler: those of the gas at its place, and the time. */
		public static Predicate<Quantity> getQuantityFilter()
		{ return q -> q.quantityType == QuantityType.GAS || q == Quantity.TIME; }

		@Override
		public boolean equals(Object o)
		{
			if(!super.equals(o))
				return false;
			QuantityModel other = (QuantityModel)o;
			return quantity.equals(other.quantity) && setpoint.equals(other.setpoint);
		}

		@Override
		public int hashCode()
		{ return 31 * super.hashCode() + quantity.hashCode(); }

		/** QUANTITY. */
		public final IQuantity quantity;
		/** SETPOINT. */
		public final UnitDouble setpoint;

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// The link pin
	// =========================================================================

	/**
	 * The value of a sprinkler's link: the temperature of its link, or the
	 * quantity measured at its place.
	 */
	public static class LinkQuantOutPin extends DoubleOutPin
	{
		public LinkQuantOutPin(Sprinkler source)
		{
			super(source, null, 1);
			d_sprinkler = source;
		}

		@Override
		public String getLabel()
		{
			// The activation model is read on every call, so the label follows a change of model
			// without new pins.
			ActivationModel act = d_sprinkler.getActivationModel();
			if(act instanceof QuantityModel)
				return ((QuantityModel)act).quantity.getDescription();
			return Intl.intl("Link Temperature");
		}

		/** The temperature's (1), or the quantity's. */
		@Override
		public int getUnitType()
		{
			ActivationModel act = d_sprinkler.getActivationModel();
			if(act instanceof QuantityModel)
				return ((QuantityModel)act).quantity.get().unitType;
			return super.getUnitType();
		}

		private final Sprinkler d_sprinkler;

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.BLUE;

	private ActivationModel d_activation;
	private DryPipe d_dryPipe;
	private LogicOutPin d_statePin;
	private LinkQuantOutPin d_linkPin;

	private static final long serialVersionUID = 1L;
}
