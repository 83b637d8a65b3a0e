package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.devices.measurers.AFreePointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The detector of an aspiration detection system (QUANTITY='ASPIRATION'): it
 * measures the obscuration of the air drawn from its samplers, each through a
 * line with a flow rate and a transport delay, mixed with the air of its
 * bypass (BYPASS_FLOWRATE).
 */
public class Aspirator extends AFreePointMeasurer
{
	/**
	 * @param bypassFlowRate the flow rate of the bypass (BYPASS_FLOWRATE), or
	 *        null for none
	 */
	public Aspirator(String name, UnitDouble bypassFlowRate, FreePointLoc loc)
	{
		// The quantity is always aspiration; only the bypass and the lines vary.
		super(name, Quantity.ASPIRATION.create(), loc);
		d_bypassFlowRate = bypassFlowRate;
	}

	/** BYPASS_FLOWRATE, or null for none. */
	public UnitDouble getBypassFlowRate()
	{ return d_bypassFlowRate; }

	/** The lines from the samplers, in order. */
	public List<SamplerLine> getSamplerLines()
	{ return Collections.unmodifiableList(d_lines); }

	/** Sets the line from the line's sampler: it replaces the one from that sampler, if any. */
	public void setSamplerLine(SamplerLine line)
	{
		// Builds a new list rather than editing d_lines, so a list captured by an undo task stays
		// as it was.
		List<SamplerLine> lines = new ArrayList<SamplerLine>(d_lines);
		boolean replaced = false;
		for(int i = 0; i < lines.size(); i++)
		{
			// Samplers match by identity, so there is at most one line per sampler object.
			if(lines.get(i).sampler == line.sampler)
			{
				lines.set(i, line);
				replaced = true;
				break;
			}
		}
		if(!replaced)
			lines.add(line);
		setLines(lines);
	}

	private void setLines(List<SamplerLine> lines)
	{
		// Every change of the lines goes through here so that a change event is fired.
		d_lines = lines;
		changedEvt();
	}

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
		Aspirator other = (Aspirator)o;
		// Line order counts toward equality.
		return theUtil.equal(d_bypassFlowRate, other.d_bypassFlowRate) && d_lines.equals(other.d_lines);
	}

	@Override
	public int hashCode()
	{ return super.hashCode(); }

	@Override
	public Object clone()
	{
		Aspirator copy = (Aspirator)super.clone();
		// The copy gets a list of its own; the lines are immutable and are shared.
		copy.d_lines = new ArrayList<SamplerLine>(d_lines);
		return copy;
	}

	// =========================================================================
	// Implementation of IDirectDependent: also the samplers, which may go
	// =========================================================================

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		// Weak: when a sampler goes, only its line is dropped, unless a replacement is chosen.
		for(SamplerLine line : d_lines)
			deps.add(DLink.WEAK, line.sampler);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		// Only another sampler, or null to drop the line, may replace one of its samplers.
		if(dep instanceof AspiratorSampler && hasSampler(dep))
			Util.keepIfNullOr(candidates, AspiratorSampler.class);
		else
			super.removeInvalidReplacements(dep, candidates);
	}

	/** Replacing a sampler moves its line to the replacement; no replacement drops the line. */
	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		if(!(dep instanceof AspiratorSampler) || !hasSampler(dep))
			return super.taskReplaceDep(dep, replacement);

		// Capturing the list works because d_lines is only ever replaced, never edited in place.
		final List<SamplerLine> before = d_lines;
		final List<SamplerLine> after = new ArrayList<SamplerLine>();
		for(SamplerLine line : d_lines)
		{
			// Line order is kept, and a moved line keeps its flow rate and delay.
			if(line.sampler != dep)
				after.add(line);
			else if(replacement != null)
				after.add(new SamplerLine((AspiratorSampler)replacement, line.flowRate, line.delay));
		}
		return new AUndoableTask()
		{
			public void run()
			{ setLines(after); }

			public void undo()
			{ setLines(before); }
		};
	}

	private boolean hasSampler(Object sampler)
	{
		for(SamplerLine line : d_lines)
			if(line.sampler == sampler)
				return true;
		return false;
	}

	// =========================================================================
	// Sampler lines
	// =========================================================================

	/**
	 * The line from a sampler: its flow rate (FLOWRATE) and the time the air
	 * takes to reach the aspirator (DELAY). Immutable.
	 */
	public static class SamplerLine implements Serializable
	{
		/**
		 * @param flowRate FLOWRATE
		 * @param delay DELAY, or null for none
		 */
		public SamplerLine(AspiratorSampler sampler, UnitDouble flowRate, UnitDouble delay)
		{
			this.sampler = sampler;
			this.flowRate = flowRate;
			this.delay = delay;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof SamplerLine))
				return false;
			SamplerLine other = (SamplerLine)o;
			return theUtil.equal(sampler, other.sampler) && theUtil.equal(flowRate, other.flowRate) &&
					theUtil.equal(delay, other.delay);
		}

		@Override
		public int hashCode()
		{ return 31 * theUtil.hashCode(sampler) + 7 * theUtil.hashCode(flowRate) + theUtil.hashCode(delay); }

		public final AspiratorSampler sampler;
		public final UnitDouble flowRate;
		public final UnitDouble delay;

		private static final long serialVersionUID = 1L;
	}

	// =========================================================================
	// Member Data
	// =========================================================================

	private static final Color s_color = Color.MAGENTA;

	private UnitDouble d_bypassFlowRate;
	private List<SamplerLine> d_lines = new ArrayList<SamplerLine>();

	private static final long serialVersionUID = 1L;
}
