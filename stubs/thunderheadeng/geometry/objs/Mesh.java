// Stand-in for Thunderhead's shared library class thunderheadeng.geometry.objs.Mesh:
// a list of primitives of one kind (points, segments, triangles or quads)
// given as indices into a vertex array.
package thunderheadeng.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Mesh implements IGeom {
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

	/** A mesh with no flags set. */
	public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
		this(vertices, indices, primtype, 0);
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

	@Override
	public AABox getBoundingBox(AABox total) {
		for (int i : indices)
			total.add(vertices[i]);
		return total;
	}

	/** The mesh moved; under a mirroring transform each face primitive is run the other way, to keep facing out. */
	@Override
	public IGeom transform(TransformInfo xform, int flags) {
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = new Point3d();
			m.transform(vertices[i], v[i]);
		}
		int[] ind = indices;
		int n = s_vertsPerPrim[primtype];
		if (n >= 3 && m.determinant() < 0) {
			ind = new int[indices.length];
			for (int i = 0; i + n <= indices.length; i += n) {
				for (int j = 0; j < n; j++)
					ind[i + (n - j) % n] = indices[i + j];
			}
		}
		return new Mesh(v, ind, primtype, this.flags);
	}

	@Override
	public IGeom optimize(IPointOptimizer opter) {
		Point3d[] v = PolyUtil.optimize(vertices, opter);
		return v == vertices ? this : new Mesh(v, indices, primtype, flags);
	}

	/** Whether the mesh leaves a volume open: some edge of its faces is not shared by exactly two of them. */
	@Override
	public boolean isShell() {
		int n = s_vertsPerPrim[primtype];
		if (n < 3)
			return true;
		Map<Point3d, Integer> ids = new HashMap<Point3d, Integer>();
		Map<Long, Integer> edgeUses = new HashMap<Long, Integer>();
		for (int i = 0; i + n <= indices.length; i += n) {
			for (int j = 0; j < n; j++) {
				long a = ids.computeIfAbsent(vertices[indices[i + j]], p -> ids.size());
				long b = ids.computeIfAbsent(vertices[indices[i + (j + 1) % n]], p -> ids.size());
				edgeUses.merge(Math.min(a, b) << 32 | Math.max(a, b), 1, Integer::sum);
			}
		}
		return edgeUses.isEmpty() || edgeUses.values().stream().anyMatch(uses -> uses != 2);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		Mesh m = (Mesh) obj;
		return primtype == m.primtype && flags == m.flags && Arrays.equals(indices, m.indices)
				&& Arrays.equals(vertices, m.vertices);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(indices) + Arrays.hashCode(vertices);
	}
}
