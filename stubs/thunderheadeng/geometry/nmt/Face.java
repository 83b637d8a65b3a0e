// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.Face:
// a flat face of a non-manifold model: its plane, its loops (the outer one
// first) and the ids of the groups it belongs to (see Model).
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.Plane3d;

public class Face {
	public final List<FaceLoop> edgeLoops;
	public final int[] groups;
	/** The plane of the face, facing the side from which its outer loop runs counter-clockwise. */
	public Plane3d plane;

	Face(List<FaceLoop> loops, int[] groups, Plane3d plane) {
		edgeLoops = loops;
		this.groups = groups;
		this.plane = plane;
	}

	/**
	 * Turns the face to face the other way: its plane and the direction its
	 * loops run are reversed (each loop keeps its first point and edges).
	 */
	public void flipOrient() {
		plane = new Plane3d(-plane.x, -plane.y, -plane.z, -plane.w);
		for (int l = 0; l < edgeLoops.size(); l++) {
			List<EdgeUse> uses = edgeLoops.get(l).edges;
			int n = uses.size();
			// the loop v0 v1 ... v(n-1) becomes v0 v(n-1) ... v1; the edge from
			// v(n-k) to v(n-k-1) is the one from v(n-k-1) to v(n-k)
			List<EdgeUse> flipped = new ArrayList<EdgeUse>(n);
			for (int k = 0; k < n; k++)
				flipped.add(new EdgeUse(uses.get((2 * n - k - 1) % n).edge, uses.get((n - k) % n).v1()));
			edgeLoops.set(l, new FaceLoop(flipped));
		}
	}
}
