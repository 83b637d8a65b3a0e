// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Mesh:
// a list of primitives of one kind (points, segments, triangles or quads)
// given as indices into a vertex array.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

public class Mesh implements IGeom, Serializable {
	private static final long serialVersionUID = 1L;

	/** The vertex count of one primitive, by primitive type. */
	private static final int[] s_vertsPerPrim = { 1, 2, 3, 4 };
	/** The getNumPrims() mask bit of each primitive type. */
	private static final int[] s_typeBit = { 4, 2, 1, 1 };

	public final Point3d[] vertices;
	public final int[] indices;
	/** 0 point list, 1 segment list, 2 triangle list, 3 quad list. */
	public final byte primtype;
	public final int flags;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype, int flags) {
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
		this.flags = flags;
	}

	/** Whether the flag bits are set. */
	public boolean testFlag(int flag) {
		return (flags & flag) != 0;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	/** Adds each primitive of the mesh to the list. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> lst) {
		int n = s_vertsPerPrim[primtype];
		for (int i = 0; i + n <= indices.length; i += n) {
			switch (primtype) {
			case 0:
				lst.add(new Point(vertices[indices[i]]));
				break;
			case 1:
				lst.add(new LineSeg(vertices[indices[i]], vertices[indices[i + 1]]));
				break;
			case 2:
				lst.add(new Triangle(vertices[indices[i]], vertices[indices[i + 1]],
						vertices[indices[i + 2]]));
				break;
			default:
				lst.add(new Quad(vertices[indices[i]], vertices[indices[i + 1]],
						vertices[indices[i + 2]], vertices[indices[i + 3]]));
				break;
			}
		}
		return lst;
	}

	@Override
	public int getNumPrims(int maxType) {
		return (maxType & s_typeBit[primtype]) != 0 ? indices.length / s_vertsPerPrim[primtype] : 0;
	}
}
