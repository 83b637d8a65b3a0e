// Plain stand-in for Thunderhead's shared library class thunderheadeng.geometry.nmt.EdgeUse:
// an edge as one face loop runs along it (see Model).
package thunderheadeng.geometry.nmt;

public class EdgeUse {
	public final Edge edge;
	/** The vertex the loop runs along the edge from. */
	private final Vertex d_v1;

	EdgeUse(Edge edge, Vertex v1) {
		this.edge = edge;
		d_v1 = v1;
	}

	/** The vertex the loop runs along the edge from. */
	public Vertex v1() {
		return d_v1;
	}
}
