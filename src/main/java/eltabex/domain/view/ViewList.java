package eltabex.domain.view;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's saved views, in groups.
 */
public class ViewList extends Composite<View>
{
	private static final long serialVersionUID = 1L;

	public ViewList()
	{
		// The group's name is translated, and its members must be Views.
		super(Intl.intl("Views"), View.class);
	}
}
