package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.zones.Zone;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The leakage through a wall between two pressure zones (SURF's LEAK_PATH):
 * FDS lets gas leak through the obstructions of the surface between the two
 * zones, as the zones' LEAK_AREA says. A zone that is null stands for the
 * outside of all zones (FDS's zone 0, the ambient). The zones follow their
 * replacement in the model; when one goes, the path is closed (both null:
 * no leakage).
 */
public class LeakPath implements Serializable, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param zone1 one zone; null for the ambient
	 * @param zone2 the other zone; null for the ambient
	 */
	public LeakPath(Zone zone1, Zone zone2)
	{
		d_zone1 = zone1;
		d_zone2 = zone2;
	}

	/** One zone; null for the ambient. */
	public Zone getZone1()
	{ return d_zone1; }

	/** The other zone; null for the ambient. */
	public Zone getZone2()
	{ return d_zone2; }

	/** Whether the path joins no zone at all, so that nothing leaks. */
	public boolean isClosed()
	{ return d_zone1 == null && d_zone2 == null; }

	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof LeakPath))
			return false;
		LeakPath other = (LeakPath)o;
		// Equality and hash follow the current zones, so both change when a zone is replaced.
		return theUtil.equal(d_zone1, other.d_zone1) && theUtil.equal(d_zone2, other.d_zone2);
	}

	@Override
	public int hashCode()
	{ return 31 * theUtil.hashCode(d_zone1) + theUtil.hashCode(d_zone2); }

	//
	// The zones as dependencies
	//

	@Override
	public void takeDepSnapshot(DepList list)
	{
		// Both zones are added even when null (the ambient), as weak links.
		list.add(DLink.WEAK, d_zone1);
		list.add(DLink.WEAK, d_zone2);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
		if(dep instanceof Zone)
			Util.keepIfNullOr(candidates, Zone.class);
	}

	/** Puts the replacement in place of the zone; a zone removed (null) closes the path. */
	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{
		// A null dependency never matches, even when a zone is null: the ambient is not an object
		// that can be replaced.
		if(dep == null || dep != d_zone1 && dep != d_zone2)
			return EmptyTask.INSTANCE;
		// The old and new pairs are kept whole, so the task sets both zones together.
		final Zone[] old = { d_zone1, d_zone2 };
		final Zone[] now;
		// Removing either zone closes the whole path. Clearing only the removed zone would leave a
		// path from the remaining zone to the ambient.
		if(replacement == null)
			now = new Zone[] { null, null };
		else
			now = new Zone[] { d_zone1 == dep ? (Zone)replacement : d_zone1, d_zone2 == dep ? (Zone)replacement : d_zone2 };
		return new AReplaceRefTask<Zone[]>(old, now)
		{
			@Override
			protected void set(Zone[] value)
			{
				// Index 0 is zone1 and index 1 is zone2, as in old and now above.
				d_zone1 = value[0];
				d_zone2 = value[1];
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }

	// =========================================================================
	// Member Data
	// =========================================================================

	/** Change only to follow the model's zones. */
	private Zone d_zone1;
	private Zone d_zone2;
}
