// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.picking.IIsectCollector:
// gathers what a pick ray finds among the objects of a view: the points it
// finds on objects without bounds (the snappers: grid points and lines, the
// origin and its axes) and the faces it hits. The collector judges which of
// them is the pick (the nearest to the ray on screen, the first along it).
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IIsectCollector {
	/**
	 * A point found on an object that has no bounds.
	 *
	 * @param pt the point; null when the object has none to offer (it is
	 *            then left out)
	 * @param geom the primitive the point is (a vertex's Point), or null
	 */
	void addInfinite(Object source, Point3d pt, GeomType type, IGeom geom);

	/**
	 * A face of the object hit at pt. The face and its normal are made only
	 * if the collector asks for them.
	 *
	 * @param props how the face is displayed
	 */
	void addFace(Object source, Point3d pt, Supplier<? extends IGeom> face, Supplier<Vector3d> normal,
			IPrimProps props);
}
