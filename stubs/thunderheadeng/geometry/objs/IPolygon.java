// Stand-in for Thunderhead's shared library interface thunderheadeng.geometry.objs.IPolygon:
// a flat polygon face, given as loops of points: the outer loop first,
// counter-clockwise seen from the side it faces, then its holes.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;

public interface IPolygon extends IPlanarFace {
	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int index);

	/** The plane of the outer loop, facing the way the polygon faces; normalize for a unit normal. */
	@Override
	default Plane3d getPlane(boolean normalize) {
		Point3d[] outer = new Point3d[getNumPoints(0)];
		for (int i = 0; i < outer.length; i++)
			outer[i] = getPoint(0, i);
		return new Plane3d(normalize, outer);
	}

	/**
	 * The normal of the outer loop, the way the polygon faces; of unit length
	 * with normalize (the zero vector for a loop with no area).
	 */
	default Vector3d getNormal(boolean normalize) {
		Plane3d p = getPlane(false);
		Vector3d n = new Vector3d(p.x, p.y, p.z);
		double len = n.length();
		if (normalize && len > 0)
			n.scale(1 / len);
		return n;
	}

	/** The triangles of the polygon (holes left open), on the polygon's own points. */
	@Override
	default Mesh triangulate(double error) {
		return new Mesh(PolyUtil.getAllVerts(this, false), PolyUtil.triangulate(this), (byte) 2);
	}

	@Override
	default AABox getBoundingBox(AABox total) {
		for (int l = 0, nl = getNumLoops(); l < nl; l++) {
			for (int i = 0, np = getNumPoints(l); i < np; i++)
				total.add(getPoint(l, i));
		}
		return total;
	}
}
