package eltabex.mv.displays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.view.CameraState;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Which objects the model view shows: the display filter.
 */
public class DisplayFilterTest {
	private static Obstruction box(PyroMod mod, double z0, double z1) {
		return new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, z0), new Point3d(1, 1, z1), 0)),
				new Surface[] { mod.getSurfaceMgr().get(PredefSurf.INERT) });
	}

	/**
	 * Every floor has a 0.2 m slab and 3 m walls. It shows what overlaps from 0.2 m below its
	 * elevation up to 3 m above it: the ground floor spans -0.2..3.
	 */
	private static Floor floor(String name, double elevation) {
		return new Floor(name, new UnitDouble(elevation, eltabex.geom.Geometry.LU),
				new UnitDouble(0.2, eltabex.geom.Geometry.LU), new UnitDouble(3, eltabex.geom.Geometry.LU), Color.RED);
	}

	@Test
	public void kindsOfObjectAreShownOrHiddenTogether() {
		PyroMod mod = new PyroMod(true);
		Obstruction box = box(mod, 0, 1);
		Hole hole = new Hole("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(), new Point3d(1, 1, 1), 0)));
		Vent vent = new Vent("Vent", mod.getSurfaceMgr().get(PredefSurf.OPEN),
				new AARectangle((byte) 0, 0, 0, 0, 1, 1, false), null, null);
		assertSame(DisplayFilter.Category.OBSTRUCTIONS, DisplayFilter.Category.of(box));
		assertSame(DisplayFilter.Category.HOLES, DisplayFilter.Category.of(hole));
		assertSame(DisplayFilter.Category.VENTS, DisplayFilter.Category.of(vent));
		assertSame(DisplayFilter.Category.FLOOR_IMAGES, DisplayFilter.Category.of(floor("F1", 0)));
		assertSame(DisplayFilter.Category.OTHER,
				DisplayFilter.Category.of(new InitRegion("Hot", new AABoxGeom(new Point3d(), new Point3d(1, 1, 1), 0))));

		DisplayFilter filter = new DisplayFilter();
		// Counts change events; setting the same value twice must fire only once.
		int[] changes = new int[1];
		filter.addChangeListener(e -> changes[0]++);
		assertTrue(filter.isShown(box));
		filter.setShown(DisplayFilter.Category.OBSTRUCTIONS, false);
		filter.setShown(DisplayFilter.Category.OBSTRUCTIONS, false);
		assertEquals(1, changes[0]);
		assertFalse(filter.isShown(box));
		assertTrue(filter.isShown(hole));
		filter.setShown(DisplayFilter.Category.OBSTRUCTIONS, true);
		assertTrue(filter.isShown(box));

		// an object hidden by itself
		box.setVisible(false);
		// An object hidden by itself stays hidden even when its category is shown.
		assertFalse(filter.isShown(box));
		// a saved view's camera is shown whatever the filter
		filter.setFloor(floor("F9", 90));
		// The floor at 90 m leaves out every object here, yet the camera state is still shown.
		assertTrue(filter.isShown(new CameraState(
				new thunderheadeng.scene3d.nativebuffered.OrthoCamera(new Point3d(0, 0, 1), new Point3d(),
						new javax.vecmath.Vector3d(0, 1, 0), 0.1, 10, 5).capture())));
	}

	@Test
	public void aFloorShowsWhatOverlapsItsHeight() {
		PyroMod mod = new PyroMod(true);
		Floor ground = floor("Ground", 0), first = floor("First", 3.2);
		DisplayFilter filter = new DisplayFilter();
		Obstruction table = box(mod, 0, 1), beam = box(mod, 2.9, 3.1), roof = box(mod, 6.3, 6.5);
		// On the ground floor, the table (0..1) and the beam (2.9..3.1) overlap -0.2..3; the roof
		// (6.3..6.5) does not.
		filter.setFloor(ground);
		assertTrue(filter.isShown(table));
		assertTrue(filter.isShown(beam)); // reaches the first floor's slab, and is under the ground floor's walls' top
		assertFalse(filter.isShown(roof));
		assertTrue(filter.isShown(ground));
		assertFalse(filter.isShown(first));
		// The first floor spans 3.0..6.2: the beam's 2.9..3.1 reaches into it, the table does not.
		filter.setFloor(first);
		assertFalse(filter.isShown(table));
		assertTrue(filter.isShown(beam));
		assertFalse(filter.isShown(roof)); // above its walls' top, 3.2 + 3 m
		filter.setFloor(floor("Second", 6.4));
		assertTrue(filter.isShown(roof)); // in the slab, from 6.2 to 6.4 m
	}
}
