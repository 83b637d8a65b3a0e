package eltabex.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.mv.snappers.ISnapper;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;

/**
 * The picks of the model view, done on the objects it shows: the object
 * under a pixel (where the ray through it first hits a face, or passes
 * within a few pixels of an edge or point), and the point a pick at a pixel
 * gives, snapped to the grid, the origin or the objects' corners nearby and
 * kept to a constraint.
 */
public class Picker {
	/** How near the pointer (pixels) an edge or point is picked, or a point snapped to. */
	public static final int PICK_PIXELS = 4, SNAP_PIXELS = 10;

	/** The ground: the plane z = 0. */
	private static final Plane3d GROUND = new Plane3d(0, 0, 1, 0);

	/** What a pick found. */
	public static final class Hit {
		/** The object picked. */
		public final IPyroGeomSrc obj;
		/** The point picked. */
		public final Point3d point;
		/** How the primitive picked is displayed. */
		public final IPrimProps props;
		/** The kind of primitive picked. */
		public final GeomType type;
		/** The index of the primitive picked among those of the object's display geometry. */
		public final int index;

		Hit(IPyroGeomSrc obj, Point3d point, IPrimProps props, GeomType type, int index) {
			this.obj = obj;
			this.point = point;
			this.props = props;
			this.type = type;
			this.index = index;
		}

		/** The surface of the face picked, for an object with surfaces (one for all faces, or one each); else null. */
		public Surface getSurface() {
			if (!(obj instanceof ISurfObj))
				return null;
			Surface[] surfs = ((ISurfObj) obj).getSurfaces();
			// One surface serves every face. Otherwise the face's index selects it, and an index
			// past the end gives null. For example, 6 surfaces and index 2 gives surfs[2].
			return surfs.length == 1 ? surfs[0] : index < surfs.length ? surfs[index] : null;
		}

		/**
		 * The colour given to the face picked (one for all faces, or one
		 * each), for an FDS geometry object; null where its surface's colour
		 * is used.
		 */
		public Color getColor() {
			if (!(obj instanceof FDSObject))
				return null;
			Color[] colors = ((FDSObject) obj).getColors();
			return colors.length == 1 ? colors[0] : index < colors.length ? colors[index] : null;
		}
	}

	private final ModelView d_mv;

	public Picker(ModelView mv) {
		d_mv = mv;
	}

	/** The ray through the pixel: start and unit direction. */
	private Point3d[] ray(double x, double y, Vector3d dir) {
		Point3d start = new Point3d();
		d_mv.getView().getPickRay(x, y, start, dir);
		// far enough to pass all that is shown
		AABox bounds = d_mv.getShownBounds();
		// The ray's length is at least 1, and twice the distance from its start to the farthest
		// corner of what is shown. A corner 50 away gives a length of 100, so the end lies beyond
		// everything shown.
		double len = 1;
		Point3d corner = new Point3d();
		for (int i = 0; i < 8; i++) {
			bounds.getCorner(i, corner);
			len = Math.max(len, 2 * start.distance(corner));
		}
		Point3d end = new Point3d();
		end.scaleAdd(len, dir, start);
		return new Point3d[] { start, end };
	}

	/** The distance on screen (pixels) between the point and the pixel; infinite if it isn't seen. */
	private double screenDist(Point3d pt, double x, double y) {
		Point3d seen = d_mv.getView().project(pt);
		// project gives null for a point that isn't seen.
		return seen == null ? Double.POSITIVE_INFINITY : Math.hypot(seen.x - x, seen.y - y);
	}

	/** The object shown at the pixel, or null. */
	public Hit pickObject(double x, double y) {
		return pick(x, y, false);
	}

