package eltabex.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;

/** The maths of picks: rays through pixels, boxes they meet, constraints, and the objects picked. */
public class PickerTest {
	/**
	 * Points are compared to within 1e-9 in each coordinate.
	 */
	private static void assertClose(Point3d expected, Point3d actual) {
		assertTrue(expected + " vs " + actual, expected.epsilonEquals(actual, 1e-9));
	}

	@Test
	public void aPointIsMovedOntoItsConstraint() {
		Point3d pt = new Point3d(1, 2, 3);
		// With no constraint the point comes back unchanged.
		assertClose(pt, Picker.onto(null, pt));
		assertClose(new Point3d(5, 5, 5), Picker.onto(new PointConstraint(new Point3d(5, 5, 5)), pt));
		// On a line the point keeps only its position along the line, so the direction's length of
		// 2 changes nothing: (1, 2, 3) goes to (0, 0, 3).
		assertClose(new Point3d(0, 0, 3), Picker.onto(new LineConstraint(new Point3d(0, 0, 7), new Vector3d(0, 0, 2)), pt));
		// The plane 2z - 1 = 0 is z = 0.5; the point drops straight onto it and keeps its x and y.
		assertClose(new Point3d(1, 2, 0.5), Picker.onto(new PlanarConstraint(new Plane3d(0, 0, 2, -1)), pt));
	}

	@Test
	public void theObjectPickedIsTheFirstHitWithTheSurfaceOfTheFaceHit() throws Exception {
		PyroMod mod = new PyroMod(true);
		Surface brick = new Surface("BRICK", new Color(200, 60, 40), null);
		mod.getSurfaceMgr().add(brick);
		Surface inert = mod.getSurfaceMgr().get(PredefSurf.INERT);
		// Low spans (0..4, 0..4, 0..1), high (1..2, 1..2, 2..3); over (1.5, 1.5) both lie under
		// the pointer.
		Obstruction low = new Obstruction("Low", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(4, 4, 1), 0)),
				new Surface[] { inert });
		Obstruction high = new Obstruction("High", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1, 1, 2), new Point3d(2, 2, 3), 0)),
				new Surface[] { brick });
		mod.getObstructions().add(low);
		mod.getObstructions().add(high);
		ModelView[] mv = new ModelView[1];
		SwingUtilities.invokeAndWait(() -> {
			mv[0] = new ModelView(mod);
			mv[0].getView().setSize(400, 300);
			mv[0].setViewMode(ModelView.MODE_2D);
		});
		try {
			Picker picker = mv[0].getPicker();
			Point3d over = mv[0].getView().project(new Point3d(1.5, 1.5, 0));
			Picker.Hit hit = picker.pickObject(over.x, over.y);
			// Seen from above, high's top at z = 3 is met before low's top at z = 1.
			assertSame(high, hit.obj);
			assertEquals(GeomType.FACE, hit.type);
			assertEquals(3, hit.point.z, 1e-9);
			assertSame(brick, hit.getSurface());
			assertNull(hit.getColor());

			Point3d beside = mv[0].getView().project(new Point3d(3, 3, 0));
			hit = picker.pickObject(beside.x, beside.y);
			assertSame(low, hit.obj);
			assertEquals(1, hit.point.z, 1e-9);
			assertSame(inert, hit.getSurface());

			Point3d outside = mv[0].getView().project(new Point3d(6, 6, 0));
			// (6, 6) lies outside both boxes, so nothing is picked.
			assertNull(picker.pickObject(outside.x, outside.y));

			// without a constraint a point picked over an object is on it; on the ground elsewhere
			mv[0].setSnapSpacing(10);
			// With 10 m spacing the nearest grid points are far off; a 0.4 pixel nudge stays on
			// high's top.
			Point3d onTop = picker.pickPoint(over.x + 0.4, over.y, null);
			assertEquals(3, onTop.z, 1e-9);
			Point3d ground = picker.pickPoint(outside.x, outside.y, null);
			assertEquals(0, ground.z, 1e-9);
			// a corner of an object nearby is snapped to
			Point3d corner = mv[0].getView().project(new Point3d(4, 4, 1));
			// Two pixels off the corner in each screen direction still snaps to the corner.
			assertClose(new Point3d(4, 4, 1), picker.pickPoint(corner.x + 2, corner.y - 2, null));
			// kept to the level z = 2: the corner moved onto it
			assertClose(new Point3d(4, 4, 2),
					picker.pickPoint(corner.x + 2, corner.y - 2, new PlanarConstraint(new Plane3d(0, 0, 1, -2))));
			// a grid point under the top of an object is hidden: not snapped to
			mv[0].setSnapSpacing(1);
			Point3d nearGrid = mv[0].getView().project(new Point3d(3.05, 3.05, 1));
			assertEquals(1, picker.pickPoint(nearGrid.x, nearGrid.y, null).z, 1e-9);

			// in perspective, the pointer on the top near its far corner: snapped to the corner (behind the point hit)
			SwingUtilities.invokeAndWait(() -> {
				// High is removed so only low remains. The camera is set high on the far side,
				// looking at (2, 2, 0).
				mod.getObstructions().remove(high);
				mv[0].setViewMode(ModelView.MODE_3D);
				CameraRecord rec = mv[0].getView().getCamera().capture();
				mv[0].getView().getCamera().apply(new CameraRecord(new Point3d(-6, 10, 8), new Point3d(2, 2, 0),
						new Vector3d(0, 0, 1), rec.zoom, rec.zoomLoc, rec.near, rec.far, rec.frustum));
			});
			mv[0].setSnapSpacing(10);
			Point3d nearFar = mv[0].getView().project(new Point3d(3.8, 0.2, 1));
			// The corner (4, 0, 1) is farther from the camera than the point the ray hits on the
			// top, and is still the point snapped to.
			assertClose(new Point3d(4, 0, 1), picker.pickPoint(nearFar.x, nearFar.y, null));

			// in 3D the grid's plane y = 0 lies in front of the box: over the box the point is on its top, beside it on the grid
			SwingUtilities.invokeAndWait(() -> {
				CameraRecord rec = mv[0].getView().getCamera().capture();
				// The camera at y = -10 looks along +y, so it sees low's face at y = 0 head on.
				mv[0].getView().getCamera().apply(new CameraRecord(new Point3d(2, -10, 4), new Point3d(2, 2, 0),
						new Vector3d(0, 0, 1), rec.zoom, rec.zoomLoc, rec.near, rec.far, rec.frustum));
			});
			mv[0].setSnapSpacing(1);
			Point3d onBox = mv[0].getView().project(new Point3d(2, 2.5, 1));
			Point3d picked = picker.pickPoint(onBox.x, onBox.y, null);
			// Checked only to 1e-6.
			assertTrue("" + picked, new Point3d(2, 2.5, 1).epsilonEquals(picked, 1e-6));
			Point3d beside3D = mv[0].getView().project(new Point3d(6, 0, 2));
			// (6, 0, 2) lies on the 1 m grid in the plane y = 0, beside the box.
			assertClose(new Point3d(6, 0, 2), picker.pickPoint(beside3D.x + 2, beside3D.y - 2, null));
		} finally {
			// Disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(() -> mv[0].dispose());
		}
	}
}
