package eltabex.domain;

import eltabex.Intl;

/**
 * The model's meshes, in groups.
 */
public class GridList extends Composite<Grid> {
	private static final long serialVersionUID = 1L;

	public GridList() {
		super(Intl.intl("Meshes"), Grid.class);
	}
}
