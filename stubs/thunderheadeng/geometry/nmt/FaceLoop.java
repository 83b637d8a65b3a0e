// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.FaceLoop:
// a loop of edges bounding a face of a non-manifold model (see Model).
package thunderheadeng.geometry.nmt;

import java.util.List;

public class FaceLoop {
	public final List<EdgeUse> edges;

	FaceLoop(List<EdgeUse> edges) {
		this.edges = edges;
	}
}
