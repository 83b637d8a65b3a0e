package eltabex.domain.boundcond.surf;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A description whose parts refer to model objects: the species it injects
 * ({@link SpecInjList}), its particles ({@link ParticleInjection}), the
 * materials of its layers ({@link SurfComposition}), the zones of its leakage
 * path ({@link LeakPath}). The description is immutable; each part follows the
 * objects it refers to itself, so that a surface's dependencies reach them
 * through its description.
 */
abstract class APartsSurfDesc implements ISurfDesc, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** The parts that refer to model objects; null ones are left out. */
	abstract Object[] getParts();

	/** The parts, which the description cannot be without. */
	@Override
	public void takeDepSnapshot(DepList list)
	{ list.add(DLink.REQUIRED, getParts()); }

	/** The description refers to no model object itself: its parts check their replacements. */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> candidates)
	{
	}

	/** The description refers to no model object itself: its parts follow the replacements. */
	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject replacement)
	{ return EmptyTask.INSTANCE; }

	/**
	 * Updates to a referenced object need nothing here either. The parts hold the references, and
	 * each part follows them on its own.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> events)
	{ return EmptyTask.INSTANCE; }
}
