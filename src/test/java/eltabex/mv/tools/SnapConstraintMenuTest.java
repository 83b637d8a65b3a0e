package eltabex.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Point3d;

import org.junit.Test;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.constraint.ConstantConstraintGen;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.popupmenu.SnapConstraintMenuBuilder;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;

/** The constraint menu of a point picking tool, and the constraints the measure tool offers. */
public class SnapConstraintMenuTest {
	/** A tool that only keeps its constraint. */
	private static final class Keeper implements IPyroTool {
		/**
		 * Counts repaints, so the test can check that a click asks for exactly one.
		 */
		IConstraintGen gen;
		int repaints;

		public IConstraintGen getConstraintGen() {
			return gen;
		}

		public void setConstraintGen(IConstraintGen g) {
			gen = g;
		}

		public void repaintSurface() {
			repaints++;
		}
	}

	@Test
	public void theMenuPairsTitlesWithConstraintsAndSelectsTheTools() {
		PlanarConstraint ground = new PlanarConstraint(new Plane3d(0, 0, 1, 0));
		// A constraint generator that yields no constraint, leaving picks free.
		IConstraintGen free = last -> null;
		// a title without a constraint is left out; a bare constraint is wrapped
		SnapConstraintMenuBuilder builder = new SnapConstraintMenuBuilder("Free", free, "Ground", ground, "Lonely");
		// Arguments alternate between title and constraint; the trailing "Lonely" has no
		// constraint and is dropped, leaving 2.
		assertEquals(2, builder.d_constraints.size());
		// A bare constraint is wrapped in a generator that equals another wrapping of the same
		// constraint.
		assertEquals(new ConstantConstraintGen(ground), builder.d_constraints.get(1).v2);
		// The wrapper returns the same constraint whatever the last point.
		assertSame(ground, builder.d_constraints.get(1).v2.generate(new Point3d(1, 2, 3)));

		Keeper tool = new Keeper();
		tool.gen = free;
		JPopupMenu menu = new JPopupMenu();
		builder.buildMenu(tool, new MenuBuilder(menu));
		assertEquals(2, menu.getComponentCount());
		JRadioButtonMenuItem freeItem = (JRadioButtonMenuItem) menu.getComponent(0);
		JRadioButtonMenuItem groundItem = (JRadioButtonMenuItem) menu.getComponent(1);
		assertTrue(freeItem.isSelected());
		groundItem.doClick();
		assertEquals(new ConstantConstraintGen(ground), tool.gen);
		assertFalse(freeItem.isSelected());
		// One selection, one repaint.
		assertEquals(1, tool.repaints);

		// toggling wraps around; a constraint not in the menu isn't toggled
		assertTrue(builder.toggleCurrentConstraint(tool));
		// Toggling from the last entry wraps around to the first.
		assertSame(free, tool.gen);
		tool.gen = last -> null;
		// A generator equal to no entry is left alone, and false is returned.
		assertFalse(builder.toggleCurrentConstraint(tool));
	}

	@Test
	public void theMeasureToolsConstraintsFollowTheLastPoint() {
		Point3d last = new Point3d(1, 2, 3);
		assertNull(MeasureTool.ANY_POINT.generate(last));
		// With no last point there is nothing to stay level with, so there is no constraint.
		assertNull(MeasureTool.LEVEL.generate(null));
		PlanarConstraint level = (PlanarConstraint) MeasureTool.LEVEL.generate(last);
		// The level plane passes through the last point's z = 3, whatever x and y are.
		assertEquals(0, level.plane.distance(new Point3d(7, -4, 3)), 1e-12);
		LineConstraint vertical = (LineConstraint) MeasureTool.VERTICAL.generate(last);
		// The vertical line runs through the last point with no x or y in its direction.
		assertEquals(last, vertical.p);
		assertEquals(0, vertical.dir.x, 0);
		assertEquals(0, vertical.dir.y, 0);
		// The ground plane is z = 0 whatever the last point.
		assertEquals(0, ((PlanarConstraint) MeasureTool.ON_GROUND.generate(last)).plane.distance(new Point3d(5, 5, 0)),
				1e-12);
	}
}
