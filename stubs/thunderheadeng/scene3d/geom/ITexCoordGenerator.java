// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.geom.ITexCoordGenerator:
// makes the texture coordinates of textured primitives.
package thunderheadeng.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;

public interface ITexCoordGenerator {
	/** Adds to texUV the coordinates of each point of the polygon, primitive primIndex. */
	void generate(int primIndex, IPolygon poly, IPrimProps props, List<Point2d> texUV);

	/** Adds to texUV the coordinates of each vertex of the mesh made from the face, primitive primIndex. */
	void generate(int primIndex, IFace face, IPrimProps props, Mesh mesh, List<Point2d> texUV);
}
