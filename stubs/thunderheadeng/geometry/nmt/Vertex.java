// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.Vertex:
// a point of a non-manifold model (see Model: the stand-in shares nothing
// between faces).
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

public class Vertex {
	public final Point3d loc;

	Vertex(Point3d loc) {
		this.loc = loc;
	}
}
