// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.Edge:
// an edge of a non-manifold model, with the ids of the groups it belongs to
// (see Model: the stand-in shares no edge between faces).
package thunderheadeng.geometry.nmt;

public class Edge {
	public final int[] groups;

	Edge(int[] groups) {
		this.groups = groups;
	}
}
