package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;

/**
 * Tasks that take objects (or groups) out of the model's groups, or put
 * others in their place. Each object's group and place in it are found when
 * the task runs, and undoing puts the objects back where they were.
 */
public final class Tasks {
	private Tasks() {
	}

	/** Takes the object out of its group. */
	public static Task delete(IPyroObject obj) {
		return delete(Collections.singletonList(obj));
	}

	/** Takes the objects out of their groups, in order. */
	public static Task delete(Collection<? extends IPyroObject> objs) {
		// Each removal finds its group and index only when it runs, so removals that share a group
		// see the indices the earlier ones left.
		CompositeTask task = new CompositeTask(null);
		for (IPyroObject obj : objs)
			task.addTask(new RemoveTask(obj));
		return task;
	}

	/**
	 * Puts each new object (or group) in the place of the old one of the same
	 * index; an object replaced by itself stays.
	 *
	 * @param keepPlace whether the new object takes the old one's place in its
	 *            group (false: it goes at the end of the group)
	 */
	public static Task replace(List<? extends IPyroObject> old, List<? extends IPyroObject> replacements,
			boolean keepPlace) {
		// The lists are paired by index, so their sizes must match.
		if (old.size() != replacements.size())
			throw new IllegalArgumentException("One replacement for each object");
		CompositeTask task = new CompositeTask(null);
		for (int i = 0; i < old.size(); i++)
			if (old.get(i) != replacements.get(i))
				task.addTask(new ReplaceTask(old.get(i), replacements.get(i), keepPlace));
		return task;
	}

	/** Removes an object from its group; undoing puts it back in its place. */
	private static class RemoveTask extends AUndoableTask {
		private final IPyroObject d_obj;
		private Composite<?> d_group;
		private int d_ix;

		RemoveTask(IPyroObject obj) {
			d_obj = obj;
		}

		public void run() {
			d_group = (Composite<?>) d_obj.getParent();
			// An object in no group is left alone, and its undo then does nothing.
			if (d_group == null)
				return;
			// The index is taken before the removal so that undo can put the object back in the
			// same place.
			d_ix = d_group.getMembers().indexOf(d_obj);
			d_group.remove(d_obj);
		}

		public void undo() {
			if (d_group != null)
				insert(d_group, d_obj, d_ix);
		}
	}

	/** Puts an object in the group of another in its stead; undoing puts the other back. */
	private static class ReplaceTask extends AUndoableTask {
		private final IPyroObject d_old;
		private final IPyroObject d_new;
		private final boolean d_keepPlace;
		private Composite<?> d_group;
		private int d_ix;

		ReplaceTask(IPyroObject old, IPyroObject replacement, boolean keepPlace) {
			d_old = old;
			d_new = replacement;
			d_keepPlace = keepPlace;
		}

		public void run() {
			// The old object must be in a group when the task runs.
			d_group = (Composite<?>) d_old.getParent();
			d_ix = d_group.getMembers().indexOf(d_old);
			d_group.remove(d_old);
			insert(d_group, d_new, d_keepPlace ? d_ix : -1);
		}

		public void undo() {
			d_group.remove(d_new);
			// Undo takes out the new object and puts the old one back at its old index, even when
			// keepPlace was false.
			insert(d_group, d_old, d_ix);
		}
	}

	/** Adds the object to the group at the index (-1: at the end). */
	private static void insert(Composite<?> group, IPyroObject obj, int ix) {
		// add is taken to append, so the new object is the last member. Example: [a, b] plus c
		// gives [a, b, c]; ix 1 reorders it to [a, c, b].
		group.add(obj);
		List<IPyroObject> members = new ArrayList<IPyroObject>(group.getMembers());
		// Below zero, or at or past the new object's own last index, the append already put it
		// where it belongs.
		if (ix < 0 || ix >= members.size() - 1)
			return;
		members.remove(members.size() - 1);
		members.add(ix, obj);
		group.reorder(members);
	}
}
