package eltabex.mv.snappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** The maths of snapping: the grid's points and lines, its cells, the origin and its axes. */
public class SnapToGridTest {
	/** What a snapper offers: points with their kind, and faces. */
	private static final class Found implements IIsectCollector {
		/**
		 * addInfinite fills points and types together; addFace adds to points only.
		 */
		final List<Point3d> points = new ArrayList<Point3d>();
		final List<GeomType> types = new ArrayList<GeomType>();
		final List<IGeom> faces = new ArrayList<IGeom>();

		@Override
		public void addInfinite(Object source, Point3d pt, GeomType type, IGeom geom) {
			// Null points are dropped along with their type.
			if (pt != null) {
				points.add(pt);
				types.add(type);
			}
		}

		@Override
		public void addFace(Object source, Point3d pt, Supplier<? extends IGeom> face, Supplier<Vector3d> normal,
				IPrimProps props) {
			faces.add(face.get());
			points.add(pt);
		}

		/**
		 * Gives the first point offered with that kind.
		 */
		Point3d point(GeomType type) {
			return points.get(types.indexOf(type));
		}
	}

	/**
	 * Accepts every object but only the listed kinds.
	 */
	private static IIsectFilter accepting(final GeomType... types) {
		return new IIsectFilter() {
			public boolean acceptPickObject(Object source) {
				return true;
			}

			public boolean acceptGeomType(Object source, GeomType type) {
				for (GeomType t : types)
					if (t == type)
						return true;
				return false;
			}
		};
	}

	/** A view looking straight down on the origin. */
	private static View topView() {
		// Orthographic, 10 m above the origin, with +y up the screen, on a 100 by 100 pixel view.
		View view = new View(new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 0.1, 100, 10));
		view.setSize(100, 100);
		return view;
	}

	@Test
	public void pointsSnapToTheNearestGridPointAndLinesKeepTheNearerCoordinate() {
		SnapToGrid grid = new SnapToGrid(topView(), 0.5);
		Vector3d down = new Vector3d(0, 0, -1);
		Point3d start = new Point3d(1.1, 2.35, 10);
		// With 0.5 m spacing, 1.1 rounds to 1.0 and 2.35 to 2.5, on the plane z = 0.
		assertEquals(new Point3d(1.0, 2.5, 0), grid.getZPlaneSnapPoint(GeomType.VERTEX, start, null, down));
		// 1.1 is 0.1 off its grid line, 2.35 is 0.15 off: the x line is nearer
		assertEquals(new Point3d(1.0, 2.35, 0), grid.getZPlaneSnapPoint(GeomType.EDGE, start, null, down));
		// a ray along the plane meets it nowhere
		assertNull(grid.getZPlaneSnapPoint(GeomType.VERTEX, start, null, new Vector3d(1, 0, 0)));

		// on the plane x = 0, seen along x
		Point3d onX = grid.getXPlaneSnapPoint(GeomType.VERTEX, new Point3d(5, -0.74, 1.26), null,
				new Vector3d(-1, 0, 0));
		// -0.74 rounds to -0.5 and 1.26 to 1.5, each 0.24 off against 0.26 the other way.
		assertEquals(new Point3d(0, -0.5, 1.5), onX);
	}

	@Test
	public void theOrthoViewPicksTheGridCellUnderThePointer() {
		SnapToGrid grid = new SnapToGrid(topView(), 0.5);
		Found found = new Found();
		// The ray meets z = 0 at (1.1, 2.35), which lies in the 0.5 m cell 1.0..1.5 by 2.0..2.5.
		grid.pickCells(found, new Point3d(1.1, 2.35, 10), new Vector3d(0, 0, -1), null);
		AARectangle cell = (AARectangle) found.faces.get(0);
		// Plane index 2 here belongs to the cell on z = 0.
		assertEquals(2, cell.d_plane);
		assertEquals(1.0, cell.d_minx, 1e-12);
		assertEquals(2.0, cell.d_miny, 1e-12);
		assertEquals(1.5, cell.d_maxx, 1e-12);
		assertEquals(2.5, cell.d_maxy, 1e-12);
		// The face's point is where the ray meets z = 0, not snapped.
		assertEquals(new Point3d(1.1, 2.35, 0), found.points.get(0));
	}

	@Test
	public void theOriginOffersItselfAndThePointsOfItsAxesNearestTheRay() {
		Matrix4d moved = new Matrix4d();
		moved.setIdentity();
		// The origin moved to (1, 2, 3); its axes pass through that point.
		moved.setTranslation(new Vector3d(1, 2, 3));
		OriginSnapper origin = new OriginSnapper(moved);
		Found found = new Found();
		// a vertical ray through (4, 2.5): nearest the x axis at (4, 2, 3), the y axis at (1, 2.5, 3)
		origin.pickPoints(found, accepting(GeomType.VERTEX, GeomType.EDGE), new Point3d(4, 2.5, 10), null,
				new Vector3d(0, 0, -1), null);
		assertTrue(found.points.contains(new Point3d(1, 2, 3)));
		assertTrue(found.points.contains(new Point3d(4, 2, 3)));
		assertTrue(found.points.contains(new Point3d(1, 2.5, 3)));
		// The origin itself is offered as a vertex.
		assertEquals(GeomType.VERTEX, found.types.get(found.points.indexOf(new Point3d(1, 2, 3))));
	}
}
