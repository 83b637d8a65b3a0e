package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.io.fds.IFDSRecordRenderer;

/**
 * Renders the FDS 6 records of some types of model objects. {@link FDS6Renderer} hands each
 * renderer, in its order, the objects of the types it names: first to mark the objects rendered
 * only because others depend on them, then to fill the singleton records (HEAD, TIME, MISC,
 * ...), then to render their own records.
 */
public interface IFDS6Renderer {
	/** Adds the types of the objects this renderer renders. */
	void getPyroTypes(Set<Class<? extends IPyroObject>> types);

	/**
	 * Told of an object of its types that other rendered objects depend on.
	 *
	 * @param modify whether the object is only rendered because of that dependency
	 * @return whether the object is to be rendered
	 */
	boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean modify);

	/** The objects in the order their records are written. */
	Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs);

	/** Fills the singleton records from the objects. */
	void fillSingletonRecords(SingletonRecords singletons, Collection<? extends IPyroObject> objs);

	/**
	 * Renders the records of the objects.
	 *
	 * @return whether any record was rendered
	 */
	boolean render(IFDSRecordRenderer recRend, Collection<? extends IPyroObject> objs);
}
