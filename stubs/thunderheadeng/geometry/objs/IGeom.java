// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IGeom:
// a piece of geometry made of primitives (faces, curves, points). Kinds of
// primitive are selected by a mask: 1 faces, 2 curves, 4 points.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

public interface IGeom extends Serializable {
	/** Whether this geometry breaks into simpler pieces. */
	boolean canExplode();

	/** Adds the pieces of this geometry (itself if it does not break up) to the list, and returns it. */
	Collection<IGeom> explode(Collection<IGeom> lst);

	/** The number of primitives of the kinds in the mask. */
	int getNumPrims(int maxType);

	/** Grows the box to hold this geometry, and returns it. */
	AABox getBoundingBox(AABox total);

	/** This geometry as the transform places it (flags: hints to the transform; none are used here). */
	IGeom transform(TransformInfo xform, int flags);

	/** Whether this geometry is an open surface (or curves, points) rather than a closed solid. */
	boolean isShell();

	/** This geometry with its points replaced by the optimizer's shared equal ones. */
	IGeom optimize(IPointOptimizer opter);

	/**
	 * Offers the collector the points of this geometry's primitives that the
	 * ray from org to end (direction rd, unit length) hits or passes nearest:
	 * where it crosses faces, the points of edges nearest it, and vertices.
	 * Primitives whose bounds the test puts OUTSIDE are skipped.
	 */
	default void pickPoints(IIsectCollector col, IIsectFilter pf, Object source, Point3d org,
			Point3d end, Vector3d rd, ITest<AABox> test) {
		PickUtil.pickPoints(this, col, pf, source, org, end, test);
	}

	/** Gives the collector each primitive that lies wholly within the hull. */
	default void pickBox(Object source, IIsectFilter pf, ConvexHull hull, IBoxCollector col)
			throws CancelledException {
		PickUtil.pickBox(this, source, pf, hull, col);
	}

	/** Gives the result each primitive whose bounds the test does not put OUTSIDE. */
	default void find(ITest<AABox> boxSearch, IResult<? super IPrimitive> result) {
		for (IPrimitive p : GeomUtil.explodeToTypes(this, 7)) {
			if (boxSearch.test(p.getBoundingBox(new AABox())) != Containment.OUTSIDE)
				result.add(p);
		}
	}

	/** How freely the geometry may be moved and turned and stay what it is (see IDOF); any way unless it says otherwise. */
	default IDOF getDOF() {
		return IDOF.FREE;
	}

	/** Gives the result every primitive. */
	default void getAll(IResult<? super IPrimitive> result) {
		for (IPrimitive p : GeomUtil.explodeToTypes(this, 7))
			result.add(p);
	}
}
