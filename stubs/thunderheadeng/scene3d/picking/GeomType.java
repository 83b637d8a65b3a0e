// Stand-in for Thunderhead's shared library enum thunderheadeng.scene3d.picking.GeomType:
// the kind of primitive a pick hits.
package thunderheadeng.scene3d.picking;

public enum GeomType {
	VERTEX,
	EDGE,
	FACE
}
