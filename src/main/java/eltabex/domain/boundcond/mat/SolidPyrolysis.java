package eltabex.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reactions of a solid material (MATL's N_REACTIONS and the parameters
 * of each); none for an inert solid. Immutable.
 */
public class SolidPyrolysis implements IPyrolysis {
	/**
	 * Kept at 1 so that Java serialization still reads descriptions saved earlier; changing it
	 * makes those saved objects fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/** The most reactions FDS allows a material. */
	private static final int MAX_REACTIONS = 10;

	private final List<SolidReaction> d_reactions;

	/** An inert solid: no reactions. */
	public SolidPyrolysis() {
		this(Collections.<SolidReaction> emptyList());
	}

	/** @throws IllegalArgumentException for more than 10 reactions */
	public SolidPyrolysis(List<SolidReaction> reactions) {
		// Exactly 10 reactions pass; 11 are rejected. The check runs on the given list before it
		// is copied.
		if (reactions.size() > MAX_REACTIONS)
			throw new IllegalArgumentException("FDS allows at most " + MAX_REACTIONS + " reactions");
		// The list is copied before it is wrapped, so later changes to the caller's list reach
		// neither this object nor its equals and hashCode. The order is kept.
		d_reactions = Collections.unmodifiableList(new ArrayList<SolidReaction>(reactions));
	}

	/** The reactions, in order. */
	public List<SolidReaction> getReactions() {
		return d_reactions;
	}

	@Override
	public List<ReacByproducts> getByproducts() {
		List<ReacByproducts> ret = new ArrayList<ReacByproducts>();
		// Holds one entry per reaction, in reaction order. A new mutable list is built on each
		// call, and it is empty for an inert solid.
		for (SolidReaction r : d_reactions)
			ret.add(r.getByproducts());
		return ret;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SolidPyrolysis && d_reactions.equals(((SolidPyrolysis) o).d_reactions);
	}

	@Override
	public int hashCode() {
		return d_reactions.hashCode();
	}
}
