package eltabex.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;

/**
 * The model's meshes, in groups: the root group (the mesh manager) and its
 * sub-groups are mesh lists.
 */
public class GridList extends Composite<Grid> {
	private static final long serialVersionUID = 1L;

	public GridList() {
		super(Intl.intl("Meshes"), Grid.class);
	}

	/** A group of meshes of the name. */
	public GridList(String name) {
		super(name, Grid.class);
	}

	/** The meshes of the name in this group and its sub-groups, in tree order. */
	public List<Grid> getAll(String name) {
		List<Grid> ret = new ArrayList<Grid>();
		// The order follows flatten(), which Composite gives in tree order.
		for (Grid grid : flatten())
			if (name.equals(grid.getName()))
				ret.add(grid);
		return ret;
	}

	/** Sub-groups of meshes are mesh lists too. */
	@Override
	public Composite<Grid> newGroup(String name) {
		// Each sub-group is itself a GridList, so getAll works on it too.
		return new GridList(name);
	}
}
