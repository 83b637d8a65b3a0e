package eltabex.mv.tools.popupmenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;
import eltabex.mv.tools.constraint.ConstantConstraintGen;
import eltabex.mv.tools.constraint.IConstraintGen;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

@SuppressWarnings("serial")
public class SnapConstraintMenuBuilder implements IPopupMenuBuilder
{
    public final List<Pair<Object, IConstraintGen>> d_constraints;

	public SnapConstraintMenuBuilder(Pair<Object, IConstraintGen>... constraints)
	{
		// Arrays.asList gives a fixed-size list backed by the varargs array, so add and remove on
		// d_constraints throw for builders made here.
		d_constraints = Arrays.asList(constraints);
	}
	
	public SnapConstraintMenuBuilder(Collection<Pair<Object, IConstraintGen>> constraints)
	{
		d_constraints = new ArrayList<Pair<Object,IConstraintGen>>(constraints);
	}
	
	/**
	 *  A list of alternating arglist values: an object and a constraint.
	 *  
	 *  The constraint may be given in one of 2 ways:
	 *  1. As an IConstraintGen
	 *  2. As an ISnapConstraint, which is wrapped in a ConstantConstraintGen.
	 *  
	 *  Pairs that lack either the object or the constraint are skipped.
	 */
	public SnapConstraintMenuBuilder(Object... elems)
	{
		d_constraints = new ArrayList<Pair<Object, IConstraintGen>>(elems.length/2);
		for(int i = 0; i < elems.length; i += 2)
		{
			Object     title = null;
			IConstraintGen constraint = null;
			
			// Order within a pair does not matter. A trailing odd element is read alone and so
			// never forms a pair. If both elements are constraints, the second wins and the title
			// stays null.
			for(int n = 0; n < 2 && n+i < elems.length; n++)
			{
				final Object elem = elems[i+n];

				if( elem instanceof IConstraintGen)
				{
					constraint = (IConstraintGen) elem;
				}
				else if( elem instanceof ISnapConstraint)
				{
					constraint = new ConstantConstraintGen((ISnapConstraint) elem );
				}
				else
				{
					// A null element lands here as well, leaving title null, so the pair is
					// dropped.
					title = elem;
				}
			}
			
			if( title != null && constraint != null )
			{
				d_constraints.add(new Pair<Object, IConstraintGen>(title, constraint));
			}
		}
	}

	@Override
	public void buildMenu(final IPyroTool tool, final MenuBuilder menu)
	{
		final List<BooleanAction> actions = new ArrayList<BooleanAction>(d_constraints.size());
		
		for( final Pair<Object, IConstraintGen> constraintInfo : d_constraints)
		{
			// The menu label is the title's toString().
			actions.add(new ConstraintAction(tool, constraintInfo.v1.toString(), constraintInfo.v2));
		}
		
		menu.addMutuallyExclusive(actions);
	}
	
	/**
	 * Switches the tool to the constraint following its current one, wrapping around.
	 * Returns false if the current constraint is not in this menu.
	 */
	public boolean toggleCurrentConstraint(IPyroTool tool)
	{
		final IConstraintGen currentConstraint = tool.getConstraintGen();
		for(int i = 0; i < d_constraints.size(); i++)
		{
			// With duplicate constraints, the first match decides where the cycle continues.
			if( currentConstraint.equals(d_constraints.get(i).v2) )
			{
		        // The modulo wraps the last entry back to the first. With 3 entries, index 2 moves
		        // to index 0.
		        tool.setConstraintGen(d_constraints.get((i+1) % d_constraints.size()).v2);
		        tool.repaintSurface();
		        return true;
			}
		}
		return false;
	}
	
	protected static class ConstraintAction extends BooleanAction
	{
		private static final long serialVersionUID = -7014485830040692107L;
		
		private final IPyroTool      d_tool;
		private final IConstraintGen d_constraint;

		public ConstraintAction(IPyroTool tool, String text, IConstraintGen forConstraint)
		{
			// The item starts selected when its constraint equals the tool's current one.
			super(text, theUtil.equal(tool.getConstraintGen(), forConstraint));
			d_tool = tool;
			d_constraint = forConstraint;
		}

		protected void stateChanged()
		{
			// Deselection also reaches here. Only the newly selected action sets the tool, so the
			// exclusive group never leaves it unset.
			if( isSelected() )
			{
				d_tool.setConstraintGen(d_constraint);
				d_tool.repaintSurface();
			}
		}
	}

}
