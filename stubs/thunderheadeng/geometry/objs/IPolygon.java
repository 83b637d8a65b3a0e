// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IPolygon:
// a polygon, given as loops of points (the outer loop first).
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public interface IPolygon extends IPrimitive {
	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int index);
}
