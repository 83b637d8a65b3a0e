// Stand-in for Thunderhead's shared library interface thunderheadeng.scene3d.picking.IIsectFilter:
// says which objects, and which kinds of primitive of them, a pick may hit.
package thunderheadeng.scene3d.picking;

public interface IIsectFilter {
	/** Whether the object (the source of the geometry) may be picked at all. */
	boolean acceptPickObject(Object source);

	/** Whether primitives of the kind may be picked on the object. */
	boolean acceptGeomType(Object source, GeomType type);
}
