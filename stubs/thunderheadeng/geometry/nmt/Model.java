// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.Model:
// a non-manifold model of flat faces, each belonging to groups. The real
// model merges coincident faces, edges and points (a face where two inputs
// overlap belongs to both their groups) so that BooleanOp can cut one solid
// by another; this stand-in only keeps each face as it is added, sharing
// nothing, which is all BooleanOp's stand-in needs.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;

public class Model {
	private final List<Face> d_faces = new ArrayList<Face>();

	/** Adds a face of one loop, in the group; its edges belong to no group. */
	public void addPolygonFace(int group, Plane3d plane, Point3d[] verts) {
		List<int[]> edgeGroups = new ArrayList<int[]>(verts.length);
		for (int i = 0; i < verts.length; i++)
			edgeGroups.add(new int[0]);
		addPolygonFace(plane, new Point3d[][] { verts }, new int[] { group }, edgeGroups);
	}

	/**
	 * Adds a face of the loops (the outer one first) in the plane, in the
	 * groups; the edge from each point to the next of its loop belongs to
	 * the groups at that point's place in edgeGroups (counting the points of
	 * all loops).
	 */
	public void addPolygonFace(Plane3d plane, Point3d[][] loops, int[] groups, List<int[]> edgeGroups) {
		List<FaceLoop> faceLoops = new ArrayList<FaceLoop>(loops.length);
		int k = 0;
		for (Point3d[] loop : loops) {
			List<EdgeUse> uses = new ArrayList<EdgeUse>(loop.length);
			for (int i = 0; i < loop.length; i++, k++)
				uses.add(new EdgeUse(new Edge(edgeGroups.get(k).clone()), new Vertex(new Point3d(loop[i]))));
			faceLoops.add(new FaceLoop(uses));
		}
		d_faces.add(new Face(faceLoops, groups.clone(), new Plane3d(plane.x, plane.y, plane.z, plane.w)));
	}

	/** All the faces (not to be changed). */
	public List<Face> getFaces() {
		return d_faces;
	}

	/** The faces that belong to the group. */
	public List<Face> getFaces(int group) {
		List<Face> ret = new ArrayList<Face>();
		for (Face f : d_faces) {
			if (NmtUtil.findGroup(f.groups, group))
				ret.add(f);
		}
		return ret;
	}

	/**
	 * Removes the face. (The flags ask the real model to remove the edges and
	 * points no other face uses; here no face shares any.)
	 */
	public void deleteFace(Face face, boolean deleteEdges, boolean deleteVerts) {
		d_faces.remove(face);
	}

	/** A point inside the face (off its edges and holes), or null if it has no area. */
	public Point3d findPointInFace(Face face) {
		Point3d[][] loops = new Point3d[face.edgeLoops.size()][];
		for (int l = 0; l < loops.length; l++) {
			List<EdgeUse> uses = face.edgeLoops.get(l).edges;
			loops[l] = new Point3d[uses.size()];
			for (int i = 0; i < loops[l].length; i++)
				loops[l][i] = uses.get(i).v1().loc;
		}
		// the centroid of the largest of the face's triangles
		Mesh tris = PolyUtil.newPoly(loops).triangulate(0);
		Point3d best = null;
		double bestArea = 0;
		for (int i = 0; i + 2 < tris.indices.length; i += 3) {
			Point3d a = tris.vertices[tris.indices[i]], b = tris.vertices[tris.indices[i + 1]],
					c = tris.vertices[tris.indices[i + 2]];
			Vector3d ab = new Vector3d(), ac = new Vector3d();
			ab.sub(b, a);
			ac.sub(c, a);
			ab.cross(ab, ac);
			double area = ab.length();
			if (area > bestArea) {
				bestArea = area;
				best = new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
			}
		}
		return best;
	}

	/** The box around all the faces. */
	public AABox getBoundingBox() {
		AABox ret = new AABox();
		for (Face f : d_faces) {
			for (FaceLoop l : f.edgeLoops) {
				for (EdgeUse e : l.edges)
					ret.add(e.v1().loc);
			}
		}
		return ret;
	}
}