	/**
	 * The first object met by the ray through the pixel: where it hits a
	 * face, or (unless only faces count) passes within a few pixels of an
	 * edge or point; null if none.
	 */
	private Hit pick(final double x, final double y, boolean facesOnly) {
		Vector3d dir = new Vector3d();
		Point3d[] ray = ray(x, y, dir);
		final Point3d start = ray[0];
		View view = d_mv.getView();
		Hit best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (final IPyroGeomSrc obj : d_mv.getShownObjects()) {
			if (obj.getGeom() == null)
				continue;
			AABox bounds = obj.getBounds();
			Point3d center = bounds.getCenter();
			// PICK_PIXELS is turned into model units at the object's centre. The padded bounds
			// then let through rays that pass near an edge or point.
			double pad = PICK_PIXELS * view.getPixelSize(center);
			// NaN: the ray misses even the padded bounds, so the object is skipped.
			if (Double.isNaN(View.intersectRay(bounds, start, dir, pad)))
				continue;
			DisplayGeom dg = obj.getDisplayGeom(d_mv.getDrawProps());
			int propIndex = 0;
			for (IPrimitive prim : GeomUtil.explodeToTypes(dg.geom, 7)) {
				final List<Object[]> found = new ArrayList<Object[]>();
				prim.pickPoints((src, p, type, pt) -> found.add(new Object[] { type, pt }), null, obj, start, ray[1],
						dir, View.rayTest(start, dir, pad));
				IPrimProps props = dg.props.get(propIndex);
				for (Object[] f : found) {
					GeomType type = (GeomType) f[0];
					Point3d pt = (Point3d) f[1];
					// a face where the ray hits it (if it is drawn as a face: not a mesh's
					// outline); an edge or point near the pointer
					if (type == GeomType.FACE ? !(props instanceof IPrimProps.Face)
							: facesOnly || screenDist(pt, x, y) > PICK_PIXELS)
						continue;
					// The distance along the ray from its start decides which hit is first. On a
					// tie, the hit found earlier stays, because the test is strict.
					double dist = start.distance(pt);
					if (dist < bestDist) {
						bestDist = dist;
						best = new Hit(obj, pt, props, type, propIndex);
					}
				}
				// A mesh counts for all the primitives it holds, so the index stays aligned with
				// dg.props. Any other primitive counts as one.
				propIndex += prim instanceof Mesh ? prim.getNumPrims(7) : 1;
			}
		}
		return best;
	}

	/**
	 * Whether a face of a shown object lies in front of the point, where it
	 * is seen: the ray through its pixel hits a face before it reaches it.
	 */
	private boolean isHidden(Point3d pt, Point3d seen) {
		// Only faces are picked here, so an edge or point near the pointer never counts as hiding
		// the point.
		Hit front = pick(seen.x, seen.y, true);
		if (front == null)
			return false;
		Vector3d dir = new Vector3d();
		Point3d start = ray(seen.x, seen.y, dir)[0];
		// a point on the face hit (a corner of it) is not hidden by it
		double tol = 1e-6 + 1e-9 * start.distance(pt);
		return start.distance(front.point) < start.distance(pt) - tol;
	}

	/** A point a pick may snap to. */
	private static final class Candidate {
		final Point3d pt;
		final GeomType type;

		Candidate(Point3d pt, GeomType type) {
			this.pt = pt;
			this.type = type;
		}
	}

