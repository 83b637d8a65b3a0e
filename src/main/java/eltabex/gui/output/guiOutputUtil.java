package eltabex.gui.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * Helpers of the output dialogs that edit a whole list of outputs in a table
 * (slices, isosurfaces, profiles).
 */
final class guiOutputUtil
{
	private guiOutputUtil()
	{
	}

	/**
	 * A task that makes the outputs of the group those of the table: the
	 * outputs it holds (in it or in its sub-groups) are removed, and the new
	 * ones are added to it, in order. Undoing it puts the old outputs back
	 * where they were.
	 */
	public static <T> Task taskReplaceObjs(final Composite<T> group, final List<? extends T> newObjs)
	{
		return new AUndoableTask()
		{
			/** The members of each group changed, as they were before. */
			private final Map<Composite<?>, List<IPyroObject>> d_oldMembers = new HashMap<Composite<?>, List<IPyroObject>>();
			private final List<IPyroObject> d_removed = new ArrayList<IPyroObject>();
			private final List<Composite<?>> d_removedFrom = new ArrayList<Composite<?>>();

			public void run()
			{
				// Cleared so that a run after an undo records the members afresh instead of adding
				// to the lists of the last run.
				d_oldMembers.clear();
				d_removed.clear();
				d_removedFrom.clear();
				// The group's own order is kept even if it holds no output directly, so undo can
				// reorder it.
				d_oldMembers.put(group, new ArrayList<IPyroObject>(group.getMembers()));
				for (T obj : group.flatten())
				{
					IPyroObject old = (IPyroObject) obj;
					Composite<?> parent = (Composite<?>) old.getParent();
					// Only the first snapshot of a parent counts, taken before anything is removed
					// from it.
					if (!d_oldMembers.containsKey(parent))
						d_oldMembers.put(parent, new ArrayList<IPyroObject>(parent.getMembers()));
					parent.remove(old);
					d_removed.add(old);
					d_removedFrom.add(parent);
				}
				for (T obj : newObjs)
					group.add((IPyroObject) obj);
			}

			public void undo()
			{
				// The new outputs go first, so the reorder below sees only the members the groups
				// had before.
				for (T obj : newObjs)
					group.remove((IPyroObject) obj);
				// Each output goes back to the group it was removed from; the reorder below then
				// restores its place.
				for (int i = 0; i < d_removed.size(); i++)
					d_removedFrom.get(i).add(d_removed.get(i));
				// Puts each changed group's members back in the order recorded by run.
				for (Map.Entry<Composite<?>, List<IPyroObject>> e : d_oldMembers.entrySet())
					e.getKey().reorder(e.getValue());
			}
		};
	}
}
