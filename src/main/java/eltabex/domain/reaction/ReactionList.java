package eltabex.domain.reaction;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * The model's reactions, in groups.
 */
public class ReactionList extends Composite<Reaction> {
	private static final long serialVersionUID = 1L;

	public ReactionList() {
		super(Intl.intl("Reactions"), Reaction.class);
	}

	/** Whether the model has no reaction. */
	public boolean isEmpty() {
		// Looks through all groups, so a list of only empty groups is empty.
		return flatten().isEmpty();
	}

	/**
	 * The reaction FDS simulates (FDS takes one simple-chemistry reaction):
	 * the first active one, or null when none is active.
	 */
	public Reaction getActiveReaction() {
		// When several reactions are active, the order of flatten decides which one FDS gets.
		for (Reaction r : flatten())
			if (r.isActive())
				return r;
		return null;
	}

	/**
	 * A task that makes the reaction the one FDS simulates: it becomes active,
	 * the others inactive (null: none is active). Undoing gives back the
	 * reactions' states. The reaction may be one the task it runs with adds.
	 */
	public Task taskSetActiveReaction(final Reaction active) {
		return new AUndoableTask() {
			/** The state of each reaction changed, before the change. */
			private final Map<Reaction, Boolean> d_was = new IdentityHashMap<Reaction, Boolean>();

			public void run() {
				// Cleared so that running again records only that run's changes, and undo restores
				// from them.
				d_was.clear();
				List<Reaction> all = new ArrayList<Reaction>(flatten());
				// The reaction need not be in the list yet, so it is added here to be switched on
				// and recorded.
				if (active != null && all.stream().noneMatch(r -> r == active))
					all.add(active);
				for (Reaction r : all) {
					// Only reactions whose state changes are recorded, so undo touches no other
					// reaction.
					if (r.isActive() != (r == active)) {
						d_was.put(r, Boolean.valueOf(r.isActive()));
						r.setActive(r == active);
					}
				}
			}

			public void undo() {
				for (Map.Entry<Reaction, Boolean> e : d_was.entrySet())
					e.getKey().setActive(e.getValue().booleanValue());
			}
		};
	}
}