	/**
	 * The point picked at the pixel, kept to the constraint (null: none): a
	 * point of the snappers (the grid's points and lines, the origin and its
	 * axes) or a corner of a shown object within {@link #SNAP_PIXELS} of the
	 * pointer, moved onto the constraint (a point before a line; the nearest
	 * on screen; of those seen at the same place, the one in front; without
	 * a constraint, none hidden behind a face of a shown object); else where
	 * the ray meets the constraint; without a constraint, where the ray first
	 * hits an object, else the ground. Null when the ray meets none of them.
	 */
	public Point3d pickPoint(double x, double y, ISnapConstraint constraint) {
		Vector3d dir = new Vector3d();
		Point3d[] ray = ray(x, y, dir);
		final Point3d start = ray[0];

		// the points to snap to
		final List<Candidate> candidates = new ArrayList<Candidate>();
		IIsectCollector collector = new IIsectCollector() {
			@Override
			public void addInfinite(Object source, Point3d pt, GeomType type, IGeom geom) {
				if (pt != null)
					candidates.add(new Candidate(pt, type));
			}

			@Override
			public void addFace(Object source, Point3d pt, Supplier<? extends IGeom> face, Supplier<Vector3d> normal,
					IPrimProps props) {
				// faces are not snapped to
			}
		};
		IIsectFilter pointsAndLines = new IIsectFilter() {
			@Override
			public boolean acceptPickObject(Object source) {
				return true;
			}

			@Override
			public boolean acceptGeomType(Object source, GeomType type) {
				return type != GeomType.FACE;
			}
		};
		View view = d_mv.getView();
		// without a constraint, the point hit on an object unless a point to snap to is near
		Hit hit = constraint == null ? pickObject(x, y) : null;
		// in 3D the grid's plane (through the origin, the one most facing the ray) may lie in front of the object
		// hit: over an object, the snappers count only in 2D or kept to a constraint
		if (hit == null || view.getCamera() instanceof OrthoCamera)
			for (ISnapper snapper : d_mv.getSnappers())
				snapper.pickPoints(collector, pointsAndLines, start, ray[1], dir, View.rayTest(start, dir, 0));
		for (IPyroGeomSrc obj : d_mv.getShownObjects()) {
			if (obj.getGeom() == null)
				continue;
			AABox bounds = obj.getBounds();
			// Corners are looked for within SNAP_PIXELS of the ray, measured in model units at the
			// object's centre.
			double pad = SNAP_PIXELS * view.getPixelSize(bounds.getCenter());
			if (!Double.isNaN(View.intersectRay(bounds, start, dir, pad)))
				obj.getGeom().flatten().getLocalGeom().pickPoints(
						(src, prim, type, pt) -> candidates.add(new Candidate(pt, type)),
						new IIsectFilter() {
							@Override
							public boolean acceptPickObject(Object source) {
								return true;
							}

							@Override
							public boolean acceptGeomType(Object source, GeomType type) {
								// Only the corners of objects are candidates, never their edges or
								// faces.
								return type == GeomType.VERTEX;
							}
						}, obj, start, ray[1], dir, View.rayTest(start, dir, pad));
		}

		Point3d best = null;
		double bestDist = Double.POSITIVE_INFINITY, bestDepth = Double.POSITIVE_INFINITY;
		boolean bestVertex = false;
		for (Candidate c : candidates) {
			// A candidate is moved onto the constraint before its screen distance is measured.
			// onto gives null for an unknown kind of constraint, and such a candidate is skipped.
			Point3d pt = onto(constraint, c.pt);
			Point3d seen = pt == null ? null : view.project(pt);
			if (seen == null)
				continue;
			double dist = Math.hypot(seen.x - x, seen.y - y);
			// Once a corner is the best, points that aren't corners are skipped.
			boolean vertex = c.type == GeomType.VERTEX;
			// without a constraint, a point hidden behind an object is not snapped to
			if (dist > SNAP_PIXELS || (bestVertex && !vertex) || (constraint == null && isHidden(pt, seen)))
				continue;
			// the nearest on screen; of points seen at the same place, the one in front
			boolean nearer = dist < bestDist - 1e-6 || (dist <= bestDist + 1e-6 && seen.z < bestDepth);
			// A corner replaces a best point that isn't a corner even when it lies farther on
			// screen. Distances within 1e-6 pixel count as the same place.
			if (nearer || (vertex && !bestVertex)) {
				best = pt;
				bestDist = dist;
				bestDepth = seen.z;
				bestVertex = vertex;
			}
		}
		// The fallbacks come in this order: a snapped point, then the point hit on an object, then
		// where the ray meets the constraint or the ground.
		if (best != null)
			return best;
		if (hit != null)
			return hit.point;
		return alongRay(start, dir, constraint);
	}

	/** The point of the constraint nearest the point (the point itself without one); null if it has none. */
	static Point3d onto(ISnapConstraint constraint, Point3d pt) {
		// A new point is returned, so the caller never shares the one passed in.
		if (constraint == null)
			return new Point3d(pt);
		if (constraint instanceof PointConstraint)
			return new Point3d(((PointConstraint) constraint).p);
		if (constraint instanceof LineConstraint) {
			LineConstraint line = (LineConstraint) constraint;
			// The direction is normalised, so the dot product is a distance along the line. For
			// example, p = (0,0,0), dir = (2,0,0) and pt = (3,4,0) give (3,0,0).
			Vector3d d = new Vector3d(line.dir);
			d.normalize();
			Vector3d v = new Vector3d();
			v.sub(pt, line.p);
			Point3d ret = new Point3d();
			ret.scaleAdd(v.dot(d), d, line.p);
			return ret;
		}
		if (constraint instanceof PlanarConstraint) {
			Plane3d plane = ((PlanarConstraint) constraint).plane;
			Point3d ret = new Point3d();
			// The point is moved along the plane's normal by minus its distance from the plane. On
			// the ground, (1,2,5) becomes (1,2,0).
			ret.scaleAdd(-plane.distance(pt), plane.getNormal(), pt);
			return ret;
		}
		return null;
	}

	/** Where the ray meets the constraint (without one, the ground); null if it doesn't. */
	private static Point3d alongRay(Point3d start, Vector3d dir, ISnapConstraint constraint) {
		if (constraint == null)
			return Inter3D.linePlaneIntersection(start, dir, GROUND, 1e-9);
		if (constraint instanceof PointConstraint)
			return new Point3d(((PointConstraint) constraint).p);
		if (constraint instanceof LineConstraint) {
			LineConstraint line = (LineConstraint) constraint;
			Point3d onLine = new Point3d(), onRay = new Point3d();
			// Gives the point of the line nearest the ray, or null when no nearest point is found.
			return Inter3D.lineLineProximity(onLine, onRay, line.p, line.dir, start, dir) ? onLine : null;
		}
		if (constraint instanceof PlanarConstraint)
			return Inter3D.linePlaneIntersection(start, dir, ((PlanarConstraint) constraint).plane, 1e-9);
		return null;
	}
}
