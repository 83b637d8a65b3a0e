package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IGeomSource;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Something a picked point may snap to that isn't an object of the model
 * (the grid of snap points, the origin): it offers the points near the pick
 * ray that a point picked there snaps to.
 */
public interface ISnapper extends IGeomSource {
	/** Where the snapper's points lie (infinite bounds: everywhere). */
	AABox getBounds();

	/** Gives the collector what of the snapper lies wholly within the hull. */
	void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

	/**
	 * Gives the collector the points of the snapper that a point picked along
	 * the ray snaps to.
	 *
	 * @param ptStart where the ray starts
	 * @param ptEnd a point further along it
	 * @param vUnitDir its direction, of unit length
	 * @param boxTest the test of the region the ray passes through
	 */
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d ptStart, Point3d ptEnd, Vector3d vUnitDir,
			ITest<AABox> boxTest);
}
