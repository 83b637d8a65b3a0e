/*
 * Runs rotate and scale tasks on one inert box obstruction from (1, 0, 0) to (2, 1, 1), in a fresh
 * model made before each test. Tasks go through the model's task manager so that undo can reverse
 * them. A copy count of 0 moves the box itself, and getXFormForIteration(n) gives the transform
 * used for the n-th copy. Bounds are compared within 1e-9.
 */
package eltabex.domain.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Rotating and scaling move the coordinates about the given point and axis; copies go further each time. */
public class TransformTaskTest {
	private PyroMod d_mod;
	private Obstruction d_box;

	@Before
	public void addBox() {
		// Runs before every test, so each test starts from the untouched box.
		d_mod = new PyroMod(true);
		d_box = new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 0, 0), new Point3d(2, 1, 1), 0)),
				new Surface[] { d_mod.getSurfaceMgr().get(PredefSurf.INERT) });
		d_mod.getObstructions().add(d_box);
	}

	private static void assertBox(double[] expected, AABox b) {
		// Bounds are read in the order min X, Y, Z then max X, Y, Z, matching the expected array.
		double[] got = { b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		for (int i = 0; i < 6; i++)
			assertEquals("bound " + i + " of " + b, expected[i], got[i], 1e-9);
	}

	private static UnitPoint3D pt(double x, double y, double z) {
		return new UnitPoint3D(x, y, z, SI.METER);
	}

	/** 90 degrees about X through (0, 1, 0): y' = 1 - (z), z' = y - 1 (right-hand rule). */
	@Test
	public void rotateAboutAxisThroughPoint() {
		// With y in 0..1 and z in 0..1, y' = 1 - z falls in 0..1 and z' = y - 1 in -1..0, so the
		// box becomes (1, 0, -1) to (2, 1, 0). Undo brings back the first bounds.
		d_mod.getTaskManager().exec(new RotateTask(d_mod, Collections.singletonList(d_box), 0, pt(0, 1, 0),
				new Vector3d(1, 0, 0), new UnitDouble(90, NonSI.DEGREE_ANGLE)), "Rotate");
		assertBox(new double[] { 1, 0, -1, 2, 1, 0 }, d_box.getBounds());
		d_mod.getTaskManager().undo();
		assertBox(new double[] { 1, 0, 0, 2, 1, 1 }, d_box.getBounds());
	}

	/** A quarter turn about Z carries (1, 0, 0) to (0, 1, 0). */
	@Test
	public void rotationMovesCoordinates() {
		RotateTask t = new RotateTask(d_mod, Collections.singletonList(d_box), 0, pt(0, 0, 0), new Vector3d(0, 0, 1),
				new UnitDouble(90, NonSI.DEGREE_ANGLE));
		Point3d p = new Point3d(1, 0, 0);
		t.getXFormForIteration(1).getInfo().getMatrix().transform(p);
		assertTrue(p.toString(), p.epsilonEquals(new Point3d(0, 1, 0), 1e-12));
		// the second copy turns twice as far
		p = new Point3d(1, 0, 0);
		t.getXFormForIteration(2).getInfo().getMatrix().transform(p);
		assertTrue(p.toString(), p.epsilonEquals(new Point3d(-1, 0, 0), 1e-12));
	}

	/** Scaling about (2, 0, 0) by (2, 3, 1): x' = 2 + 2 (x - 2), y' = 3 y. */
	@Test
	public void scaleAboutPoint() {
		// x 1..2 goes to 2 + 2(-1) = 0 through 2 + 0 = 2, y 0..1 goes to 0..3, and z stays 0..1.
		d_mod.getTaskManager().exec(new ScaleTask(d_mod, Collections.singletonList(d_box), 0, pt(2, 0, 0),
				new Vector3d(2, 3, 1)), "Scale");
		assertBox(new double[] { 0, 0, 0, 2, 3, 1 }, d_box.getBounds());
	}

	/** Copies: the n-th is scaled n times; the original is left. */
	@Test
	public void scaledCopies() {
		// Two copies scaled about (1, 0, 0), doubling X: the original keeps max X 2, the first
		// copy reaches 1 + 2*1 = 3, and the second, scaled twice, reaches 1 + 4*1 = 5. The list
		// holds the original, then the copies in order.
		d_mod.getTaskManager().exec(new ScaleTask(d_mod, Collections.singletonList(d_box), 2, pt(1, 0, 0),
				new Vector3d(2, 1, 1)), "Scale");
		List<Obstruction> obsts = d_mod.getObstructions().flatten(Obstruction.class);
		assertEquals(3, obsts.size());
		assertBox(new double[] { 1, 0, 0, 2, 1, 1 }, obsts.get(0).getBounds());
		assertBox(new double[] { 1, 0, 0, 3, 1, 1 }, obsts.get(1).getBounds());
		assertBox(new double[] { 1, 0, 0, 5, 1, 1 }, obsts.get(2).getBounds());
	}

	/** What geometry of each freedom takes: right angles for aligned geometry, Z turns for upright, nothing for fixed. */
	@Test
	public void transformsObeyFreedoms() {
		// A quarter turn about X keeps the axes aligned but tips the vertical, while an eighth
		// turn about Z keeps the vertical but not the axes. FREE accepts the eighth turn, and NONE
		// refuses even the quarter turn.
		RotateTask quarter = new RotateTask(d_mod, Collections.singletonList(d_box), 0, pt(1, 2, 3),
				new Vector3d(1, 0, 0), new UnitDouble(90, NonSI.DEGREE_ANGLE));
		RotateTask eighth = new RotateTask(d_mod, Collections.singletonList(d_box), 0, pt(0, 0, 0),
				new Vector3d(0, 0, 1), new UnitDouble(45, NonSI.DEGREE_ANGLE));
		assertTrue(quarter.getXFormForIteration(1).getInfo().isAccepted(IDOF.ALIGNED));
		assertFalse(eighth.getXFormForIteration(1).getInfo().isAccepted(IDOF.ALIGNED));
		assertTrue(eighth.getXFormForIteration(1).getInfo().isAccepted(IDOF.UPRIGHT));
		assertFalse(quarter.getXFormForIteration(1).getInfo().isAccepted(IDOF.UPRIGHT));
		assertTrue(eighth.getXFormForIteration(1).getInfo().isAccepted(IDOF.FREE));
		assertFalse(quarter.getXFormForIteration(1).getInfo().isAccepted(IDOF.NONE));
	}
}
