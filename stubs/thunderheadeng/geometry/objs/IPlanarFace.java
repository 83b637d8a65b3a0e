// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IPlanarFace:
// a face that lies in one plane (a polygon and its kinds).
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.Plane3d;

public interface IPlanarFace extends IFace {
	/** The plane of the face, facing the way the face faces; normalize for a unit normal. */
	Plane3d getPlane(boolean normalize);
}
