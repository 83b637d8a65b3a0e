// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.Face:
// a flat face of a non-manifold model: its loops (the outer one first) and
// the ids of the groups it belongs to (see Model).
package thunderheadeng.geometry.nmt;

import java.util.List;

public class Face {
	public final List<FaceLoop> edgeLoops;
	public final int[] groups;

	Face(List<FaceLoop> loops, int[] groups) {
		edgeLoops = loops;
		this.groups = groups;
	}
}
