// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IIsectCollector:
// gathers the points a pick ray finds (see IGeom.pickPoints); it judges how
// near the ray each is.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.GeomType;

public interface IIsectCollector {
	/** A point of the primitive of the source's geometry: a face hit, an edge's nearest point or a vertex. */
	void add(Object source, IPrimitive prim, GeomType type, Point3d pt);
}
