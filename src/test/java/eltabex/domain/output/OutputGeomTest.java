/*
 * Checks where output geometry ends up: a planar slice clipped to the meshes it crosses, and a
 * slice plane set from a general surface. It also covers a volume slice's box, a statistic's
 * measurement geometry as setGeom changes it, and GeomUtil's array and culling helpers. The mesh
 * helper supplies grids one unit high laid side by side along X.
 */
package eltabex.domain.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.quantity.Quantity;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Where slices and statistics lie, and the geometry helpers they use. */
public class OutputGeomTest {
	/**
	 * A 10 by 10 by 10 grid from (x0, 0, 0) to (x1, 1, 1) m, so meshes A (0..1) and B (1..2) meet
	 * at x = 1.
	 */
	private static Grid mesh(String name, double x0, double x1) {
		return new Grid(name, new UnitPoint3D(new Point3d(x0, 0, 0), SI.METER),
				new UnitPoint3D(new Point3d(x1, 1, 1), SI.METER), 10, 10, 10);
	}

	@Test
	public void planarSliceCutsOnlyTheMeshesItCrosses() {
		PyroMod mod = new PyroMod();
		mod.getGridManager().add(mesh("A", 0, 1));
		mod.getGridManager().add(mesh("B", 1, 2));
		// Built from every mesh in the model; x = 1.5 falls inside B only, so the box is flat at x
		// = 1.5 and reaches B's top at z = 1.
		PlanarSlice.SliceGeom g = new PlanarSlice.SliceGeom(PlanarSlice.X, 1.5, mod.getGridManager().flatten());
		assertEquals("only mesh B spans x = 1.5", 1, g.children.size());
		AABox box = g.getBoundingBox(new AABox());
		assertEquals(1.5, box.getMinX(), 0);
		assertEquals(1.0, box.getMaxZ(), 0);

		PlanarSlice s = new PlanarSlice(PlanarSlice.X, new UnitDouble(1.5, SI.METER), Quantity.TEMPERATURE.create(), false, false);
		// The plane 0x + 1y + 0z - 0.25 = 0 is y = 0.25. Setting it switches the slice from X to Y
		// and its location to 0.25 m, and the label follows.
		s.setGeom(new PlanarSurface(new Plane3d(0, 1, 0, -0.25)));
		assertEquals(PlanarSlice.Y, s.getPlane());
		assertEquals(0.25, s.getLocation().getValue(SI.METER), 1e-12);
		assertTrue(s.toString().startsWith("Y = 0.25"));
	}

	@Test
	public void volumeSliceAndStatisticGeometry() {
		UnitDouble zero = new UnitDouble(0, SI.METER), two = new UnitDouble(2, SI.METER);
		// A volume slice over 0..2 m on each axis, whose geometry's box reaches 2 in Y.
		VolumeSlice v = new VolumeSlice("v", zero, two, zero, two, zero, two, Quantity.TEMPERATURE.create(), false, false);
		AABox b = v.getSliceGeom().getBoundingBox(new AABox());
		assertEquals(2, b.getMaxY(), 0);

		// An anonymous subclass supplies the quantity filter, accepting every quantity. The
		// axis-aligned box given as geometry is held as a BlockGeom.
		AMsrStat stat = new AMsrStat("stat", Quantity.TEMPERATURE.create(), Collections.singleton(1),
				new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))) {
			private static final long serialVersionUID = 1L;

			public Predicate<Quantity> getQuantityFilter() {
				return q -> true;
			}
		};
		assertTrue("a box is measured as a block", stat.getMsrGeom() instanceof BlockGeom);
		// rotZ turns the block 45° about Z, and isValidGeom rejects the turned block.
		assertFalse("a turned box is not a statistic's geometry", AMsrStat.isValidGeom(
				new BlockGeom(new Point3d(), new Point3d(1, 1, 1), (short) 0).transform(new TransformInfo(rotZ()), 0)));
		// Each setGeom replaces the measured geometry: a point stays a point, while a rectangle
		// becomes a RestrictedRect.
		stat.setGeom(new Point(new Point3d(1, 2, 3)));
		assertTrue(stat.getMsrGeom() instanceof Point);
		stat.setGeom(new AARectangle((byte) 2, 1.0, 0, 0, 1, 1, false));
		assertTrue("a rectangle is restricted to its plane", stat.getMsrGeom() instanceof AMsrStat.RestrictedRect);

		Grid g = mesh("M", 0, 3);
		// The grid geometry of the mesh spanning 0..3 m reports that X extent, and getNumPrims(1)
		// reports 6.
		StatGeom.GridGeom gg = new StatGeom.GridGeom(g);
		assertEquals(3, gg.getBoundingBox(new AABox()).getMaxX(), 0);
		assertEquals(6, gg.getNumPrims(1));
	}

	private static Matrix4d rotZ() {
		Matrix4d m = new Matrix4d();
		m.rotZ(Math.PI / 4);
		return m;
	}

	@Test
	public void geomUtilArraysAndCullGeometry() {
		// Color.RED equals new Color(255, 0, 0), so all three entries are alike and collapse to
		// one. A mixed array comes back as the very same instance.
		Color[] uniform = { Color.RED, new Color(255, 0, 0), Color.RED };
		assertEquals(1, GeomUtil.optimize(uniform).length);
		Color[] mixed = { Color.RED, Color.BLUE };
		assertSame(mixed, GeomUtil.optimize(mixed));
		// matchPrimCount repeats the single color to fill six slots, each holding the same object.
		Color[] six = GeomUtil.matchPrimCount(new Color[] { Color.RED }, Color.class, false, 6);
		assertEquals(6, six.length);
		assertSame(Color.RED, six[5]);

		IGeom box = new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
		// A box node counts as cull geometry; a point node does not.
		assertTrue(GeomUtil.isCullGeom(GeomNodeUtil.newNode(box)));
		assertFalse(GeomUtil.isCullGeom(GeomNodeUtil.newNode(new Point(new Point3d()))));
	}
}
