package eltabex.domain.reaction;

import eltabex.Intl;
import eltabex.domain.Composite;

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
		return flatten().isEmpty();
	}

	/**
	 * The reaction FDS simulates (FDS takes one simple-chemistry reaction):
	 * the first active one, or null when none is active.
	 */
	public Reaction getActiveReaction() {
		for (Reaction r : flatten())
			if (r.isActive())
				return r;
		return null;
	}
}
